package com.velvoza.ltsb.video.segmented;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.velvoza.ltsb.CachedVideoClip;
import com.velvoza.ltsb.VideoClipInfo;

import java.io.IOException;
import java.util.Stack;

/**
 * Decodes frames of a downloaded segment file (the path in the clip's getName()) into bitmaps and
 * hands them to the callback as a {@link CachedVideoClip}. The frames are taken at evenly spaced
 * times, frame k of n at k * duration / n, and pushed oldest first, so popping the stack walks
 * the clip backwards. The extraction mode decides how many frames are taken.
 */
public class SegmentExtractor {

	public enum ExtractionMode {
		/** Normal reverse playback: about 8 frames per second. */
		NORMAL_REDUCING,
		/** Frame stepping: every frame of the segment (at most 50). */
		FRAME_BY_FRAME_REDUCING,
		/** Fast reverse playback: about 4 frames per second. */
		FAST_PLAYBACK_REDUCING,
		/** A thumbnail: the first frame only. */
		ONLY_FIRST_FRAME_REDUCING
	}

	/** Receives the extracted clip, on the extracting thread. */
	public interface FrameCallback {
		void onClipReady(CachedVideoClip clip);
	}

	private static final int NORMAL_FPS = 8;
	private static final int FAST_FPS = 4;
	private static final int MAX_FRAMES = 50;

	private final VideoClipInfo segment;
	private final int width;
	private final int height;
	private final ExtractionMode mode;
	private final FrameCallback callback;

	/**
	 * @param width
	 *            width of the bitmaps (0 = as decoded)
	 * @param height
	 *            height of the bitmaps (0 = as decoded)
	 */
	public SegmentExtractor(VideoClipInfo segment, int width, int height, ExtractionMode mode, FrameCallback callback) {
		this.segment = segment;
		this.width = width;
		this.height = height;
		this.mode = mode != null ? mode : ExtractionMode.NORMAL_REDUCING;
		this.callback = callback;
	}

	/**
	 * Decodes the frames and calls the callback. Throws when the file gives no frame; an interrupt
	 * ends the extraction without a callback.
	 */
	public void extract() throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Stack<Bitmap> frames = new Stack<>();
		try {
			retriever.setDataSource(segment.getName());
			long durationUs = (long) (segment.getDuration() * 1000000);
			String metaDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			if (durationUs <= 0 && metaDuration != null) {
				durationUs = Long.parseLong(metaDuration) * 1000;
			}
			int count = frameCount(durationUs);
			int option = mode == ExtractionMode.FRAME_BY_FRAME_REDUCING ? MediaMetadataRetriever.OPTION_CLOSEST
					: MediaMetadataRetriever.OPTION_CLOSEST_SYNC;
			for (int k = 0; k < count; k++) {
				if (Thread.currentThread().isInterrupted()) {
					recycle(frames);
					return;
				}
				long timeUs = count > 0 ? k * durationUs / count : 0;
				Bitmap frame = retriever.getFrameAtTime(timeUs, option);
				if (frame == null) {
					continue;
				}
				if (width > 0 && height > 0 && (frame.getWidth() != width || frame.getHeight() != height)) {
					Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true);
					if (scaled != frame) {
						frame.recycle();
					}
					frame = scaled;
				}
				frames.push(frame);
			}
		} finally {
			retriever.release();
		}
		if (frames.isEmpty()) {
			throw new IOException("No frame decoded from " + segment.getName());
		}
		if (callback != null) {
			callback.onClipReady(new CachedVideoClip(segment, frames));
		}
	}

	private int frameCount(long durationUs) {
		double seconds = durationUs / 1000000.0;
		int all = segment.getFrameCount() > 0 ? segment.getFrameCount()
				: Math.max(1, (int) Math.ceil(seconds * 25));
		switch (mode) {
		case ONLY_FIRST_FRAME_REDUCING:
			return 1;
		case FRAME_BY_FRAME_REDUCING:
			return Math.min(all, MAX_FRAMES);
		case FAST_PLAYBACK_REDUCING:
			return Math.max(1, Math.min(all, (int) Math.ceil(seconds * FAST_FPS)));
		case NORMAL_REDUCING:
		default:
			return Math.max(1, Math.min(all, Math.min(MAX_FRAMES, (int) Math.ceil(seconds * NORMAL_FPS))));
		}
	}

	private static void recycle(Stack<Bitmap> frames) {
		while (!frames.isEmpty()) {
			frames.pop().recycle();
		}
	}
}
