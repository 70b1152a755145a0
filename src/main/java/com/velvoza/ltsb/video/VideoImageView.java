package com.velvoza.ltsb.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.VideoStatusBinder;
import com.velvoza.xpmobilesdk.communication.Communicator;
import com.velvoza.xpmobilesdk.events.FrameListener;

/**
 * Live picture of one camera (grid cell, picture in picture, carousel, investigation ends). It is
 * the render target of a LiveStream: each JPEG frame is decoded and shown on the UI thread, and
 * the frame status drives the overlay views given to setViews/init/setup (motion and recording
 * icons, progress bar, message) the way {@link VideoStatusBinder} does.
 */
public class VideoImageView extends CustomImageView implements FrameListener {

	private static final String TAG = "VideoImageView";

	/** Bits of Communicator.StatusInfo.getState(). */
	public static final int CONNECTION_LOST = 0x1;
	public static final int LEFT_ICON = 0x2;
	public static final int RIGHT_ICON = 0x4;

	private Activity activity = null;
	private ProgressBar progressBar = null;
	private VideoStatusBinder statusBinder = null;

	private SizeListener pipCallback = null;
	private SizeListener streamListener = null;

	/** Null until the first message tells the kind of stream. */
	private Boolean segmented = null;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private volatile Bitmap image = null;

	public VideoImageView(Context context) {
		super(context);
	}

	public VideoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Attaches the overlay views; any of them may be null.
	 */
	public void setViews(Activity activity, ImageView motionView, ImageView recordingView, ProgressBar progressBar,
			TextView messageView) {
		this.activity = activity;
		this.progressBar = progressBar;
		this.statusBinder = activity != null
				? new VideoStatusBinder(messageView, motionView, recordingView, progressBar, activity) : null;
	}

	/** Same as {@link #setViews}. */
	public void init(Activity activity, ImageView motionView, ImageView recordingView, ProgressBar progressBar,
			TextView messageView) {
		setViews(activity, motionView, recordingView, progressBar, messageView);
	}

	/** Same as {@link #setViews}. */
	public void setup(Activity activity, ImageView motionView, ImageView recordingView, ProgressBar progressBar,
			TextView messageView) {
		setViews(activity, motionView, recordingView, progressBar, messageView);
	}

	/**
	 * Receives the size of the video whenever it changes.
	 */
	public void setPipCallback(SizeListener callback) {
		this.pipCallback = callback;
	}

	/**
	 * Receives onVideoStreamChanged when the stream switches between JPEG frames and segments (if
	 * the listener is a {@link VideoStreamChangedListener}).
	 */
	public void setVideoStreamChangedListener(SizeListener listener) {
		this.streamListener = listener;
	}

	@Override
	public void onFrame(Communicator frame) {
		if (frame == null) {
			return;
		}
		boolean isSegmented = "Segmented".equals(frame.getStreamType());
		notifyStreamType(isSegmented);
		if (isSegmented) {
			// Segments are played by a texture view; only the status is shown here.
			applyStatus(frame);
			return;
		}
		showStream(frame);
	}

	/**
	 * Decodes the JPEG of the frame and shows it, then applies the frame status.
	 */
	public void showStream(Communicator frame) {
		if (frame == null) {
			return;
		}
		if (frame.getLength() > 0 && frame.getData() != null) {
			final Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeByteArray(frame.getData(), 0, frame.getLength());
			} catch (OutOfMemoryError e) {
				LogHelper.logError(TAG, "Out of memory decoding a frame");
				return;
			}
			if (bitmap != null) {
				image = bitmap;
				final boolean sizeChanged = bitmap.getWidth() != frameWidth || bitmap.getHeight() != frameHeight;
				frameWidth = bitmap.getWidth();
				frameHeight = bitmap.getHeight();
				runOnUi(new Runnable() {
					@Override
					public void run() {
						if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
							progressBar.setVisibility(View.GONE);
						}
						setImageBitmap(bitmap);
						if (sizeChanged && pipCallback != null) {
							pipCallback.onSizeChanged(bitmap.getWidth(), bitmap.getHeight());
						}
					}
				});
			}
		}
		applyStatus(frame);
	}

	private void applyStatus(Communicator frame) {
		if (frame.state != null && statusBinder != null && statusBinder.hasStateChanged(frame.state)) {
			statusBinder.applyState(frame.state);
		}
	}

	private void notifyStreamType(boolean isSegmented) {
		Boolean previous = segmented;
		segmented = isSegmented;
		if (previous != null && previous != isSegmented && streamListener instanceof VideoStreamChangedListener) {
			((VideoStreamChangedListener) streamListener).onVideoStreamChanged(isSegmented);
		} else if (previous == null && isSegmented && streamListener instanceof VideoStreamChangedListener) {
			// The stream arrived segmented at an image view: hand it over to the texture view.
			((VideoStreamChangedListener) streamListener).onVideoStreamChanged(true);
		}
	}

	/**
	 * Hands a copy of the current picture to the application, which the next full screen view
	 * shows until its own stream starts. Returns the copy (null without a picture).
	 */
	public Bitmap getImage() {
		Bitmap current = image;
		if (current == null || current.isRecycled()) {
			return null;
		}
		Bitmap copy = current.copy(current.getConfig() != null ? current.getConfig() : Bitmap.Config.ARGB_8888,
				false);
		if (getContext().getApplicationContext() instanceof MainApplication) {
			((MainApplication) getContext().getApplicationContext()).setCurrentBitmap(copy);
		}
		return copy;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		if (bm != null) {
			image = bm;
		}
	}

	private void runOnUi(Runnable runnable) {
		if (activity != null) {
			activity.runOnUiThread(runnable);
		} else {
			post(runnable);
		}
	}
}
