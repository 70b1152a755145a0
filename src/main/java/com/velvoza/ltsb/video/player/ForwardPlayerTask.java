package com.velvoza.ltsb.video.player;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.view.Surface;

import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.VideoClipInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Queue;

/**
 * Plays downloaded segment files (VideoClipInfo, file path in getName()) one after the other onto
 * a Surface, decoding with MediaExtractor and MediaCodec and pacing frames by their presentation
 * times (divided by the speed). It runs on its own thread, started by the constructor; nothing is
 * shown before {@link #play()} (or {@link #startFrom}/{@link #stepForward()}).
 *
 * The queue given to the constructor is used directly: segments added to it (or through
 * {@link #addSegment}) are played in order. Progress goes to the handler as messages whose obj is
 * the clip concerned (see the MSG_ constants).
 */
public class ForwardPlayerTask extends PlayerTask {

	private static final String TAG = "ForwardPlayerTask";

	/** Stopped by stop(); obj = the clip being played, if any. */
	public static final int MSG_PLAYBACK_STOPPED = 1;
	/** A clip could not be played and the player ended; obj = the clip. */
	public static final int MSG_PLAYBACK_STOPPED_ON_ERROR = 2;
	/** A clip was played to its end; obj = the clip. */
	public static final int MSG_SEGMENT_PLAYBACK_FINISHED = 3;
	/** A clip was dropped without being played to its end; obj = the clip. */
	public static final int MSG_SEGMENT_SKIPPED = 4;
	/** The queue has been empty for a while; obj = the last clip played. */
	public static final int MSG_AWAIT_NEW_SEGMENT = 5;
	/** A segment arrived after MSG_AWAIT_NEW_SEGMENT. */
	public static final int MSG_NEW_SEGMENT_ARRIVED = 6;
	/** A clip starts playing; obj = the clip. */
	public static final int MSG_SEGMENT_STARTED = 7;
	/** Current playback time (obj = Long, ms UTC); sent after startTicker(). */
	public static final int MSG_TIME_UPDATE = 8;
	/** Still no segment long after the queue ran empty; obj = the last clip played. */
	public static final int MSG_NEW_SEGMENT_NEEDED = 10;
	/** The next clip has another size than the previous one; obj = the clip. */
	public static final int MSG_CAMERA_RESOLUTION_CHANGED = 12;

	private static final long DEQUEUE_TIMEOUT_US = 10000;
	private static final long TICK_MS = 250;
	private static final long AWAIT_NOTICE_MS = 1000;
	private static final long NEW_SEGMENT_NEEDED_MS = 3000;
	/** Empty output polls after the end of input before a decoder is given up as drained. */
	private static final int MAX_DRAIN_POLLS = 200;
	/** Live playback keeps at most this many segments queued and skips older ones. */
	private static final int MAX_LIVE_BACKLOG = 2;

	private final Queue<VideoClipInfo> queue;
	private final Surface surface;
	private final Thread thread;

	private volatile boolean stopRequested = false;
	private volatile boolean finished = false;
	private volatile boolean keepQueue = false;
	private volatile boolean ticker = false;
	private volatile VideoClipInfo currentClip = null;
	/** Set when the pacing must restart from the next frame (resume, speed change). */
	private boolean reanchor = true;

	private VideoClipInfo restartClip = null;
	private long restartTime = 0;
	private boolean abortClip = false;

	private int lastWidth = 0;
	private int lastHeight = 0;
	private long lastTick = 0;

	public ForwardPlayerTask(Queue<VideoClipInfo> queue, Surface surface, Handler handler) {
		super(handler, true);
		this.queue = queue;
		this.surface = surface;
		this.thread = new Thread(this, "ForwardPlayerTask");
		this.thread.start();
	}

	/**
	 * True: every queued segment is played (recorded video). False (default): only the newest
	 * segments are kept and older ones are skipped to stay close to live.
	 */
	public void setKeepQueue(boolean keepQueue) {
		this.keepQueue = keepQueue;
	}

	/** Sends MSG_TIME_UPDATE while frames are shown. */
	public void startTicker() {
		ticker = true;
	}

	public void play() {
		synchronized (lock) {
			paused = false;
			steps = 0;
			reanchor = true;
			if (state != PlayerState.WAITING_FOR_SEGMENT && !finished) {
				state = PlayerState.PLAYING;
			}
			lock.notifyAll();
		}
	}

	/** Shows the next frame and holds it. */
	public void stepForward() {
		synchronized (lock) {
			paused = true;
			steps++;
			lock.notifyAll();
		}
	}

	public void stop() {
		synchronized (lock) {
			stopRequested = true;
			lock.notifyAll();
		}
	}

