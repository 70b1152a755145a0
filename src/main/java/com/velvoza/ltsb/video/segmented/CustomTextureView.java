package com.velvoza.ltsb.video.segmented;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

import com.velvoza.ltsb.ux.AbstractVideoActivity;
import com.velvoza.ltsb.video.CustomImageView;
import com.velvoza.ltsb.video.TextureViewZoomHelper;

/**
 * TextureView showing decoded segments, with pinch and zoom through a {@link TextureViewZoomHelper}.
 * The zoom is always digital: the helper transforms the texture, the stream is not re-requested.
 * The helper (and with it the touch handling) is created on first use from the UI thread, so a
 * texture view that is only a render target (grid cell, picture in picture) keeps its clicks.
 */
public class CustomTextureView extends TextureView {

	protected TextureViewZoomHelper zoomHelper = null;
	private AbstractVideoActivity videoActivity = null;

	public CustomTextureView(Context context) {
		super(context);
	}

	public CustomTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Creates the zoom helper on the UI thread; from other threads it returns the helper only if
	 * it already exists (the helper's gesture handler needs the UI looper).
	 */
	protected TextureViewZoomHelper ensureZoomHelper() {
		if (zoomHelper == null && Looper.myLooper() == Looper.getMainLooper()) {
			TextureViewZoomHelper helper = new TextureViewZoomHelper(this);
			helper.initialize(getContext());
			helper.enableDigitalZoom();
			if (videoActivity == null && getContext() instanceof AbstractVideoActivity) {
				videoActivity = (AbstractVideoActivity) getContext();
			}
			helper.setActivity(videoActivity);
			zoomHelper = helper;
		}
		return zoomHelper;
	}

	public TextureViewZoomHelper getZoomHelper() {
		return ensureZoomHelper();
	}

	public void setVideoActivity(AbstractVideoActivity activity) {
		this.videoActivity = activity;
		TextureViewZoomHelper helper = ensureZoomHelper();
		if (helper != null) {
			helper.setActivity(activity);
		}
	}

	/**
	 * Sets the size of the decoded camera picture, in which the zoom works.
	 */
	public void setZoomAndOffset(int cameraWidth, int cameraHeight) {
		TextureViewZoomHelper helper = ensureZoomHelper();
		if (helper != null) {
			helper.setImageWidth(cameraWidth);
			helper.setImageHeight(cameraHeight);
		}
	}

	/**
	 * Fits the camera picture (set by setZoomAndOffset) into the display size, which also resets
	 * any zoom.
	 */
	public void setViewport(int cameraWidth, int cameraHeight, int displayWidth, int displayHeight) {
		TextureViewZoomHelper helper = ensureZoomHelper();
		if (helper != null && helper.getImageWidth() > 0 && helper.getImageHeight() > 0
				&& displayWidth > 0 && displayHeight > 0) {
			helper.setSize(cameraWidth, cameraHeight, displayWidth, displayHeight);
		}
	}

	/**
	 * The transform that maps the texture to camera pixels; the zoom is applied on top of it.
	 */
	public void setInitialMatrix(Matrix matrix) {
		TextureViewZoomHelper helper = ensureZoomHelper();
		if (helper != null) {
			helper.setBaseTransform(matrix);
			helper.applyMatrix(helper.getImageMatrix2());
		}
	}

	/**
	 * Takes over the zoom of the image view and shows this view in its place.
	 */
	public void showInsteadOf(CustomImageView imageView) {
		TextureViewZoomHelper helper = ensureZoomHelper();
		if (imageView != null) {
			if (helper != null && imageView.getZoomHelper() != null && imageView.getZoomHelper().isInitialized()) {
				helper.syncFrom(imageView.getZoomHelper());
			}
			imageView.setVisibility(View.GONE);
		}
		setVisibility(View.VISIBLE);
	}
}
