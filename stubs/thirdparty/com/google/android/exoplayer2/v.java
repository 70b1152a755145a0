// Stand-in for ExoPlayer r2.5 under the obfuscated names ExoAudioPlayer uses (no registry serves it so).
// Role: SimpleExoPlayer. A plain media player stand-in: it fetches the stream over HTTP on a thread and
// reports buffering -> ready -> ended and errors to its listeners; it does not decode or play sound.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.f.h;
import com.google.android.exoplayer2.source.c;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class v implements q {

	/** Bytes per ms of media assumed for buffering (128 kbit/s). */
	private static final int BYTES_PER_MS = 16;
	private static final int CONNECT_TIMEOUT_MS = 5000;
	private static final int READ_TIMEOUT_MS = 10000;

	private final d_2 renderersFactory;
	private final h trackSelector;
	private final m loadControl;
	private final Handler eventHandler;
	private final List<q.a_2> listeners = new CopyOnWriteArrayList<>();

	private volatile boolean playWhenReady = false;
	private volatile int playbackState = STATE_IDLE;
	private Loader loader = null;

	v(d_2 renderersFactory, h trackSelector, m loadControl) {
		this.renderersFactory = renderersFactory;
		this.trackSelector = trackSelector;
		this.loadControl = loadControl;
		Looper looper = Looper.myLooper();
		this.eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
	}

	/** addListener. */
	public void a(q.a_2 listener) {
		listeners.add(listener);
	}

	/** setPlayWhenReady. */
	public void a(final boolean playWhenReady) {
		if (this.playWhenReady != playWhenReady) {
			this.playWhenReady = playWhenReady;
			final int state = playbackState;
			post(new Runnable() {
				@Override
				public void run() {
					for (q.a_2 l : listeners) {
						l.a(playWhenReady, state);
					}
				}
			});
		}
	}

	/** prepare(MediaSource): starts loading the source from the beginning. */
	public synchronized void a(c source) {
		cancelLoader();
		loader = new Loader(source);
		setState(STATE_BUFFERING);
		loader.start();
	}

	/** stop. */
	public synchronized void d() {
		cancelLoader();
		setState(STATE_IDLE);
	}

	/** release. */
	public synchronized void e() {
		cancelLoader();
		playbackState = STATE_IDLE;
		listeners.clear();
	}

	private void cancelLoader() {
		if (loader != null) {
			loader.cancel();
			loader = null;
		}
	}

	private synchronized boolean isCurrent(Loader l) {
		return loader == l;
	}

	private void setState(final int state) {
		if (playbackState == state) {
			return;
		}
		playbackState = state;
		final boolean pwr = playWhenReady;
		post(new Runnable() {
			@Override
			public void run() {
				for (q.a_2 l : listeners) {
					l.a(pwr, state);
				}
			}
		});
	}

	private void notifyLoading(final boolean isLoading) {
		post(new Runnable() {
			@Override
			public void run() {
				for (q.a_2 l : listeners) {
					l.a(isLoading);
				}
			}
		});
	}

	private void notifyError(final e_2 error) {
		post(new Runnable() {
			@Override
			public void run() {
				for (q.a_2 l : listeners) {
					l.a(error);
				}
			}
		});
	}

	private void post(Runnable r) {
		eventHandler.post(r);
	}

	/** Reads the stream until its end, a failure or cancel. */
	private class Loader extends Thread {
		private final c source;
		private volatile boolean cancelled = false;
		private volatile URLConnection connection = null;

		Loader(c source) {
			super("ExoPlayer stand-in loader");
			this.source = source;
		}

		void cancel() {
			cancelled = true;
			interrupt();
			URLConnection conn = connection;
			if (conn instanceof HttpURLConnection) {
				((HttpURLConnection) conn).disconnect();
			}
		}

		@Override
		public void run() {
			long readyBytes = (loadControl instanceof c_2 ? ((c_2) loadControl).getBufferForPlaybackUs(false) / 1000 : 2500)
					* BYTES_PER_MS;
			long total = 0;
			boolean ready = false;
			notifyLoading(true);
			try {
				URLConnection conn = new URL(source.getUri().toString()).openConnection();
				conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
				conn.setReadTimeout(READ_TIMEOUT_MS);
				connection = conn;
				if (conn instanceof HttpURLConnection) {
					int code = ((HttpURLConnection) conn).getResponseCode();
					if (code < 200 || code >= 300) {
						throw new IOException("HTTP " + code + " for " + source.getUri());
					}
				}
				byte[] buffer = new byte[8192];
				try (InputStream in = conn.getInputStream()) {
					int n;
					while (!cancelled && (n = in.read(buffer)) != -1) {
						total += n;
						if (!ready && total >= readyBytes) {
							ready = true;
							if (isCurrent(this)) {
								setState(STATE_READY);
							}
						}
					}
				}
				if (!cancelled && isCurrent(this)) {
					if (!ready) {
						setState(STATE_READY);
					}
					notifyLoading(false);
					setState(STATE_ENDED);
				}
			} catch (IOException e) {
				if (!cancelled && isCurrent(this)) {
					notifyLoading(false);
					notifyError(new e_2(e));
					setState(STATE_IDLE);
				}
			}
		}
	}
}
