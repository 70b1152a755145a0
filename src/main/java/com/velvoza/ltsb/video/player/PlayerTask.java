package com.velvoza.ltsb.video.player;

import android.os.Handler;

/**
 * What {@link ForwardPlayerTask} and {@link ReversePlayerTask} share: the lock their thread waits
 * on, pause, speed, state, the time of the frame shown and the messages to the handler.
 */
abstract class PlayerTask implements Runnable {

	protected final Handler handler;
	protected final Object lock = new Object();

	protected volatile PlayerState state = PlayerState.UNINITIALIZED;
	protected volatile boolean paused;
	protected volatile double speed = 1.0;
	protected volatile long currentTime = 0;
	/** Frames still to show while paused (step). */
	protected int steps = 0;

	PlayerTask(Handler handler, boolean paused) {
		this.handler = handler;
		this.paused = paused;
	}

	public void pause() {
		synchronized (lock) {
			paused = true;
			if (state == PlayerState.PLAYING) {
				state = PlayerState.PAUSED;
			}
			lock.notifyAll();
		}
	}

	/** Playback speed factor; the sign is ignored, 0 keeps the current speed. */
	public void setSpeed(double speed) {
		synchronized (lock) {
			if (speed != 0) {
				this.speed = Math.abs(speed);
			}
			lock.notifyAll();
		}
	}

	public PlayerState getState() {
		return state;
	}

	/** Time of the frame shown last, ms UTC. */
	public long getCurrentTime() {
		return currentTime;
	}

	/** Monotonic time in ms. */
	protected static long now() {
		return System.nanoTime() / 1000000;
	}

	protected void send(int what, Object obj) {
		if (handler != null) {
			handler.obtainMessage(what, obj).sendToTarget();
		}
	}
}
