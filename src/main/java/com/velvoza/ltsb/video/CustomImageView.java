package com.velvoza.ltsb.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.velvoza.ltsb.ux.AbstractVideoActivity;
import com.velvoza.ltsb.video.segmented.CustomTextureView;
import com.velvoza.xpmobilesdk.communication.Communicator;

/**
 * ImageView showing video frames, with pinch and zoom through an {@link ImageViewZoomHelper}.
 * Without digital zoom the helper's {@link VideoZoomController} asks the server for the zoomed
 * part of the picture; with digital zoom (view tagged "digitalZoom", segmented mode, or a host
 * that is no video activity) the bitmap is transformed locally. The helper (and with it the touch
 * handling) is created on first use from the UI thread.
 */
public class CustomImageView extends ImageView {

	protected ImageViewZoomHelper zoomHelper = null;
	private AbstractVideoActivity videoActivity = null;
	private boolean segmentedMode = false;
	private float additionalScale = 1.0f;
	private int lastBitmapWidth = 0;
	private int lastBitmapHeight = 0;
	private volatile Bitmap currentBitmap = null;
	private String statistics = null;
	private Paint statisticsPaint = null;

	public CustomImageView(Context context) {
		super(context);
	}

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Creates the zoom helper on the UI thread; from other threads it returns the helper only if
	 * it already exists (the helper's gesture handler needs the UI looper).
	 */
	protected ImageViewZoomHelper ensureZoomHelper() {
		if (zoomHelper == null && Looper.myLooper() == Looper.getMainLooper()) {
			ImageViewZoomHelper helper = new ImageViewZoomHelper(this);
			helper.initialize(getContext());
			if (videoActivity == null && getContext() instanceof AbstractVideoActivity) {
				videoActivity = (AbstractVideoActivity) getContext();
			}
			// Server side zoom needs a video activity to re-request the stream.
			if (segmentedMode || videoActivity == null) {
				helper.enableDigitalZoom();
			}
			helper.setActivity(videoActivity);
			helper.setZoomScale(additionalScale);
			zoomHelper = helper;
		}
		return zoomHelper;
	}

	public ImageViewZoomHelper getZoomHelper() {
		return ensureZoomHelper();
	}

	public void setVideoActivity(AbstractVideoActivity activity) {
		this.videoActivity = activity;
		ImageViewZoomHelper helper = ensureZoomHelper();
		if (helper != null) {
			helper.setActivity(activity);
		}
	}

	/**
	 * Frames are decoded locally from segments, so zooming is digital.
	 */
	public void setSegmentedMode() {
		segmentedMode = true;
		ImageViewZoomHelper helper = ensureZoomHelper();
		if (helper != null && !helper.isDigitalZoom()) {
			helper.enableDigitalZoom();
		}
	}

	public void setViewport(int cameraWidth, int cameraHeight, int displayWidth, int displayHeight) {
		ImageViewZoomHelper helper = ensureZoomHelper();
		if (helper == null || displayWidth <= 0 || displayHeight <= 0) {
			return;
		}
		if (helper.isDigitalZoom()) {
			// The digital fit works on the shown bitmap, so it needs one.
			if (helper.getImageWidth() > 0 && helper.getImageHeight() > 0) {
				helper.setSize(cameraWidth, cameraHeight, displayWidth, displayHeight);
			}
		} else if (cameraWidth > 0 && cameraHeight > 0) {
			helper.setSize(cameraWidth, cameraHeight, displayWidth, displayHeight);
		}
	}

	/**
	 * May be called from any thread; before the helper exists the view tag and the mode decide.
	 */
	public boolean getDigitalZoom() {
		ImageViewZoomHelper helper = zoomHelper;
		if (helper != null) {
			return helper.isDigitalZoom();
		}
		return segmentedMode || "digitalZoom".equals(getTag());
	}

	public Communicator.FrameHeader getImageHeader() {
		ImageViewZoomHelper helper = zoomHelper;
		return helper != null ? helper.getImageHeader() : null;
	}

	/**
	 * The last frame shown, or the bitmap of the current drawable.
	 */
	public Bitmap getThumbnail() {
		Bitmap bitmap = currentBitmap;
		if (bitmap == null || bitmap.isRecycled()) {
			Drawable drawable = getDrawable();
			bitmap = (drawable instanceof BitmapDrawable) ? ((BitmapDrawable) drawable).getBitmap() : null;
		}
		return bitmap;
	}

	/**
	 * Text drawn over the picture (frame statistics); null removes it.
	 */
	public void setStatistics(String statistics) {
		this.statistics = statistics;
		invalidate();
	}

	/**
	 * Shows a frame of the stream. The header tells which part of the camera picture it shows.
	 */
	public void setFrame(Bitmap bitmap, Communicator.FrameHeader header) {
		if (bitmap == null) {
			return;
		}
		ImageViewZoomHelper helper = ensureZoomHelper();
		currentBitmap = bitmap;
		if (helper == null) {
			setImageBitmap(bitmap);
			return;
		}
		if (helper.isDigitalZoom()) {
			showFitted(helper, bitmap, header);
		} else {
			helper.showBitmap(bitmap, header);
		}
	}

	/**
	 * Shows a locally produced frame (thumbnail, extracted segment frame), which may come without
	 * a header.
	 */
	public void showFrame(Bitmap bitmap, Communicator.FrameHeader header) {
		if (bitmap == null) {
			return;
		}
		if (header != null) {
			setFrame(bitmap, header);
			return;
		}
		ImageViewZoomHelper helper = ensureZoomHelper();
		currentBitmap = bitmap;
		if (helper != null && helper.isDigitalZoom()) {
			showFitted(helper, bitmap, null);
		} else {
			// Without a header the server zoom has no geometry, so the picture is just fitted.
			setScaleType(ScaleType.FIT_CENTER);
			setImageBitmap(bitmap);
		}
	}

	/**
	 * Digital zoom: a bitmap of a new size is fitted into the view; same size keeps the zoom.
	 */
	private void showFitted(ImageViewZoomHelper helper, Bitmap bitmap, Communicator.FrameHeader header) {
		if (getScaleType() != ScaleType.MATRIX) {
			setScaleType(ScaleType.MATRIX);
		}
		boolean newSize = bitmap.getWidth() != lastBitmapWidth || bitmap.getHeight() != lastBitmapHeight;
		lastBitmapWidth = bitmap.getWidth();
		lastBitmapHeight = bitmap.getHeight();
		helper.showBitmap(bitmap, header);
		if ((newSize || helper.getViewWidth() <= 0) && getWidth() > 0 && getHeight() > 0) {
			helper.setSize(bitmap.getWidth(), bitmap.getHeight(), getWidth(), getHeight());
		}
	}

	public void resetZoom() {
		ImageViewZoomHelper helper = ensureZoomHelper();
		if (helper == null) {
			return;
		}
		if (helper.isDigitalZoom()) {
			if (helper.getImageWidth() > 0 && helper.getImageHeight() > 0 && helper.getViewWidth() > 0
					&& helper.getViewHeight() > 0) {
				helper.setSize(helper.getImageWidth(), helper.getImageHeight(), helper.getViewWidth(),
						helper.getViewHeight());
			}
		} else if (helper.zoomController != null && helper.zoomController.isZoomed()) {
			helper.zoomController.resetRects();
		}
	}

	/**
	 * Scale between the shown bitmaps and the camera picture, e.g. 1.6 when frames were extracted
	 * at 1200 px for a 1920 px surface.
	 */
	public float getAdditionalScale() {
		return additionalScale;
	}

	public void setAdditionalScale(float scale) {
		additionalScale = scale;
		ImageViewZoomHelper helper = zoomHelper;
		if (helper != null) {
			helper.setZoomScale(scale);
		}
	}

	/**
	 * Takes over the zoom of the texture view.
	 */
	public void syncZoomWith(CustomTextureView textureView) {
		ImageViewZoomHelper helper = ensureZoomHelper();
		if (helper != null && textureView != null && textureView.getZoomHelper() != null) {
			helper.syncFrom(textureView.getZoomHelper());
		}
	}

	/**
	 * Shows this view in place of the texture view, starting with the texture's current picture
	 * and zoom.
	 */
	public void showInsteadOf(CustomTextureView textureView) {
		if (textureView != null) {
			if (textureView.isAvailable()) {
				Bitmap bitmap = textureView.getBitmap();
				if (bitmap != null) {
					showFrame(bitmap, null);
				}
			}
			syncZoomWith(textureView);
			textureView.setVisibility(View.INVISIBLE);
		}
		setVisibility(View.VISIBLE);
	}

	/**
	 * Fits an image of the given size into the given view size (digital zoom).
	 */
	public void fitToView(int imageWidth, int imageHeight, int viewWidth, int viewHeight) {
		ImageViewZoomHelper helper = ensureZoomHelper();
		if (helper != null && imageWidth > 0 && imageHeight > 0 && viewWidth > 0 && viewHeight > 0
				&& getDrawable() != null) {
			helper.setSize(imageWidth, imageHeight, viewWidth, viewHeight);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		String text = statistics;
		if (text != null && !text.isEmpty()) {
			if (statisticsPaint == null) {
				statisticsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				statisticsPaint.setColor(Color.WHITE);
				statisticsPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
				statisticsPaint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
			}
			canvas.drawText(text, getPaddingLeft() + 8, getPaddingTop() + statisticsPaint.getTextSize() + 8,
					statisticsPaint);
		}
	}
}