	/** Waits (at most 3 s) for the player thread to end. */
	public void awaitFinished() {
		if (Thread.currentThread() == thread) {
			return;
		}
		try {
			thread.join(3000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isStopped() {
		return stopRequested || finished;
	}

	public Queue<VideoClipInfo> getQueue() {
		return queue;
	}

	public void addSegment(VideoClipInfo segment) {
		synchronized (lock) {
			queue.add(segment);
			lock.notifyAll();
		}
	}

	public VideoClipInfo getCurrentClip() {
		return currentClip;
	}

	public VideoClipInfo getCurrentSegment() {
		return currentClip;
	}

	@Override
	public void setSpeed(double speed) {
		synchronized (lock) {
			reanchor = true;
			super.setSpeed(speed);
		}
	}

	/**
	 * Plays the given clip next, from the given time (ms UTC), dropping the clip now playing. With
	 * paused the frame at that time is shown and held.
	 */
	public void startFrom(VideoClipInfo clip, long time, boolean paused) {
		if (clip == null) {
			return;
		}
		synchronized (lock) {
			restartClip = clip;
			restartTime = time;
			abortClip = true;
			this.paused = paused;
			steps = 0;
			reanchor = true;
			lock.notifyAll();
		}
	}

	@Override
	public void run() {
		boolean failed = false;
		try {
			while (!stopRequested && !failed) {
				VideoClipInfo clip;
				long startTime = 0;
				synchronized (lock) {
					if (restartClip != null) {
						clip = restartClip;
						startTime = restartTime;
						restartClip = null;
						abortClip = false;
						queue.remove(clip);
					} else {
						abortClip = false;
						clip = awaitSegment();
						if (clip == null) {
							continue;
						}
					}
				}
				failed = !playClip(clip, startTime);
			}
		} finally {
			finished = true;
			state = PlayerState.STOPPED;
			if (!failed && stopRequested) {
				send(MSG_PLAYBACK_STOPPED, currentClip);
			}
			surface.release();
		}
	}

	/**
	 * Takes the next segment, waiting while the queue is empty. Must hold the lock. Returns null
	 * when woken for another reason (stop, restart).
	 */
	private VideoClipInfo awaitSegment() {
		long waitStart = now();
		boolean awaitSent = false;
		boolean neededSent = false;
		while (!stopRequested && restartClip == null) {
			if (!keepQueue) {
				while (queue.size() > MAX_LIVE_BACKLOG) {
					VideoClipInfo old = queue.poll();
					if (old != null) {
						send(MSG_SEGMENT_SKIPPED, old);
					}
				}
			}
			VideoClipInfo next = queue.poll();
			if (next != null) {
				if (awaitSent) {
					send(MSG_NEW_SEGMENT_ARRIVED, next);
				}
				return next;
			}
			state = PlayerState.WAITING_FOR_SEGMENT;
			long waited = now() - waitStart;
			if (!awaitSent && waited >= AWAIT_NOTICE_MS) {
				awaitSent = true;
				send(MSG_AWAIT_NEW_SEGMENT, currentClip);
			}
			if (!neededSent && waited >= NEW_SEGMENT_NEEDED_MS) {
				neededSent = true;
				send(MSG_NEW_SEGMENT_NEEDED, currentClip);
			}
			try {
				lock.wait(awaitSent ? 500 : AWAIT_NOTICE_MS);
			} catch (InterruptedException e) {
				stopRequested = true;
			}
		}
		return null;
	}

	/**
	 * Decodes one clip onto the surface. Returns false when it could not be played (the player
	 * then ends).
	 */
	private boolean playClip(VideoClipInfo clip, long startTime) {
		currentClip = clip;
		currentTime = Math.max(clip.getFirstFrameTimestampUtc(), startTime);
		if (lastWidth != 0 && lastHeight != 0 && clip.getWidth() != 0 && clip.getHeight() != 0
				&& (clip.getWidth() != lastWidth || clip.getHeight() != lastHeight)) {
			send(MSG_CAMERA_RESOLUTION_CHANGED, clip);
		}
		if (clip.getWidth() != 0 && clip.getHeight() != 0) {
			lastWidth = clip.getWidth();
			lastHeight = clip.getHeight();
		}
		send(MSG_SEGMENT_STARTED, clip);
		synchronized (lock) {
			state = paused ? PlayerState.PAUSED : PlayerState.PLAYING;
			reanchor = true;
		}

		MediaExtractor extractor = null;
		MediaCodec codec = null;
		boolean completed = false;
		try {
			if (clip.getName() == null) {
				throw new IOException("Segment has no file");
			}
			extractor = new MediaExtractor();
			extractor.setDataSource(clip.getName());
			MediaFormat format = null;
			String mime = null;
			for (int i = 0; i < extractor.getTrackCount(); i++) {
				MediaFormat f = extractor.getTrackFormat(i);
				String m = f.getString(MediaFormat.KEY_MIME);
				if (m != null && m.startsWith("video/")) {
					extractor.selectTrack(i);
					format = f;
					mime = m;
					break;
				}
			}
			if (format == null) {
				throw new IOException("No video track in " + clip.getName());
			}
			long originUs = Math.max(extractor.getSampleTime(), 0);
			long startUs = originUs;
			if (startTime > clip.getFirstFrameTimestampUtc()) {
				startUs = originUs + (startTime - clip.getFirstFrameTimestampUtc()) * 1000;
				extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			}

			codec = MediaCodec.createDecoderByType(mime);
			codec.configure(format, surface, null, 0);
			codec.start();
			completed = decode(clip, extractor, codec, originUs, startUs);
		} catch (Exception e) {
			LogHelper.logError(TAG, "Could not play segment " + clip.getName(), e);
			send(MSG_PLAYBACK_STOPPED_ON_ERROR, clip);
			return false;
		} finally {
			if (codec != null) {
				try {
					codec.stop();
				} catch (Exception e) {
				}
				codec.release();
			}
			if (extractor != null) {
				extractor.release();
			}
		}

		if (completed) {
			send(MSG_SEGMENT_PLAYBACK_FINISHED, clip);
		} else if (!stopRequested) {
			boolean replaying;
			synchronized (lock) {
				replaying = clip.equals(restartClip);
			}
			if (!replaying) {
				send(MSG_SEGMENT_SKIPPED, clip);
			}
		}
		return true;
	}

	/**
	 * Feeds the extractor's samples to the decoder and renders the output frames in time.
	 * Returns true when the clip was played to its end, false when stopped or aborted.
	 */
	private boolean decode(VideoClipInfo clip, MediaExtractor extractor, MediaCodec codec, long originUs,
			long startUs) throws InterruptedException {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		boolean inputDone = false;
		boolean firstShown = false;
		int drainPolls = 0;
		long anchorWall = 0;
		long anchorPts = 0;

		while (true) {
			synchronized (lock) {
				// Paused: the first frame is still shown, then the player holds until play/step.
				while (firstShown && paused && steps == 0 && !stopRequested && !abortClip) {
					state = PlayerState.PAUSED;
					lock.wait();
					reanchor = true;
				}
				if (stopRequested || abortClip) {
					return false;
				}
				if (!paused) {
					state = PlayerState.PLAYING;
				}
			}

			if (!inputDone) {
				int inIndex = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
				if (inIndex >= 0) {
					ByteBuffer buffer = codec.getInputBuffer(inIndex);
					int size = buffer == null ? -1 : extractor.readSampleData(buffer, 0);
					if (size < 0) {
						codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						inputDone = true;
					} else {
						codec.queueInputBuffer(inIndex, 0, size, extractor.getSampleTime(), 0);
						extractor.advance();
					}
				}
			}

			int outIndex = codec.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US);
			if (outIndex < 0) {
				if (inputDone && ++drainPolls > MAX_DRAIN_POLLS) {
					return true;
				}
				continue;
			}
			drainPolls = 0;
			boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
			boolean render = info.size > 0 && info.presentationTimeUs >= startUs;
			if (render) {
				synchronized (lock) {
					if (reanchor || !firstShown) {
						reanchor = false;
						anchorWall = now();
						anchorPts = info.presentationTimeUs;
					} else {
						long due = anchorWall + (long) ((info.presentationTimeUs - anchorPts) / 1000 / speed);
						long now;
						while ((now = now()) < due && !stopRequested && !abortClip && !reanchor
								&& !(paused && steps == 0)) {
							lock.wait(due - now);
						}
						if (reanchor || (paused && steps == 0)) {
							anchorWall = now();
							anchorPts = info.presentationTimeUs;
							reanchor = false;
						}
					}
					if (steps > 0) {
						steps--;
					}
				}
				if (stopRequested || abortClip) {
					codec.releaseOutputBuffer(outIndex, false);
					return false;
				}
				codec.releaseOutputBuffer(outIndex, true);
				firstShown = true;
				currentTime = clip.getFirstFrameTimestampUtc() + (info.presentationTimeUs - originUs) / 1000;
				tick(paused);
			} else {
				codec.releaseOutputBuffer(outIndex, false);
			}
			if (end) {
				return true;
			}
		}
	}

	private void tick(boolean force) {
		if (!ticker) {
			return;
		}
		long now = now();
		if (force || now - lastTick >= TICK_MS) {
			lastTick = now;
			send(MSG_TIME_UPDATE, Long.valueOf(currentTime));
		}
	}
}
