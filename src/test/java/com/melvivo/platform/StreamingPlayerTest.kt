/*
 * Robolectric tests run StreamingPlayer against a real TCP server on a free local port, so what a
 * server thread accepts, writes or withholds decides the player's events. Because those events
 * come from the player's own thread, waitFor keeps idling the main looper until the screen shows
 * the expected state.
 */
package com.melvivo.platform

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.widget.TextView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StreamingPlayerTest {
	/**
	 * Port 0 lets the system pick a free port, which the stream URL then names.
	 */
	private val server = ServerSocket(0)
	private val url = "rtmp://localhost:${server.localPort}/live/stream"
	private val controller = Robolectric.buildActivity(
		StreamingPlayer::class.java,
		Intent(MobileApp.instance, StreamingPlayer::class.java).putExtra("url", url)
	)

	@After
	fun tearDown() {
		// Skips the teardown lifecycle when a test has already destroyed the activity.
		if (!controller.get().isDestroyed) controller.pause().stop().destroy()
		server.close()
	}

	private fun waitFor(seconds: Int, condition: () -> Boolean) {
		val end = System.currentTimeMillis() + seconds * 1000
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle()
			if (condition()) return
			Thread.sleep(20)
		}
		throw AssertionError("timed out")
	}

	@Test
	fun playShowsProgressWhileBuffering() {
		val send = LinkedBlockingQueue<Unit>()
		// Accepts one connection, writes 100 bytes only on the first signal, then holds the socket
		// open until the second so the stream never ends.
		thread { server.accept().use { send.take(); it.getOutputStream().write(ByteArray(100)); send.take() } }
		val player = controller.setup().get()
		// Connected but with no bytes yet, the progress bar shows; once the bytes arrive it hides.
		waitFor(5) { player.progressBar.visibility == View.VISIBLE }
		send.put(Unit)
		waitFor(5) { player.progressBar.visibility == View.GONE }
		send.put(Unit)
	}

	@Test
	fun thirdTimeoutStopsAndAlerts() {
		val connections = LinkedBlockingQueue<Any>()
		// Counts every connection and never writes, so each attempt waits out its read timeout;
		// the loop ends when accept fails after the socket closes.
		thread { while (true) connections.put(runCatching { server.accept() }.getOrNull() ?: break) }
		val player = controller.setup().get()
		waitFor(40) { ShadowDialog.getLatestDialog() != null }
		val dialog = ShadowDialog.getLatestDialog()
		assertEquals("No fue posible conectar con la transmisión.", dialog.findViewById<TextView>(android.R.id.message).text)
		Thread.sleep(1000)
		// A second after the alert there are still exactly three attempts, so none follows the
		// third timeout.
		assertEquals(3, connections.size)
		// button1 is the dialog's positive button; pressing it finishes the player.
		dialog.findViewById<View>(android.R.id.button1).performClick()
		shadowOf(Looper.getMainLooper()).idle()
		assertTrue(player.isFinishing)
	}

	@Test
	fun fullScreenButtonTogglesOrientation() {
		val player = controller.setup().get()
		val fab = player.findViewById<FloatingActionButton>(R.id.fab_full_screen)
		assertEquals(R.drawable.ic_fullscreen_black_24dp, shadowOf(fab.drawable).createdFromResId)
		fab.performClick()
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.requestedOrientation)
		fab.performClick()
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.requestedOrientation)

		val landscape = Robolectric.buildActivity(StreamingPlayer::class.java, controller.intent)
		// Set before setup so onCreate already sees landscape and picks the exit icon.
		landscape.get().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
		val icon = landscape.setup().get().findViewById<FloatingActionButton>(R.id.fab_full_screen).drawable
		assertEquals(R.drawable.ic_fullscreen_exit_black_24dp, shadowOf(icon).createdFromResId)
		landscape.pause().stop().destroy()
	}

	@Test
	fun leavingStopsThePlayer() {
		val closed = LinkedBlockingQueue<Int>()
		thread { server.accept().use { closed.put(it.getInputStream().read()) } }
		val player = controller.setup().get()
		waitFor(5) { player.progressBar.visibility == View.VISIBLE }
		controller.pause().stop().destroy()
		// -1 is end of stream, since leaving closes the player's socket; poll returns null if
		// nothing comes within five seconds.
		assertEquals(-1, closed.poll(5, TimeUnit.SECONDS))
	}
}
