package com.velvoza.ltsb.video.player;

import android.graphics.Bitmap;
import android.os.Handler;

import com.velvoza.ltsb.CachedVideoClip;
import com.velvoza.ltsb.VideoClipInfo;

import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Plays extracted clips (CachedVideoClip: frames of one segment, oldest at the bottom of the
 * stack) backwards: the frames are popped newest first and sent to the handler as
 * MSG_SHOW_FRAME (obj = Bitmap) at the pace of the speed. The frames of a clip are spread evenly
 * over its duration, frame k of n at firstFrameTimestampUtc + k * duration / n. It runs on its
 * own thread, started by the constructor, and plays as soon as a clip arrives unless paused.
 */
public class ReversePlayerTask extends PlayerTask {

	/** The last frame of a clip was shown; obj = the clip, whose remaining frames may be freed. */
	public static final int MSG_SEGMENT_PLAYBACK_FINISHED = 3;
	/** A clip was dropped (startFrom, release); obj = the clip. */
	public static final int MSG_SEGMENT_SKIPPED = 4;
	/** The queue ran empty; obj = the last clip played. */
	public static final int MSG_AWAIT_NEW_SEGMENT = 5;
	/** Time of the frame shown, obj = Long (ms UTC). */
	public static final int MSG_TIME_UPDATE = 8;
	/** Shows a frame, obj = Bitmap. */
	public static final int MSG_SHOW_FRAME = 9;
	/** Still no clip long after the queue ran empty; obj = the last clip played. */
	public static final int MSG_NEW_SEGMENT_NEEDED = 10;
	/** The first frame after creation or startFrom was shown. */
	public static final int MSG_FIRST_FRAME_SHOWN = 11;

	private static final long NEW_SEGMENT_NEEDED_MS = 3000;
	private static final long DEFAULT_FRAME_MS = 100;

	private final Queue<CachedVideoClip> queue = new ConcurrentLinkedQueue<>();

	private volatile boolean released = false;
	private volatile CachedVideoClip currentClip = null;
	/** Frames shown after this time (ms UTC) are skipped; 0 = none. */
	private long startTime = 0;
	private boolean firstFramePending = true;
	private boolean abortClip = false;
	private CachedVideoClip restartClip = null;

	public ReversePlayerTask(Handler handler) {
		super(handler, false);
		new Thread(this, "ReversePlayerTask").start();
	}

	public void addClip(CachedVideoClip clip) {
		if (clip == null) {
			return;
		}
		synchronized (lock) {
			queue.add(clip);
			lock.notifyAll();
		}
	}

	public void play() {
		synchronized (lock) {
			paused = false;
			steps = 0;
			lock.notifyAll();
		}
	}

	/** Shows the previous frame and holds it. */
	public void stepBackward() {
		synchronized (lock) {
			paused = true;
			steps++;
			lock.notifyAll();
		}
	}

	/** Ends the player thread; the clip playing and the queued ones are reported as skipped. */
	public void release() {
		synchronized (lock) {
			released = true;
			lock.notifyAll();
		}
	}

	/** Frames later than this time (ms UTC) are skipped, so playback goes back from there. */
	public void setStartTime(long time) {
		synchronized (lock) {
			startTime = time;
		}
	}

	/**
	 * Plays the given clip now, going back from the given time and dropping the clip playing.
	 * With paused the frame at that time is shown and held.
	 */
	public void startFrom(CachedVideoClip clip, long time, boolean paused) {
		if (clip == null) {
			return;
		}
		synchronized (lock) {
			if (restartClip != null && restartClip != clip && !queue.contains(restartClip)) {
				send(MSG_SEGMENT_SKIPPED, restartClip);
			}
			restartClip = clip;
			startTime = time;
			abortClip = true;
			firstFramePending = true;
			this.paused = paused;
			steps = 0;
			lock.notifyAll();
		}
	}

