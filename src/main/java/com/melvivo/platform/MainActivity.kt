/*
 * Hosts the platform's web app in a full-screen WebView and connects it to native code. onCreate
 * sets up the WebView and installs PlatformWebClient. It also adds a WebViewJavaScriptInterface
 * that calls back into this activity through ejecuteJSComand, then loads MobileApp.getUrl(), or
 * shows a blocking dialog when offline. A launcher image covers the screen while each page loads,
 * and PlatformWebClient swaps it for the WebView when loading ends. A "NotificationId" extra on
 * the intent is handed to the page once, from either onResume or onPageFinished, and then removed.
 */
package com.melvivo.platform

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import kotlin.system.exitProcess

class MainActivity : AppCompatActivity(), MainActivityExternalCallbacks {
	/**
	 * The activity itself, given to the JavaScript interface so that its location callback can run
	 * script in this WebView.
	 */
	private val callbackInterface: MainActivityExternalCallbacks = this

	lateinit var webView: WebView
	lateinit var reloadButton: Button

	/**
	 * Set while the network dialog is on screen so that a second call does not stack another one;
	 * only the non-closing variant clears it again.
	 */
	private var isAlertShowed: Boolean = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main)
		this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

		val launcherImg = findViewById<View>(R.id.launcher_img)
		launcherImg.visibility = View.VISIBLE

		reloadButton = findViewById(R.id.reloadButton)
		// Restarts the activity with its current intent, which reruns onCreate and its online
		// check.
		reloadButton.setOnClickListener {
			finish()
			startActivity(intent)
		}

		webView = findViewById(R.id.webView)
		// Stays hidden until onPageFinished reveals it; onResume uses this visibility to tell
		// whether the first page has loaded.
		webView.visibility = View.INVISIBLE
		WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)

		val webSettings = webView.settings
		webSettings.javaScriptEnabled = true
		webSettings.domStorageEnabled = true
		webSettings.setAppCacheEnabled(true)

		// The page reaches the bridge methods under the global name WebViewInterface.
		webView.addJavascriptInterface(WebViewJavaScriptInterface(this, callbackInterface), "WebViewInterface")

		webView.webViewClient = PlatformWebClient()

		if (isOnline(this)){
			webView.loadUrl(MobileApp.getUrl())
		} else {
			showNetworkErrorDialog(true)
		}
	}

	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		// Keep the newest intent so onResume reads its extras
		setIntent(intent)
	}

	override fun onResume() {
		super.onResume()
		// Resume the WebView
		webView.onResume()

		// Get Extras passed from notification or intent
		val readId = intent.getStringExtra("NotificationId")
		webView.loadUrl("javascript:UpdateStatusOnResume()")
		Log.i("DEVTEST", "UPDATE STATUS")

		// Before the first page finishes, onPageFinished shows the notification instead.
		if (readId != null && webView.visibility == View.VISIBLE) {
			showNotificationInWeb(readId)
		}
	}

	/**
	 * On Android Q and later, the active network counts as online only if it has a cellular, Wi-Fi
	 * or Ethernet transport; a network with only other transports, or no network, gives false.
	 * Older versions ask the legacy NetworkInfo whether it is connected. A null context also gives
	 * false.
	 */
	fun isOnline(context: Context?): Boolean {
		if (context == null) return false
		val connectivityManager = context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
			if (capabilities != null) {
				when {
					capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> return true
					capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> return true
					capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> return true
				}
			}
		} else {
			val activeNetworkInfo = connectivityManager.activeNetworkInfo
			if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
				return true
			}
		}
		return false
	}

	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<out String>,
		grantResults: IntArray
	) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		// Request code 0 is the one used by the location request in WebViewJavaScriptInterface;
		// DeviceInfo receives its grant result, denied when the request was cancelled.
		val grantResult = grantResults.firstOrNull() ?: PackageManager.PERMISSION_DENIED
		if (grantResult != PackageManager.PERMISSION_GRANTED) {
			Log.i("PERMISSION", "PERMISION DENIED D:")
		}
		DeviceInfo.setStatusPermissionGps(grantResult)
	}

	private fun showNotificationInWeb(notId: String) {
		// Escape the id so it stays inside the JavaScript string literal
		val safeId = notId.replace("\\", "\\\\").replace("'", "\\'")
		// Example: an id of a'b becomes showNotDetail('a\'b'). Backslashes are doubled first so
		// that the backslashes added for quotes are not doubled again.
		webView.loadUrl("javascript:showNotDetail('$safeId')")
		// Remove the extra so the notification is not shown again
		intent.removeExtra("NotificationId")
	}

	/**
	 * The interface calls this from its location callback. A short-lived thread only posts the
	 * loadUrl call to the UI thread, where WebView calls belong.
	 */
	override fun ejecuteJSComand(command: String) {
		Thread {
			runOnUiThread { webView.loadUrl("javascript:$command") }
		}.start()
	}

	/**
	 * Handles the splash-to-page swap and the offline and external-link rules for each navigation
	 * in the WebView.
	 */
	inner class PlatformWebClient : WebViewClient() {
		override fun onReceivedError(
			view: WebView,
			request: WebResourceRequest,
			error: WebResourceError
		) {
			Log.i("wbAPI23", "URL: ${view.url}")
			// Forwards main-frame errors to the older overload so both API levels share one error
			// handling path; failed sub-resources leave the page as it is.
			if (request.isForMainFrame) onReceivedError(
				view,
				error.errorCode,
				error.description.toString(),
				request.url.toString()
			)
		}

		override fun onReceivedError(
			view: WebView,
			errorCode: Int,
			description: String,
			failingUrl: String
		) {
			super.onReceivedError(view, errorCode, description, failingUrl)
			Log.i("ACMEDEV", "ERROR $description: $errorCode")
			// Only error code 7 or a host lookup failure asks the page to show its no-connection
			// view; other errors are only logged.
			if (errorCode == 7 || errorCode == ERROR_HOST_LOOKUP) {
				view.loadUrl("javascript:showNoInternetConnection()")
				Log.i("ACMEDEV", "URL: ${view.url}")
			}
		}

		override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
			super.onPageStarted(view, url, favicon)
			// Script URLs that open a notification must not bring the splash back over a page that
			// is already shown.
			if (!url.contains("javascript:showNotDetail")) {
				val launcherImg: View = findViewById(R.id.launcher_img)
				launcherImg.visibility = View.VISIBLE
				webView.visibility = View.GONE
			}
		}

		override fun onPageFinished(view: WebView, url: String) {
			super.onPageFinished(view, url)
			Log.i("ACMEDEV", "Page Finished: $url")
			if (!url.contains("javascript:showNotDetail")) {
				webView.visibility = View.VISIBLE
				val launcherImg: View = findViewById(R.id.launcher_img)
				launcherImg.visibility = View.GONE
				// A notification that arrived before loading ended is shown now;
				// showNotificationInWeb removes the extra, so later page loads do not show it
				// again.
				intent.getStringExtra("NotificationId")?.let { showNotificationInWeb(it) }
			}
		}

		override fun shouldOverrideUrlLoading(
			view: WebView,
			request: WebResourceRequest
		): Boolean {
			// Returning true cancels the navigation; while offline, the WebView shows an inline
			// Spanish error page instead and the reload button appears.
			if (!isOnline(this@MainActivity)) {
				reloadButton.visibility = View.VISIBLE
				view.loadData("""<div style="text-align: center; padding: 200px 0; height: 100vh; border: 2px solid red; border-radius: .5em;">
<h2 style="color: red;">Error de conexi&oacute;n</h2>
<h3>No tienes conexi&oacute;n a internet.</h3>
<h4>Intenta m&aacute;s tarde</h4>
</div>""", "text/html", "utf-8")
				return true
			}
			val target = request.url
			if (!isAppOrigin(target)) {
				// Pages outside the platform open in an external app, without the WebView interface
				try {
					startActivity(Intent(Intent.ACTION_VIEW, target))
				} catch (exception: ActivityNotFoundException) {
					Log.i("ACMEDEV", "No activity for: $target")
				}
				return true
			}
			// Same-host http or https links load inside the WebView, where the JavaScript
			// interface stays available.
			return false
		}
	}

	private fun isAppOrigin(uri: Uri): Boolean {
		val appUri = Uri.parse(MobileApp.getUrl())
		val scheme = uri.scheme?.lowercase() ?: return false
		if (scheme != "http" && scheme != "https") return false
		return uri.host != null && uri.host.equals(appUri.host, ignoreCase = true)
	}

	/**
	 * With closeApp true, the positive button ends the whole process; otherwise it only clears
	 * isAlertShowed so that a later call can show the dialog again. Nothing is shown once the
	 * activity is finishing.
	 */
	private fun showNetworkErrorDialog(closeApp: Boolean) {
		if (!isFinishing) {
			if (!isAlertShowed) {
				AlertDialog.Builder(this)
					.setTitle("Error de conexión")
					.setMessage("Por favor, verifica tu conexión a internet.")
					.setPositiveButton(android.R.string.yes) { dialog, which ->
						if (closeApp) {
							exitProcess(0)
						} else {
							isAlertShowed = false
						}
					}
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_info)
					.show()
				isAlertShowed = true
			}
		}
	}

}
