// Stand-in for NodeMedia's player, which no registry here serves. It does the network part of
// playing, with no decoding or drawing: on a thread of its own it connects over TCP to the URL's host
// and port (1935 when the URL has none) and reports NodeMedia's events to the delegate: 1000
// connecting, 1101 buffering once connected, 1102 buffer full when stream bytes arrive, 1004 when the
// stream ends, 1002 on a refused connection, 1006 when connecting or waiting for bytes takes longer than
// the connect wait time, 1005 on other network errors. It tries again after a short pause until stop().
package cn.nodemedia;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;

public class NodePlayer {
	private static final long RETRY_PAUSE = 500;

	private NodePlayerDelegate delegate;
	private String url;
	private int connectWaitTimeout = 10000;
	private volatile boolean running;
	private volatile Socket socket;

	public NodePlayer(Context context) {
	}

	public void setPlayerView(NodePlayerView view) {
	}

	public void setNodePlayerDelegate(NodePlayerDelegate delegate) {
		this.delegate = delegate;
	}

	public void setHWEnable(boolean enable) {
	}

	public void setBufferTime(int bufferTime) {
	}

	public void setMaxBufferTime(int maxBufferTime) {
	}

	public void setConnectWaitTimeout(int timeout) {
		connectWaitTimeout = timeout;
	}

	public void setInputUrl(String url) {
		this.url = url;
	}

	public void start() {
		running = true;
		new Thread(this::play).start();
	}

	public void stop() {
		running = false;
		Socket open = socket;
		if (open != null) {
			try {
				open.close();
			} catch (IOException ignored) {
			}
		}
	}

	public void release() {
		stop();
		delegate = null;
	}

	private void play() {
		while (running) {
			event(1000, "connecting");
			try (Socket connection = new Socket()) {
				socket = connection;
				URI uri = URI.create(url);
				connection.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort()), connectWaitTimeout);
				connection.setSoTimeout(connectWaitTimeout);
				event(1101, "buffering");
				InputStream stream = connection.getInputStream();
				byte[] buffer = new byte[8192];
				if (stream.read(buffer) >= 0) {
					event(1102, "buffer full");
					while (stream.read(buffer) >= 0) {
					}
				}
				event(1004, "playback ended");
			} catch (SocketTimeoutException e) {
				event(1006, "timeout");
			} catch (ConnectException e) {
				event(1002, "connect failed");
			} catch (IOException | IllegalArgumentException e) {
				event(1005, e.getMessage());
			}
			try {
				Thread.sleep(RETRY_PAUSE);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void event(int code, String msg) {
		NodePlayerDelegate listener = delegate;
		if (running && listener != null) listener.onEventCallback(this, code, msg);
	}
}
