package com.melvivo.platform

/**
 * NodePlayer event codes that StreamingPlayer handles; other codes map to null.
 */
enum class EventCodes(val code: Int) {
	RTMP_TIMEOUT(1006),
	BUFFER_BUFFERING(1101),
	BUFFER_FULL(1102);

	companion object {
		fun valueOf(code: Int): EventCodes? = entries.find { it.code == code }
	}
}
