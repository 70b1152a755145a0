package com.velvoza.ltsb.video.segmented;

import android.app.Activity;
import android.view.View;

import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.VideoClipInfo;
import com.velvoza.ltsb.video.VideoImageView;
import com.velvoza.ltsb.video.VideoTextureView;
import com.velvoza.xpmobilesdk.communication.Communicator;
import com.velvoza.xpmobilesdk.events.FrameListener;

import org.json.JSONException;

import java.io.UnsupportedEncodingException;

/**
 * One grid cell that can show either kind of stream: JPEG frames go to its image view, segment
 * descriptions to the GridBalancer, which downloads them and plays them on the cell's texture
 * view. The view matching the stream is made visible.
 */
public class StreamSwitcher implements FrameListener {

	private static final String TAG = "StreamSwitcher";

	private VideoImageView imageView = null;
	private VideoTextureView textureView = null;
	private Activity activity = null;
	private GridBalancer balancer = null;
	/** The cell starts with the texture view shown. */
	private volatile boolean segmented = true;
	private VideoClipInfo lastClip = null;

	public void setImageView(VideoImageView imageView) {
		this.imageView = imageView;
	}

	public void setTextureView(VideoTextureView textureView) {
		this.textureView = textureView;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	void setBalancer(GridBalancer balancer) {
		this.balancer = balancer;
	}

	/**
	 * The view showing the stream: the texture view for segments, the image view for JPEG frames.
	 */
	public View getTextureView() {
		return segmented || imageView == null ? textureView : imageView;
	}

	VideoTextureView getSegmentView() {
		return textureView;
	}

	@Override
	public void onFrame(Communicator frame) {
		if (frame == null) {
			return;
		}
		boolean isSegmented = "Segmented".equals(frame.getStreamType());
		if (isSegmented != segmented) {
			switchTo(isSegmented);
		}
		if (!isSegmented) {
			if (imageView != null) {
				imageView.onFrame(frame);
			}
			return;
		}
		if (textureView != null) {
			// Status icons and messages of the cell.
			textureView.onFrame(frame);
		}
		if (frame.getLength() <= 0 || frame.getData() == null) {
			return;
		}
		try {
			VideoClipInfo clip = new VideoClipInfo(new String(frame.getData(), 0, frame.getLength(), "UTF-8"));
			synchronized (this) {
				if (clip.equals(lastClip)) {
					return;
				}
				lastClip = clip;
			}
			if (balancer != null) {
				balancer.enqueue(this, clip);
			}
		} catch (UnsupportedEncodingException e) {
			LogHelper.logError(TAG, "UTF-8 not supported", e);
		} catch (JSONException e) {
			LogHelper.logError(TAG, "Could not parse the segment description", e);
		}
	}

	private void switchTo(final boolean toSegmented) {
		segmented = toSegmented;
		Runnable show = new Runnable() {
			@Override
			public void run() {
				if (textureView != null) {
					textureView.setVisibility(toSegmented ? View.VISIBLE : View.GONE);
				}
				if (imageView != null) {
					imageView.setVisibility(toSegmented ? View.GONE : View.VISIBLE);
				}
			}
		};
		if (activity != null) {
			activity.runOnUiThread(show);
		} else if (textureView != null) {
			textureView.post(show);
		}
	}
}
