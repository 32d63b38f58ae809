package com.melvivo.platform

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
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
	private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

	private fun goOffline() {
		val manager = MobileApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
		shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance())
	}

	private fun lastUrl(activity: MainActivity) = shadowOf(activity.webView).lastLoadedUrl

	private fun client(activity: MainActivity) = shadowOf(activity.webView).webViewClient

	private fun request(url: String) = object : WebResourceRequest {
		override fun getUrl() = Uri.parse(url)
		override fun isForMainFrame() = true
		override fun isRedirect() = false
		override fun hasGesture() = true
		override fun getMethod() = "GET"
		override fun getRequestHeaders() = emptyMap<String, String>()
	}

	@Test
	fun launchOnlineLoadsThePlatformPageBehindTheSplash() {
		val controller = Robolectric.buildActivity(MainActivity::class.java).create()
		val activity = controller.get()
		assertEquals("http://localhost:8080/", lastUrl(activity))
		controller.start().resume()
		assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.launcher_img).visibility)
		assertEquals(View.INVISIBLE, activity.webView.visibility)
	}

	@Test
	fun launchOfflineShowsTheErrorDialogInstead() {
		goOffline()
		val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
		assertNull(lastUrl(activity))
		val dialog = ShadowDialog.getLatestDialog()
		assertTrue(dialog.isShowing)
		assertEquals("Error de conexión", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
	}
}
