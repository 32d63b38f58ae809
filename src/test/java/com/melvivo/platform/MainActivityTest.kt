package com.melvivo.platform

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
	/**
	 * setup() runs create, start and resume, so onResume's page call has already happened.
	 */
	private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

	private fun goOffline() {
		val manager = MobileApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
		// An empty NetworkCapabilities has no capabilities at all, so the active network no longer
		// reports internet access.
		shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance())
	}

	private fun lastUrl(activity: MainActivity) = shadowOf(activity.webView).lastLoadedUrl

	private fun client(activity: MainActivity) = shadowOf(activity.webView).webViewClient

	/**
	 * A fixed GET request for the request-based callbacks; mainFrame false marks a subresource
	 * such as an image.
	 */
	private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
		override fun getUrl() = Uri.parse(url)
		override fun isForMainFrame() = mainFrame
		override fun isRedirect() = false
		override fun hasGesture() = true
		override fun getMethod() = "GET"
		override fun getRequestHeaders() = emptyMap<String, String>()
	}

	@Test
	fun launchOnlineLoadsThePlatformPageBehindTheSplash() {
		val controller = Robolectric.buildActivity(MainActivity::class.java).create()
		val activity = controller.get()
		// The page is loaded already in onCreate, yet after resume the splash still covers it
		// until a page finishes.
		assertEquals("http://localhost:8080/", lastUrl(activity))
		controller.start().resume()
		assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.launcher_img).visibility)
		assertEquals(View.INVISIBLE, activity.webView.visibility)
	}

	@Test
	fun launchOfflineShowsTheErrorDialogInstead() {
		goOffline()
		val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
		// Null means loadUrl was never called.
		assertNull(lastUrl(activity))
		val dialog = ShadowDialog.getLatestDialog()
		assertTrue(dialog.isShowing)
		assertEquals("Error de conexión", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
	}

	@Test
	fun pageLoadsSwapSplashAndWebViewExceptForNotificationDetail() {
		val activity = launch()
		val splash = activity.findViewById<View>(R.id.launcher_img)
		client(activity).onPageFinished(activity.webView, "http://localhost:8080/")
		assertEquals(View.VISIBLE, activity.webView.visibility)
		assertEquals(View.GONE, splash.visibility)
		// The showNotDetail call keeps the page shown, but an ordinary page start hides it behind
		// the splash again.
		client(activity).onPageStarted(activity.webView, "javascript:showNotDetail('1')", null)
		assertEquals(View.VISIBLE, activity.webView.visibility)
		client(activity).onPageStarted(activity.webView, "http://localhost:8080/a", null)
		assertEquals(View.GONE, activity.webView.visibility)
		assertEquals(View.VISIBLE, splash.visibility)
	}

	@Test
	fun navigationStaysOnTheAppHostAndSendsOtherTargetsOut() {
		val activity = launch()
		// False keeps the load in the web view even with an upper-case host, https and no port;
		// another host goes out as an ACTION_VIEW intent.
		assertFalse(client(activity).shouldOverrideUrlLoading(activity.webView, request("https://LOCALHOST/otra")))
		assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, request("https://example.com/a")))
		val sent = shadowOf(activity).nextStartedActivity
		assertEquals(Intent.ACTION_VIEW, sent.action)
		assertEquals("https://example.com/a", sent.dataString)
		// Unresolvable intents now throw ActivityNotFoundException, yet the mailto call still
		// returns true without the exception escaping.
		shadowOf(activity.application).checkActivities(true)
		assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, request("mailto:a@example.com")))

		goOffline()
		// Offline, even the app's own host is overridden: the reload button appears and the error
		// page is loaded as data.
		assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, request("http://localhost:8080/b")))
		assertEquals(View.VISIBLE, activity.reloadButton.visibility)
		assertTrue(shadowOf(activity.webView).lastLoadData.data.contains("Error de conexi"))
	}

	@Test
	fun reloadRestartsTheActivityWithItsIntent() {
		val activity = launch()
		activity.reloadButton.performClick()
		assertTrue(activity.isFinishing)
		// filterEquals compares action, data, type, class and categories but not extras.
		assertTrue(activity.intent.filterEquals(shadowOf(activity).nextStartedActivity))
	}

	@Test
	fun hostLookupErrorsShowTheNoConnectionPage() {
		val activity = launch()
		// The last URL is still the call made in onResume, so a timeout loads nothing.
		client(activity).onReceivedError(activity.webView, WebViewClient.ERROR_TIMEOUT, "timeout", "http://localhost:8080/")
		assertEquals("javascript:UpdateStatusOnResume()", lastUrl(activity))
		val error = object : WebResourceError() {
			override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
			override fun getDescription() = "host"
		}
		// A view that has committed no page yet, as on a failed first load
		val loads = mutableListOf<String>()
		// Records each loadUrl argument instead of loading it.
		val view = object : WebView(activity) {
			override fun loadUrl(url: String) {
				loads += url
			}
		}
		// A failed image, not in the main frame, loads nothing; the same error on the main frame
		// calls showNoInternetConnection.
		client(activity).onReceivedError(view, request("http://localhost:8080/logo.png", false), error)
		assertEquals(emptyList<String>(), loads)
		client(activity).onReceivedError(view, request("http://localhost:8080/"), error)
		assertEquals(listOf("javascript:showNoInternetConnection()"), loads)
	}

	@Test
	fun resumeUpdatesStatusAndOpensANotificationOnce() {
		// The id carries a single quote.
		val controller = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("NotificationId", "7'a")).setup()
		val activity = controller.get()
		assertEquals("javascript:UpdateStatusOnResume()", lastUrl(activity))
		client(activity).onPageFinished(activity.webView, "http://localhost:8080/")
		// The id reaches the page only once loading finishes, with its quote escaped: 7'a becomes
		// '7\'a'.
		assertEquals("javascript:showNotDetail('7\\'a')", lastUrl(activity))
		// The extra is removed once used, so later resumes do not open it again.
		assertFalse(activity.intent.hasExtra("NotificationId"))
		controller.pause().resume()
		assertEquals("javascript:UpdateStatusOnResume()", lastUrl(activity))
		// A new intent's id is shown on the next resume, without waiting for a page finish.
		controller.newIntent(Intent().putExtra("NotificationId", "8")).pause().resume()
		assertEquals("javascript:showNotDetail('8')", lastUrl(activity))
	}

	@Test
	fun permissionAnswerPassesTheGrantResultToDeviceInfo() {
		val activity = launch()
		activity.onRequestPermissionsResult(0, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
		// The default of 1 matches neither granted (0) nor denied (-1), so only a stored value can
		// pass.
		assertEquals(PackageManager.PERMISSION_DENIED, activity.getSharedPreferences("device_info", Context.MODE_PRIVATE).getInt("status_permission_gps", 1))
	}
}
