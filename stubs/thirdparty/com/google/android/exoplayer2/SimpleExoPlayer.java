// Stand-in for ExoPlayer r2.5's SimpleExoPlayer (no registry serves ExoPlayer). A plain media player stand-in: it
// fetches the stream over HTTP on a thread, counts the media time of its MPEG audio frames (as the MP3 extractor would)
// and reports buffering -> ready (once the load control's playback buffer of media has arrived) -> ended and errors to
// its listeners; it does not decode or play sound.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelector;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike the library player, which reaches ended only after its renderers have played the media
 * through, this one reports ended as soon as the download finishes, whatever playWhenReady is; it
 * also never calls onTimelineChanged, onTracksChanged, onRepeatModeChanged,
 * onPositionDiscontinuity or onPlaybackParametersChanged.
 */
public class SimpleExoPlayer implements Player {

	private static final int CONNECT_TIMEOUT_MS = 5000;
	private static final int READ_TIMEOUT_MS = 10000;

	private final LoadControl loadControl;
	private final Handler eventHandler;
	private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

	private volatile boolean playWhenReady = false;
	private volatile int playbackState = STATE_IDLE;
	private Loader loader = null;

	/**
	 * The renderers factory and track selector are ignored here, while the library builds its
	 * renderers and picks tracks with them.
	 */
	SimpleExoPlayer(DefaultRenderersFactory renderersFactory, TrackSelector trackSelector, LoadControl loadControl) {
		this.loadControl = loadControl;
		Looper looper = Looper.myLooper();
		this.eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
	}

	public void addListener(EventListener listener) {
		listeners.add(listener);
	}

	/**
	 * Here playWhenReady only reaches listeners and starts or pauses no sound, unlike the library.
	 */
	public void setPlayWhenReady(final boolean playWhenReady) {
		if (this.playWhenReady != playWhenReady) {
			this.playWhenReady = playWhenReady;
			final int state = playbackState;
			post(new Runnable() {
				@Override
				public void run() {
					for (EventListener l : listeners) {
						l.onPlayerStateChanged(playWhenReady, state);
					}
				}
			});
		}
	}

	/** Starts loading the source from the beginning. */
	public synchronized void prepare(ExtractorMediaSource source) {
		cancelLoader();
		loader = new Loader(source);
		setState(STATE_BUFFERING);
		loader.start();
	}

	public synchronized void stop() {
		cancelLoader();
		setState(STATE_IDLE);
	}

	public synchronized void release() {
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
				for (EventListener l : listeners) {
					l.onPlayerStateChanged(pwr, state);
				}
			}
		});
	}

	private void notifyLoading(final boolean isLoading) {
		post(new Runnable() {
			@Override
			public void run() {
				for (EventListener l : listeners) {
					l.onLoadingChanged(isLoading);
				}
			}
		});
	}

	private void notifyError(final ExoPlaybackException error) {
		post(new Runnable() {
			@Override
			public void run() {
				for (EventListener l : listeners) {
					l.onPlayerError(error);
				}
			}
		});
	}

	private void post(Runnable r) {
		eventHandler.post(r);
	}

	/** Reads the stream until its end, a failure or cancel. */
	private class Loader extends Thread {
		private final ExtractorMediaSource source;
		private volatile boolean cancelled = false;
		private volatile URLConnection connection = null;

		Loader(ExtractorMediaSource source) {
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
			// A load control other than DefaultLoadControl is not consulted here and a fixed 2.5 s
			// applies, whereas the library asks any LoadControl through shouldStartPlayback.
			long readyUs = loadControl instanceof DefaultLoadControl ? ((DefaultLoadControl) loadControl).getBufferForPlaybackUs() : 2500000L;
			MpegAudioClock clock = new MpegAudioClock();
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
						clock.feed(buffer, n);
						if (!ready && clock.mediaUs >= readyUs) {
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
					notifyError(new ExoPlaybackException(e));
					setState(STATE_IDLE);
				}
			}
		}
	}

	/** Adds up the duration of the MPEG audio frames in a byte stream, resynchronising on bytes that are no frame. */
	static final class MpegAudioClock {
		private static final int[][] KBPS = {
				{ 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 }, // MPEG-1 layer I
				{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 }, // MPEG-1 layer II
				{ 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 }, // MPEG-1 layer III
				{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 }, // MPEG-2/2.5 layer I
				{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } }; // MPEG-2/2.5 layers II, III
		private static final int[] RATES = { 44100, 48000, 32000 };

		private final byte[] header = new byte[4];
		private int have = 0;
		private long skip = 0;
		long mediaUs = 0;

		void feed(byte[] b, int len) {
			for (int i = 0; i < len; i++) {
				if (skip > 0) {
					skip--;
					continue;
				}
				header[have++] = b[i];
				while (have > 0 && !plausible()) {
					System.arraycopy(header, 1, header, 0, --have);
				}
				if (have == 4) {
					frame();
					have = 0;
				}
			}
		}

		private boolean plausible() {
			if ((header[0] & 0xFF) != 0xFF)
				return false;
			if (have >= 2 && ((header[1] & 0xE0) != 0xE0 || (header[1] & 0x18) == 0x08 || (header[1] & 0x06) == 0))
				return false;
			return have < 3 || (((header[2] >> 4) & 0xF) != 0 && ((header[2] >> 4) & 0xF) != 15 && ((header[2] >> 2) & 3) != 3);
		}

		/** Counts the frame whose complete header is in header and skips the rest of it. */
		private void frame() {
			int version = (header[1] >> 3) & 3; // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
			int layer = 4 - ((header[1] >> 1) & 3); // 1, 2 or 3
			boolean mpeg1 = version == 3;
			int kbps = KBPS[mpeg1 ? layer - 1 : (layer == 1 ? 3 : 4)][(header[2] >> 4) & 0xF];
			int rate = RATES[(header[2] >> 2) & 3] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
			int padding = (header[2] >> 1) & 1;
			int samples = layer == 1 ? 384 : (layer == 3 && !mpeg1) ? 576 : 1152;
			int length = layer == 1 ? (12000 * kbps / rate + padding) * 4 : samples / 8 * 1000 * kbps / rate + padding;
			mediaUs += samples * 1000000L / rate;
			skip = Math.max(0, length - 4);
		}
	}
}