	public boolean isStopped() {
		return released || state == PlayerState.STOPPED;
	}

	public VideoClipInfo getCurrentSegment() {
		return currentClip;
	}

	public CachedVideoClip getCurrentClip() {
		return currentClip;
	}

	public Queue<CachedVideoClip> getQueue() {
		return queue;
	}

	@Override
	public void run() {
		try {
			while (!released) {
				CachedVideoClip clip;
				synchronized (lock) {
					if (restartClip != null) {
						clip = restartClip;
						restartClip = null;
						abortClip = false;
						queue.remove(clip);
					} else {
						abortClip = false;
						clip = awaitClip();
						if (clip == null) {
							continue;
						}
					}
				}
				playClip(clip);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			state = PlayerState.STOPPED;
			CachedVideoClip clip;
			synchronized (lock) {
				clip = restartClip;
				restartClip = null;
			}
			if (clip != null && !queue.contains(clip)) {
				send(MSG_SEGMENT_SKIPPED, clip);
			}
			while ((clip = queue.poll()) != null) {
				send(MSG_SEGMENT_SKIPPED, clip);
			}
		}
	}

	/**
	 * Takes the next clip, waiting while there is none. Must hold the lock. Returns null when woken
	 * for another reason (release, restart).
	 */
	private CachedVideoClip awaitClip() throws InterruptedException {
		long waitStart = now();
		boolean awaitSent = false;
		boolean neededSent = false;
		while (!released && restartClip == null) {
			CachedVideoClip next = queue.poll();
			if (next != null) {
				return next;
			}
			state = PlayerState.WAITING_FOR_SEGMENT;
			if (!awaitSent) {
				awaitSent = true;
				send(MSG_AWAIT_NEW_SEGMENT, currentClip);
			}
			if (!neededSent && !paused && now() - waitStart >= NEW_SEGMENT_NEEDED_MS) {
				neededSent = true;
				send(MSG_NEW_SEGMENT_NEEDED, currentClip);
			}
			lock.wait(1000);
		}
		return null;
	}

	private void playClip(CachedVideoClip clip) throws InterruptedException {
		currentClip = clip;
		Stack<Bitmap> frames = clip.getFrames();
		int count = clip.getCachedFrameCount();
		long durationMs = (long) (clip.getDuration() * 1000);
		long frameMs = count > 0 && durationMs > 0 ? durationMs / count : DEFAULT_FRAME_MS;

		while (true) {
			Bitmap frame;
			int index;
			synchronized (lock) {
				// The first frame is shown even when paused, then the player holds.
				while (!firstFramePending && paused && steps == 0 && !released && !abortClip) {
					state = PlayerState.PAUSED;
					lock.wait();
				}
				if (released || abortClip) {
					send(MSG_SEGMENT_SKIPPED, clip);
					return;
				}
				if (frames == null || frames.isEmpty()) {
					break;
				}
				index = frames.size() - 1;
				frame = frames.pop();
				long frameTime = clip.getFirstFrameTimestampUtc() + index * frameMs;
				if (startTime != 0 && frameTime > startTime) {
					// Newer than the position playback goes back from.
					continue;
				}
				startTime = 0;
				state = paused ? PlayerState.PAUSED : PlayerState.PLAYING;
				if (steps > 0) {
					steps--;
				}
				currentTime = frameTime;
			}
			send(MSG_SHOW_FRAME, frame);
			send(MSG_TIME_UPDATE, Long.valueOf(currentTime));
			synchronized (lock) {
				if (firstFramePending && !abortClip) {
					firstFramePending = false;
					send(MSG_FIRST_FRAME_SHOWN, clip);
				}
				if (!paused) {
					long due = now() + (long) (frameMs / speed);
					long now;
					while ((now = now()) < due && !paused && !released && !abortClip) {
						lock.wait(due - now);
					}
				}
			}
		}
		send(MSG_SEGMENT_PLAYBACK_FINISHED, clip);
	}
}
