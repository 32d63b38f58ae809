/*
 * Exposes native features to the page in MainActivity's WebView: toasts, location, device details,
 * the Firebase token status kept by DeviceInfo, the stream player, navigation apps and the share
 * sheet. Script can call the methods marked @JavascriptInterface. Most of them return at once,
 * while getLatLng delivers its fix later by passing a getCenterPositionApp script to the
 * MainActivityExternalCallbacks it was given.
 */
package com.melvivo.platform

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Looper
import android.webkit.JavascriptInterface
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

class WebViewJavaScriptInterface(
	private val context: Context,
	private val interfaceCallback: MainActivityExternalCallbacks
) {

	companion object {
		/**
		 * Shared by every instance; holds the most recent location JSON.
		 */
		private var data: String? = ""
	}

	@JavascriptInterface
	fun showToast(toast: String?) {
		Toast.makeText(context, toast, Toast.LENGTH_LONG).show()
	}

	/**
	 * Returns at once. It gives "DENIED" after asking for fine location with request code 0, whose
	 * answer reaches MainActivity.onRequestPermissionsResult. Otherwise it gives "UPDATED" once a
	 * single high-accuracy update has been requested; the fix arrives later through the callback
	 * below.
	 */
	@JavascriptInterface
	fun getLatLng(): String? {
		var status = "UPDATED"

		//Check permissions
		if (ContextCompat.checkSelfPermission(
				context,
				Manifest.permission.ACCESS_FINE_LOCATION
			) != PackageManager.PERMISSION_GRANTED
		) {
			ActivityCompat.requestPermissions(
				context as Activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
				0
			)
			status = "DENIED"
		} else {
			Toast.makeText(context, "Obteniendo ubicación", Toast.LENGTH_SHORT).show()

			val locationRequest = LocationRequest().apply {
				priority = LocationRequest.PRIORITY_HIGH_ACCURACY
				interval = 0L
				fastestInterval = 0L
				numUpdates = 1
			}

			val locationCallback = object : LocationCallback() {
				override fun onLocationResult(locationResult: LocationResult?) {
					val lastLocation = locationResult?.lastLocation
					if (lastLocation != null) {
						val interfaceCommand =
							"getCenterPositionApp('${setLastKnowLocation(lastLocation)}')"
						interfaceCallback.ejecuteJSComand(interfaceCommand)
					}
				}
			}

			LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(
				locationRequest, locationCallback, Looper.myLooper()
			)
		}

		return status
	}

	@JavascriptInterface
	fun getDeviceInformation(): String {
		// Six fields joined by "||": token, device id, the literal Android, OS, model and make.
		return "${DeviceInfo.getFirebaseToken()}||${DeviceInfo.getDeviceId()}||Android||" +
				"${DeviceInfo.getDeviceOS()}||${DeviceInfo.getDeviceModel()}||${DeviceInfo.getDeviceMake()}"
	}

	@JavascriptInterface
	fun getStatusFirebaseToken(): String? {
		return DeviceInfo.getStatusFirebaseToken()
	}

	@JavascriptInterface
	fun setStatusFirebaseToken(status: String?) {
		DeviceInfo.setStatusFirebaseToken(status)
	}

	@JavascriptInterface
	fun launchRTMPStream(url: String?) {
		val intent = Intent(context, StreamingPlayer::class.java)
		intent.putExtra("url", url)
		context.startActivity(intent)
	}

	@JavascriptInterface
	fun launchGoogleMap(latitude: String, longitude: String) {
		launchMap(latitude, longitude, MapType.GOOGLE_MAPS)
	}

	@JavascriptInterface
	fun launchWazeMap(latitude: String, longitude: String) {
		launchMap(latitude, longitude, MapType.WAZE)
	}

	@JavascriptInterface
	fun getNativeAppVersionNumber(): String {
		return BuildConfig.VERSION_NAME
	}

	/**
	 * Example: latitude 19.5, longitude -99.25, speed 0.0 and bearing 90.0 give
	 * {"lat":19.5,"lng":-99.25,"speed":0.0,"orientation":90.0}, which the callback wraps in single
	 * quotes for getCenterPositionApp.
	 */
	private fun setLastKnowLocation(location: Location): String? {
		data = null
		data = "{\"lat\":${location.latitude},\"lng\":${location.longitude}"
		data += ",\"speed\":${location.speed},\"orientation\":${location.bearing}}"
		return data
	}

	/**
	 * Google Maps opens through a navigation URI bound to its package, Waze through its web link.
	 * If no activity handles the intent, the store page for that app's package opens instead.
	 */
	private fun launchMap(latitude: String, longitude: String, mapType: MapType) {
		val navStr: String
		var appPackage = ""
		when(mapType) {
			MapType.GOOGLE_MAPS -> {
				navStr = "google.navigation:q=$latitude, $longitude"
				appPackage = "com.google.android.apps.maps"
			}
			MapType.WAZE -> {
				navStr = "https://waze.com/ul?q=$latitude,$longitude&navigate=yes"
				appPackage = "com.waze"
			}
			else -> {
				navStr = ""
			}
		}

		try {
			val intent = Intent(Intent.ACTION_VIEW, Uri.parse(navStr))
			if (mapType == MapType.GOOGLE_MAPS) intent.setPackage("com.google.android.apps.maps")
			context.startActivity(intent)
		} catch (exception: ActivityNotFoundException) {
			val intent = Intent(
				Intent.ACTION_VIEW,
				Uri.parse("market://details?id=$appPackage")
			)
			context.startActivity(intent)
		}
	}

	@JavascriptInterface
	fun shareLink(stringToShare: String){
		val sendIntent: Intent = Intent().apply {
			action = Intent.ACTION_SEND
			putExtra(Intent.EXTRA_TEXT, stringToShare)
			type = "text/plain"
		}
		val shareIntent = Intent.createChooser(sendIntent, null)
		context.startActivity(shareIntent)
	}

}
