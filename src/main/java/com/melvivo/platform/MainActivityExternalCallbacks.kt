package com.melvivo.platform

/**
 * What the bridge may ask of MainActivity: running JavaScript in the page.
 */
interface MainActivityExternalCallbacks {
	fun ejecuteJSComand(command: String)
}
