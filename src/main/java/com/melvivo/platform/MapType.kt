/*
 * Names the two navigation apps, Google Maps and Waze, as values.
 */
package com.melvivo.platform

enum class MapType {
	GOOGLE_MAPS,
	WAZE
}
