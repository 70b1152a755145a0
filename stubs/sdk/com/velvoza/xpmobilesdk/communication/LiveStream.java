// Stands in for the maker's SDK (com.velvoza.xpmobilesdk), written from the app's callers.
package com.velvoza.xpmobilesdk.communication;

import android.util.Log;

import com.velvoza.xpmobilesdk.events.FrameListener;
import com.velvoza.xpmobilesdk.events.NotificationListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The thread receiving one video's messages: GET /&lt;alias&gt;/Video/&lt;VideoId&gt;/ returns messages back to back
 * until the server ends the stream (push); in pull mode GET .../?Pull=1 returns one message and is repeated at the
 * stream's frame rate. Each message goes to the frame listeners (onFrame, then onPlaybackInfo), to the render
 * targets and to the NotificationListener. When the server ends the stream (or it fails) without close() having
 * been called, the NotificationListener gets onNotice(videoId).
 */
public class LiveStream extends Thread implements VideoChannel {
	private static final String TAG = "LiveStream";

	private final String videoId;
	private final URL url;
	private final boolean pull;
	private final String streamType;
	private final float fps;
	private final X509TrustManager trustManager;
	private final NotificationListener notificationListener;
	private final CopyOnWriteArrayList<FrameListener> frameListeners = new CopyOnWriteArrayList<FrameListener>();
	private volatile FrameListener view = null;
	private volatile FrameListener segmentedCell = null;
	private volatile boolean closed = false;
	private volatile HttpURLConnection connection = null;

	public LiveStream(String videoId, String host, int port, String alias, String protocol, boolean pull,
			String streamType, float fps, boolean extendedResampling, X509TrustManager trustManager,
			NotificationListener listener) {
		super("LiveStream " + videoId);
		this.videoId = videoId;
		this.pull = pull;
		this.streamType = streamType;
		this.fps = fps;
		this.trustManager = trustManager;
		this.notificationListener = listener;
		URL u = null;
		try {
			u = new URL((protocol == null) ? "http" : protocol.toLowerCase(), host, port,
					"/" + alias + "/Video/" + videoId + "/" + (pull ? "?Pull=1" : ""));
		} catch (IOException e) {
			Log.e(TAG, "Bad stream address: " + e.getMessage());
		}
		this.url = u;
	}

	public String getVideoId() {
		return videoId;
	}

	@Override
	public void addFrameListener(FrameListener listener) {
		if (listener != null) frameListeners.addIfAbsent(listener);
	}

	public void setFrameListener(FrameListener listener) {
		addFrameListener(listener);
	}

	/** The view that shows the frames (null: none). */
	public void setView(FrameListener target) {
		view = target;
	}

	public void setTarget(FrameListener target) {
		view = target;
	}

	public void setImageView(FrameListener target) {
		view = target;
	}

	/** The grid cell that shows a segmented stream (null: none). */
	public void setSegmentedCell(FrameListener target) {
		segmentedCell = target;
	}

	/** Stops receiving; no onNotice follows. */
	public void close() {
		closed = true;
		HttpURLConnection c = connection;
		if (c != null) c.disconnect();
		interrupt();
	}

	public void halt() {
		close();
	}

	@Override
	public void run() {
		try {
			if (url == null) return;
			if (pull) {
				long interval = (long) (1000f / ((fps > 0f) ? fps : 1f));
				while (!closed) {
					long started = System.currentTimeMillis();
					InputStream in = open();
					if (in == null) break;
					Communicator message = Communicator.read(in, videoId, streamType);
					in.close();
					if (message != null) deliver(message);
					long wait = interval - (System.currentTimeMillis() - started);
					if (wait > 0) Thread.sleep(wait);
				}
			} else {
				InputStream in = open();
				if (in != null) {
					Communicator message;
					while (!closed && (message = Communicator.read(in, videoId, streamType)) != null)
						deliver(message);
				}
			}
		} catch (InterruptedException e) {
			// closed
		} catch (IOException e) {
			if (!closed) Log.w(TAG, videoId + ": " + e.getMessage());
		} finally {
			HttpURLConnection c = connection;
			if (c != null) c.disconnect();
			connection = null;
		}
		if (!closed && notificationListener != null)
			notificationListener.onNotice(videoId);
	}

	/** Opens the GET; null when the server has no such stream (any status but 200). */
	private InputStream open() throws IOException {
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		if (c instanceof HttpsURLConnection) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { trustManager }, null);
				((HttpsURLConnection) c).setSSLSocketFactory(context.getSocketFactory());
				// the trust manager decides about the server (the user may have accepted its certificate)
				((HttpsURLConnection) c).setHostnameVerifier((hostname, session) -> true);
			} catch (Exception e) {
				throw new IOException(e.getMessage(), e);
			}
		}
		c.setConnectTimeout(10 * 1000);
		c.setReadTimeout(pull ? 12 * 1000 : 0);
		connection = c;
		if (closed) return null;
		int status = c.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			Log.w(TAG, videoId + ": stream answered " + status);
			return null;
		}
		return new BufferedInputStream(c.getInputStream());
	}

	private void deliver(Communicator message) {
		for (FrameListener l : frameListeners) {
			l.onFrame(message);
			l.onPlaybackInfo(message);
		}
		FrameListener v = view;
		if (v != null) v.onFrame(message);
		FrameListener cell = segmentedCell;
		if (cell != null && cell != v) cell.onFrame(message);
		if (notificationListener != null) notificationListener.onNotification(videoId, message);
	}
}
