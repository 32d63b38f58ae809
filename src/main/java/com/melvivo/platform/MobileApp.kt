package com.melvivo.platform

import android.app.Application

/**
 * The application named in the manifest; it gives DeviceInfo its context and the web view its page.
 */
class MobileApp : Application() {
	override fun onCreate() {
		super.onCreate()
		instance = this
	}

	companion object {
		lateinit var instance: MobileApp

		// The platform page's address is the platform_url string resource.
		fun getUrl(): String = instance.getString(R.string.platform_url)
	}
}
