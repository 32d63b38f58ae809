/*
 * Tests call the JavaScript bridge directly, taken from the web view's interface registered as
 * WebViewInterface. They check its toasts, permission requests, page calls, device string, stored
 * status and started intents. JUnit builds a fresh instance for each test, so each gets a newly
 * launched MainActivity.
 */
package com.melvivo.platform

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.Settings

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebViewJavaScriptInterfaceTest {
	private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
	private val bridge = shadowOf(activity.webView).getJavascriptInterface("WebViewInterface") as WebViewJavaScriptInterface

	private fun started() = shadowOf(activity).nextStartedActivity

	@Test
	fun showToastAndVersion() {
		bridge.showToast("Hola")
		assertEquals("Hola", ShadowToast.getTextOfLatestToast())
		assertEquals("1.92", bridge.getNativeAppVersionNumber())
	}

	@Test
	fun getLatLngAsksForThePermissionFirst() {
		// Without the permission the bridge answers DENIED and asks for fine location with request
		// code 0.
		assertEquals("DENIED", bridge.getLatLng())
		val request = shadowOf(activity).lastRequestedPermission
		assertEquals(0, request.requestCode)
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions.single())
	}

	@Test
	fun getLatLngSendsTheNextFixToThePage() {
		shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
		// With it granted, the answer is UPDATED and the fix follows later, through the page.
		assertEquals("UPDATED", bridge.getLatLng())
		assertEquals("Obteniendo ubicación", ShadowToast.getTextOfLatestToast())
		val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 19.5; longitude = -99.25; speed = 2f; bearing = 90f }
		// The fix goes to the GPS provider, which the location client listens to for high-accuracy
		// requests.
		shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
		// Latitude, longitude, speed and bearing go out as JSON keys lat, lng, speed and
		// orientation, with floats printed as 2.0 and 90.0.
		val expected = "javascript:getCenterPositionApp('{\"lat\":19.5,\"lng\":-99.25,\"speed\":2.0,\"orientation\":90.0}')"
		// Polls up to 50 times at 20 ms, about a second, since the fix reaches the page only after
		// the main looper runs.
		for (i in 1..50) {
			shadowOf(Looper.getMainLooper()).idle()
			if (shadowOf(activity.webView).lastLoadedUrl == expected) return
			Thread.sleep(20)
		}
		assertEquals(expected, shadowOf(activity.webView).lastLoadedUrl)
	}

	@Test
	fun deviceInformationCarriesTheLastPushTokenAndStatusIsKept() {
		Robolectric.buildService(PlatformMessagingService::class.java).create().get().onNewToken("tok")
		val id = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
		// Six fields joined by ||: push token, ANDROID_ID, the literal Android, OS release, model
		// and manufacturer.
		assertEquals("tok||$id||Android||${Build.VERSION.RELEASE}||${Build.MODEL}||${Build.MANUFACTURER}", bridge.getDeviceInformation())
		bridge.setStatusFirebaseToken("1")
		// The status lands in device_info under status_firebase_token and reads back unchanged.
		assertEquals("1", activity.getSharedPreferences("device_info", Context.MODE_PRIVATE).getString("status_firebase_token", null))
		assertEquals("1", bridge.getStatusFirebaseToken())
	}

	@Test
	fun launchRTMPStreamOpensThePlayer() {
		bridge.launchRTMPStream("rtmp://localhost/live")
		val intent = started()
		assertEquals(StreamingPlayer::class.java.name, intent.component?.className)
		assertEquals("rtmp://localhost/live", intent.getStringExtra("url"))
	}

	@Test
	fun mapsOpenNavigationOrElseTheStorePage() {
		bridge.launchGoogleMap("1.5", "2.5")
		var intent = started()
		// The navigation URI puts a comma and a space between the coordinates and is pinned to the
		// Google Maps package; Waze gets its web link.
		assertEquals("google.navigation:q=1.5, 2.5", intent.dataString)
		assertEquals("com.google.android.apps.maps", intent.`package`)
		bridge.launchWazeMap("1.5", "2.5")
		assertEquals("https://waze.com/ul?q=1.5,2.5&navigate=yes", started().dataString)

		// With unresolvable intents now failing and only the store pages resolvable, each map call
		// falls back to its app's market page.
		shadowOf(activity.application).checkActivities(true)
		for (app in listOf("com.google.android.apps.maps", "com.waze")) {
			val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$app"))
			shadowOf(activity.packageManager).addResolveInfoForIntent(store, ResolveInfo().apply {
				activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" }
			})
		}
		bridge.launchGoogleMap("1.5", "2.5")
		assertEquals("market://details?id=com.google.android.apps.maps", started().dataString)
		bridge.launchWazeMap("1.5", "2.5")
		assertEquals("market://details?id=com.waze", started().dataString)
	}

	@Test
	fun shareLinkOffersTheTextAsPlainText() {
		bridge.shareLink("https://localhost/a")
		val chooser = started()
		assertEquals(Intent.ACTION_CHOOSER, chooser.action)
		val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
		// The chooser wraps a text/plain intent carrying the link as EXTRA_TEXT.
		assertEquals("text/plain", send.type)
		assertEquals("https://localhost/a", send.getStringExtra(Intent.EXTRA_TEXT))
	}
}
