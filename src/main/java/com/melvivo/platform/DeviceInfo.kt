/*
 * Reads platform identifiers from Settings and Build, and keeps the push token and status values
 * in the private device_info preferences. Those preferences and the device id come through
 * MobileApp.instance, so nothing here works before the application's onCreate.
 */
package com.melvivo.platform

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings

/**
 * Device data for the bridge. The push token and the flags are kept in SharedPreferences, so
 * they outlast a restart.
 */
object DeviceInfo {
	/**
	 * Fetched anew on every access rather than held in a field.
	 */
	private val preferences: SharedPreferences
		get() = MobileApp.instance.getSharedPreferences("device_info", Context.MODE_PRIVATE)

	fun getDeviceId(): String? =
		Settings.Secure.getString(MobileApp.instance.contentResolver, Settings.Secure.ANDROID_ID)

	fun getDeviceOS(): String = Build.VERSION.RELEASE

	fun getDeviceModel(): String = Build.MODEL

	fun getDeviceMake(): String = Build.MANUFACTURER

	/**
	 * Gives an empty string, not null, while no token has been stored.
	 */
	fun getFirebaseToken(): String? = preferences.getString("firebase_token", "")

	fun setFirebaseToken(token: String) {
		preferences.edit().putString("firebase_token", token).apply()
	}

	fun getStatusFirebaseToken(): String? = preferences.getString("status_firebase_token", "")

	fun setStatusFirebaseToken(status: String?) {
		preferences.edit().putString("status_firebase_token", status).apply()
	}

	fun setStatusPermissionGps(status: Int) {
		preferences.edit().putInt("status_permission_gps", status).apply()
	}
}
