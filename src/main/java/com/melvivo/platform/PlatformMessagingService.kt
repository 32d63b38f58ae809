package com.melvivo.platform

import com.google.firebase.messaging.FirebaseMessagingService

/**
 * Keeps each push token that Firebase hands the app, for DeviceInfo.getFirebaseToken.
 */
class PlatformMessagingService : FirebaseMessagingService() {
	override fun onNewToken(token: String) {
		super.onNewToken(token)
		DeviceInfo.setFirebaseToken(token)
	}
}
