/*
 * Plays a live stream whose address arrives in the "url" intent extra, using NodePlayer rendered
 * into a NodePlayerView. onCreate sets up and starts the player with this activity as its
 * delegate. onEventCallback turns player events into progress-bar changes or, after repeated
 * connection timeouts, an error dialog that closes the activity. onDestroy stops and releases the
 * player.
 */
package com.melvivo.platform

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import cn.nodemedia.NodePlayer
import cn.nodemedia.NodePlayerDelegate
import cn.nodemedia.NodePlayerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

class StreamingPlayer : AppCompatActivity(), NodePlayerDelegate {
	private lateinit var playerView: NodePlayerView
	lateinit var progressBar: ProgressBar
	private lateinit var fullscreenFab: FloatingActionButton
	private var player: NodePlayer? = null

	private val triesConstant = 3
	/**
	 * Timeouts still allowed before giving up; the RTMP_TIMEOUT branch counts it down.
	 */
	private var triesCounter = triesConstant

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_streaming_player)
		val url = intent.getStringExtra("url")
		Log.d("urlstreaming", url)
		playerView = findViewById(R.id.streaming_player)
		progressBar = findViewById(R.id.progress_bar)
		fullscreenFab = findViewById(R.id.fab_full_screen)
		playerView.setRenderType(NodePlayerView.RenderType.SURFACEVIEW)
		playerView.setUIViewContentMode(NodePlayerView.UIViewContentMode.ScaleAspectFit)

		//Set Fullscreen Button Icon
		if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			fullscreenFab.setImageResource(R.drawable.ic_fullscreen_exit_black_24dp)
		} else {
			fullscreenFab.setImageResource(R.drawable.ic_fullscreen_black_24dp)
		}

		// Set Change Fullscreen Fab Button Listener
		fullscreenFab.setOnClickListener { changeOrientation() }


		player = NodePlayer(this)
		player?.setPlayerView(playerView)
		player?.setNodePlayerDelegate(this)

		player?.setHWEnable(true)
		player?.setBufferTime(5000)
		player?.setMaxBufferTime(6000)
		player?.setConnectWaitTimeout(10000) // 10 seconds
		// The launching intent must carry a "url" extra; without one, this line throws.
		player?.setInputUrl(url!!)
		player?.start()
	}

	override fun onDestroy() {
		super.onDestroy()
		player?.stop()
		player?.release()
	}

	override fun onEventCallback(player: NodePlayer?, event: Int, msg: String?) {
		Log.i("ACMEDEV", "$event => $msg")
		when (EventCodes.valueOf(event)) {
			EventCodes.BUFFER_BUFFERING -> {
				isLoading(true)
			}
			EventCodes.BUFFER_FULL -> {
				isLoading(false)
			}
			EventCodes.RTMP_TIMEOUT -> {
				// Starting from 3, the first two timeouts only decrement. The third finds 1, stops
				// the player, shows the alert and leaves 0, so later timeouts keep decrementing
				// without showing the alert again.
				if ( triesCounter == 1) {
					player?.stop()
					showAlert()
					triesCounter--
				} else {
					triesCounter--
				}
			}
			else -> {
				Log.i("ACMEDEV", "Unhandled $event => $msg")
			}
		}
	}

	private fun showAlert() {
		// The view changes from player events are posted to the main thread with runOnUiThread;
		// the dialog's only button finishes the activity.
		Thread {
			runOnUiThread {
				progressBar.visibility = View.GONE
				AlertDialog.Builder(this)
					.setMessage("No fue posible conectar con la transmisión.")
					.setPositiveButton(android.R.string.ok) { _, _ -> finish() }
					.setCancelable(false)
					.show()
			}
		}.start()
	}

	private fun isLoading(isLoading: Boolean) {
		Thread {
			runOnUiThread {
				progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
			}
		}.start()
	}

	private fun changeOrientation() {
		// Toggles between portrait and landscape
		requestedOrientation = if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
		} else {
			ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
		}
	}
}
