/*
 * Keeps a zoom-and-pan rectangle in image pixels (viewRect) over a streamed video picture and asks
 * the server, through the activity, for that region at a chosen display size. Meanwhile it draws
 * incoming bitmaps through a Matrix on the image view, so the picture follows the gesture until
 * matching frames arrive. Gestures enter through onZoomGesture, zoomAt and panByDelta: they read
 * frame sizes via applyImageInfo, reshape viewRect with computeZoomedRect, move it with panBy and
 * clampRectToBounds, and apply a local transform, and applyRectToView sends the request. Frames
 * enter through setBitmap, whose applyBitmap compares the received region (imageRect) with
 * viewRect. Once a rect exists, updateLayout resets the zoom and sets layoutPending, which blocks
 * zoomAt until applyBitmap clears it; setActivity must be called before any path reaches
 * applyRectToView.
 */
package com.velvoza.ltsb.video;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import com.velvoza.ltsb.ux.AbstractVideoActivity;
import com.velvoza.xpmobilesdk.communication.Communicator;

public class VideoZoomController {

	/**
	 * Picks which limit isAtOrientationLimit tests: portrait compares the viewRect width with
	 * portraitLimit, landscape compares its height with landscapeLimit.
	 */
	private enum ViewOrientation {
		tcPortrait,
		tcLandscape
	}

	/**
	 * Counts consecutive mostly-vertical moves in onTouchMove; -1 means the request was already
	 * sent, and further vertical moves are ignored until a horizontal move resets it to 0.
	 */
	private int swipeCount = 0;

	/**
	 * Step toward centerTarget, in image pixels, that panBy adds to centerPoint.
	 */
	private class PanOffset {
		public double dx;
		public double dy;

		public PanOffset() { dx = 0.0; dy = 0.0; }
		public PanOffset(double dx, double dy) {
			this.dx = dx; this.dy = dy;
		}
	}

	private int imageWidth = 0; private int imageHeight = 0;

	/**
	 * Set to one twentieth of the image size in applyImageInfo; computeZoomedRect never returns a
	 * rect below this, so 1920x1080 allows zooming down to 96x54.
	 */
	private int minDisplayWidth = 0; private int minDisplayHeight = 0;

	/**
	 * Size in screen pixels at which the server is asked to render viewRect; it is recomputed by
	 * clampDisplaySize and read by the matrix code and panByDelta.
	 */
	private int displayWidth = 0;
	private int displayHeight = 0;

	private int containerWidth = 0;
	private int containerHeight = 0;

	/**
	 * Set by updateLayout after a reset; zoomAt does nothing while it is set, and only the
	 * plain-scale branch of applyBitmap clears it.
	 */
	private boolean layoutPending = false;

	/**
	 * viewRect is the region of the image, in image pixels, that was last requested; imageRect is
	 * the region the last handled frame header reported.
	 */
	private Rect viewRect; private Rect imageRect;

	/**
	 * Widths and heights at which a full-height or full-width strip of the image has the view's
	 * aspect; both stay 0 until a container and an image size are known, and 0 turns off the limit
	 * checks.
	 */
	private double portraitLimit = 0.0;
	private double landscapeLimit = 0.0;

	/**
	 * Tolerance for aspect comparisons; 0 means exact comparison.
	 */
	private double epsilon = 0.0;

	private double viewAspect;
	private double imageAspect;
	/**
	 * centerPoint is the current viewRect center; centerTarget is the point panning moves toward,
	 * both in image pixels.
	 */
	private Point centerPoint; private Point centerTarget;

	private boolean firstUpdate = true;

	private PanOffset panOffset = null;

	/**
	 * Each pan step covers 1/panDivisor of the remaining distance, so with 10 a 100-pixel gap
	 * gives a 10-pixel step.
	 */
	public int panDivisor = 10;

	private CustomImageView imageView = null;

	Matrix imageMatrix = new Matrix();

	private AbstractVideoActivity activity;

	/**
	 * Last focus point handled by setFocusPoint; a repeated point is ignored.
	 */
	public Point lastPoint = new Point(0, 0);

	public VideoZoomController(CustomImageView imageView) {
		panOffset = new PanOffset();

		this.imageView = imageView;

		centerTarget = new Point(0, 0);
	}

	/**
	 * Treats values within epsilon as equal, so near-matching aspect ratios count as neither wider
	 * nor taller.
	 */
	private int compareWithTolerance(double x, double y){
		if(Math.abs(x - y) <= epsilon)
		return 0;
		else
		return (x > y) ? 1 : -1;
	}

	private boolean isWiderThanView()	{ return (1 == compareWithTolerance(imageAspect, viewAspect)); }
	private boolean isTallerThanView() { return (-1 == compareWithTolerance(imageAspect, viewAspect)); }

	private void updateTolerance() {
		// Uses the smallest known dimension, so epsilon is one pixel's worth of aspect difference:
		// with a smallest side of 608, epsilon is about 0.0016. Any zero dimension makes epsilon
		// 0.
		int val = Math.min( Math.min(containerWidth, imageWidth), Math.min(containerHeight, imageHeight) );
		val = Math.min( Math.min(val, displayWidth), Math.min(val, displayHeight) );
		epsilon = (val != 0) ? (1.0f / val) : 0.0;
	}
	private void updateLimits() {
		if(viewAspect == 0.0) return;
		// Example: image 1920x1080 in a 1080x1920 container gives viewAspect 0.5625, portraitLimit
		// 607.5 and landscapeLimit about 3413.
		portraitLimit = imageHeight * viewAspect;
		landscapeLimit = imageWidth / viewAspect;
	}

	/**
	 * The parameter is unused; imageAspect decides the branch. Example: image 1920x1080 in a
	 * 1920x1200 container is wider, giving 1920x1080. With equal aspects neither branch runs and
	 * the display size stays as it was.
	 */
	private void updateDisplaySize(double aspect) {
		if(isWiderThanView()) {
			displayWidth = containerWidth;
			displayHeight = (int)((double)displayWidth / imageAspect + 0.5);
		}
		else if(isTallerThanView()) {
			displayHeight = containerHeight;
			displayWidth = (int)((double)displayHeight * imageAspect + 0.5);
		}
	}

	/**
	 * Container sizes are stored before the zero-height check, so a later call still sees the
	 * width. The image parameters only set imageAspect; the imageWidth and imageHeight fields come
	 * from applyImageInfo. When viewRect exists, frameHeader must not be null because
	 * getScaledWidthFor reads it directly.
	 */
	public void updateLayout(int containerWidth, int containerHeight, int imageWidth, int imageHeight, Communicator.FrameHeader frameHeader) {
		this.containerWidth = containerWidth;
		this.containerHeight = containerHeight;
		if(this.containerHeight == 0) {
			return;
		}

		viewAspect = (double)this.containerWidth / this.containerHeight;
		updateLimits();
		updateTolerance();

		if(viewRect != null) {
			int displayWidth = getScaledWidthFor(frameHeader);
			int displayHeight = getScaledHeightFor(frameHeader);

			imageAspect = (double)imageWidth / imageHeight;
			updateDisplaySize(imageAspect);
			// Draws the current frame at the new scaled size before the reset below changes
			// viewRect and sends a full-image request.
			applyZoomTransform(displayWidth, displayHeight, imageRect, frameHeader);

			//clear the current position, we want to reset
			resetRects();

			layoutPending = true;


		}
		else {
			imageAspect = (double)imageWidth / imageHeight;
			updateDisplaySize(imageAspect);
		}
	}

	/**
	 * The first four consecutive vertical moves only count; the fifth sends the current rect once.
	 * Equal differences count as vertical.
	 */
	public void onTouchMove(float absDiffX, float absDiffY) {
		if(absDiffX > absDiffY) {
			swipeCount = 0;
			return;
		}

		if(swipeCount < 0) return;
		if(swipeCount++ > 3) {
			swipeCount = -1;
			applyRectToView();
		}
	}

	public void resetRects() { // reset the zoom

		// A full-image rect means not zoomed; applyRectToView then requests the whole picture.
		viewRect = new Rect( 0, 0, imageWidth, imageHeight);
		imageRect = new Rect(viewRect);
		applyRectToView();
	}

	/**
	 * Returns a rect size with the view's aspect, anchored on the minimum width for wide images
	 * and on the minimum height otherwise, including equal aspects.
	 */
	private PointF getMinimumSize()	{
		if(isWiderThanView()) {
			//wider, base minimum size on width
			double minWidth = minDisplayWidth;
			double height = minWidth / viewAspect;
			return new PointF((float)minWidth, (float)height);
		}
		else {
			//taller, base minimum size on height
			double minHeight = minDisplayHeight;
			double width = viewAspect * minHeight;
			return new PointF( (float)width, (float)minHeight);
		}
	}

	/**
	 * Scales the rect's size by (1 + zoomDelta), so a negative delta shrinks it and zooms in;
	 * 1920x1080 with -0.5 gives 960x540. Only the size is computed: the result sits at the origin,
	 * and syncPanAndCenter moves it into place.
	 */
	private Rect computeZoomedRect( Rect zoomingRect, double zoomDelta, int maxWidth, int maxHeight)
	{
		int rectWidth = zoomingRect.width();
		int rectHeight = zoomingRect.height();

		double desiredWidth = rectWidth + (rectWidth * zoomDelta);
		double desiredHeight = rectHeight + (rectHeight * zoomDelta);

		if( portraitLimit != 0.0 && landscapeLimit != 0.0)
		{
			if( isWiderThanView())
			{
				// Example: 1920x1080 image, 1080x1920 container, delta -0.684 gives width 607.5,
				// reaching portraitLimit, so the height is raised to the full 1080 and the result
				// is a 608x1080 strip with the view's shape.
				if( desiredWidth >= portraitLimit) //then our target dimensions are too extreme
				{
					desiredHeight = maxHeight;
				}
				else if( zoomingRect.width() > portraitLimit) //if we are already at the portrait limit, then we need to adjust
				{
					desiredHeight = desiredWidth / viewAspect;
				}
			}
			else if( isTallerThanView())
			{
				if( desiredHeight >= landscapeLimit ) //then out target dimensions are too extreme
				{
					desiredWidth = portraitLimit;
				}
				else if( zoomingRect.height() > landscapeLimit) //if we are already at the landscape limit then adjust
				{
					desiredWidth = desiredHeight * viewAspect;
				}
			}
		}

		if(desiredWidth > maxWidth) desiredWidth = maxWidth;
		if(desiredHeight > maxHeight) desiredHeight = maxHeight;

		// Falling below either minimum replaces both sides with getMinimumSize, which keeps the
		// view's aspect instead of the scaled one.
		if( desiredWidth < minDisplayWidth || desiredHeight < minDisplayHeight) //if they are smaller than our disired minimum, reset it
		{
			PointF minimumSize = getMinimumSize();
			desiredWidth = minimumSize.x;
			desiredHeight = minimumSize.y;
		}

		return new Rect( 0, 0, (int)(desiredWidth + 0.5), (int)(desiredHeight + 0.5));
	}

	// Fits the display size to the container; past an orientation limit the
	// other side follows the aspect of the view rect
	private void clampDisplaySize() {
		//default to max
		displayWidth = containerWidth;
		displayHeight = containerHeight;

		// Example: container 1080x1920 with viewRect 1920x1080 on a wide image is past the
		// portrait limit, so the height becomes 1080*1080/1920 rounded, 608, keeping the rect's
		// shape at full width.
		if( isWiderThanView() && isAtOrientationLimit( ViewOrientation.tcPortrait))
		{  //portrait mode
			displayHeight = (int)((double)displayWidth * viewRect.height() / viewRect.width() + 0.5);

			if(displayHeight > containerHeight)
			{
				displayHeight = containerHeight;
			}
		}
		else if( isTallerThanView() && isAtOrientationLimit( ViewOrientation.tcLandscape))
		{//landscape mode
			displayWidth = (int)((double)displayHeight * viewRect.width() / viewRect.height() + 0.5);
			if( displayWidth > containerWidth)
			{
				displayWidth = containerWidth;
			}
		}
	}

	//Scales by the frame's multiplier, clamped to the container size
	private int scaleXForZoom(int width, Communicator.FrameHeader frameHeader) {
		// A missing header or a multiplier of 1 or less leaves the size unchanged. Example: width
		// 640 with multiplier 2 becomes 1280, then is capped at a 1080 container.
		if( frameHeader == null || frameHeader.getScaleMultiplier() <= 1.0f)
			return width;

		width = (int)( (double)width * frameHeader.getScaleMultiplier() + 0.5);
		return (0 != containerWidth && width > containerWidth) ? containerWidth : width;
	}
	private int scaleYForZoom(int height, Communicator.FrameHeader frameHeader) {
		if( frameHeader == null || frameHeader.getScaleMultiplier() <= 1.0f)
			return height;

		height = (int)((double)height * frameHeader.getScaleMultiplier() + 0.5);
		return (0 != containerHeight && height > containerHeight) ? containerHeight : height;
	}

	/**
	 * Only a change of image size resets the minimums, aspect, centers and limits; for an
	 * unchanged size only the zero check on the display size below applies.
	 */
	private void applyImageInfo(Communicator.FrameHeader frameHeader) {
		if(imageWidth != frameHeader.getImageWidth() || imageHeight != frameHeader.getImageHeight()) {
			//new dimensions received

			imageWidth = frameHeader.getImageWidth();
			imageHeight = frameHeader.getImageHeight();

			minDisplayWidth = imageWidth / 20;
			minDisplayHeight = imageHeight / 20;

			imageAspect = (double)imageWidth / imageHeight;

			//clear the existing rect, wil re create
			if(!isZoomed()) {
					// Only a rect that still covers the whole image is replaced, so a zoom
					// survives size changes. isZoomed here already compares against the new
					// dimensions.
					viewRect = new Rect(0, 0, imageWidth, imageHeight);
					imageRect = new Rect(viewRect);
				}

			// Both centers start at the image middle, e.g. (960, 540) for 1920x1080.
			centerTarget = new Point(imageWidth >> 1, imageHeight >> 1);
			centerPoint = new Point(centerTarget);

			if(containerWidth != 0 && containerHeight != 0)
				updateLimits();
		}

		// Seeds the display size from the frame's own scaled size only while either side is still
		// 0; afterward clampDisplaySize owns it.
		if( displayWidth == 0 || displayHeight == 0 ) {
			//did not receive a scaled set
			displayWidth = scaleXForZoom(frameHeader.getWidth(), frameHeader);
			displayHeight = scaleYForZoom(frameHeader.getHeight(), frameHeader);
		}
	}

	private PanOffset computePanOffset(Point sourcePoint, Point finalPoint) {
		PanOffset offset = new PanOffset();

		offset.dx = ((double)finalPoint.x - sourcePoint.x) / panDivisor;
		offset.dy = ((double)finalPoint.y - sourcePoint.y) / panDivisor;

		return offset;
	}

	/**
	 * A null point clears the pending pan. A new point is scaled by viewRect size over display
	 * size and shifted by the rect origin, so it is read as display pixels. Example: viewRect
	 * (480,270)-(1440,810), display 1080x608, point (540,304) maps to (960,540).
	 */
	private void setFocusPoint(Point fp) {
		if(null == fp) {
			panOffset = new PanOffset();
			return;
		}

		if(!lastPoint.equals(fp)) {
			lastPoint = new Point(fp);

			//convert focusPoint (which is currently in image coordinates) into view coordinates
			double scaleWidth = (double)(viewRect.width()) / (double)(getDisplayWidth());
			double scaleHeight = (double)(viewRect.height()) / (double)(getDisplayHeight());

			int x = (int)( lastPoint.x * scaleWidth + viewRect.left + 0.5);
			int y = (int)( lastPoint.y * scaleHeight + viewRect.top + 0.5);

			Point center = new Point(centerTarget);

			centerTarget = new Point(x, y);
			// The offset is measured from the previous target, not from the current center.
			panOffset = computePanOffset(center, centerTarget);
		}
	}

	/**
	 * Moves the rect center by the offset, then clamps. The (int) cast truncates toward zero, so
	 * dx 2.3 gives 2 and -2.3 gives -1. The center is re-read after clamping, so it matches where
	 * the rect actually ended up.
	 */
	private void panBy(PanOffset pan) {
		int centerXOffset = viewRect.width() >> 1;
		int centerYOffset = viewRect.height() >> 1;

		//apply a full offset for the calculation
		int offsetX = centerPoint.x + (int)(pan.dx + 0.5);
		int offsetY = centerPoint.y + (int)(pan.dy + 0.5);

		//get rid of out center offset from the calculations above
		Point newPos = new Point( offsetX - centerXOffset, offsetY - centerYOffset);
		viewRect.offsetTo(newPos.x, newPos.y);

		clampRectToBounds();

		//reset the center point
		centerPoint.x = viewRect.left + centerXOffset;
		centerPoint.y = viewRect.top + centerYOffset;
	}

	/**
	 * Shifts viewRect back inside the image without resizing it; the left and top checks run
	 * first. Example: width 960 at left 1100 in a 1920-wide image moves to left 960. When it
	 * moves, the pan offset is recomputed from the clamped center, because the old step would push
	 * past the edge.
	 */
	private void clampRectToBounds() {
		if(null == viewRect)
		{
			return;
		}

		int x = viewRect.left;
		int y = viewRect.top;

		if( x < 0)
		{
			x = 0;
		}
		else if( (x + viewRect.width()) > getImageWidth())
		{
			x = getImageWidth() - viewRect.width();
		}

		if(y < 0)
		{
			y = 0;
		}
		else if ( (y + viewRect.height()) > getImageHeight() )
		{
			y = getImageHeight() - viewRect.height();
		}

		if(x != viewRect.left || y != viewRect.top)	{
			viewRect.offsetTo(x, y);

			x += viewRect.width() >> 1;
			y += viewRect.height() >> 1;
			Point center = new Point( x, y);
			panOffset = computePanOffset( center, centerTarget);
		}
	}

	private void updateCenterFromRect() {
		int centerXOffset = viewRect.width() >> 1;
		int centerYOffset = viewRect.height() >> 1;

		Point c = new Point(viewRect.left + centerXOffset, viewRect.top + centerYOffset);
		if(c == centerTarget) { //our view-point is the center, no panOffset needed
			return;
		}

		panOffset = computePanOffset(c, centerTarget);
	}

	/**
	 * The pan must come first: updateCenterFromRect measures the next offset from the rect after
	 * it has moved and been clamped.
	 */
	private void syncPanAndCenter() {
		panBy(panOffset); //apply any pan offset after a zoom
		updateCenterFromRect(); //synchronize the rect and center
	}

	/**
	 * clampDisplaySize runs first so the requested display size matches the current viewRect
	 * shape.
	 */
	public void applyRectToView() {
		if(null != viewRect)
		{
			clampDisplaySize();//prevent unexpected scaling when viewRect represents the entire image (or conversely, only a few pixels)

			//send the parameters to the server to re-send the appropriate image
			activity.changeStreamParams(getDisplayWidth(), getDisplayHeight(), viewRect.left, viewRect.top, viewRect.right, viewRect.bottom);
		}
	}

	/**
	 * Toggles the zoom about the container center. Zoomed: delta is (rect - image)/rect, e.g.
	 * (960-1920)/960 = -1, which zoomAt negates to +1 and grows the rect back to 1920. Not zoomed:
	 * the delta makes the rect a full-height or full-width strip with the view's aspect, e.g. 1 -
	 * 607.5/1920 = 0.684 for a wide image in a portrait view.
	 */
	public void onZoomGesture(Communicator.FrameHeader frameHeader) {
		if(frameHeader == null) {
			return;
		}

		applyImageInfo(frameHeader);
		double zoomDelta = 0.0;
		Point point = new Point( containerWidth >> 1, containerHeight >> 1);
		if(isZoomed())
		{
			if(isWiderThanView())
				zoomDelta = (double)(viewRect.width() - imageWidth) / viewRect.width();
			else if(isTallerThanView())
				zoomDelta = (double)(viewRect.height() - imageHeight) / viewRect.height();
		}
		else
		{
			if( isWiderThanView())
				zoomDelta = 1.0 - (imageHeight * viewAspect) / imageWidth;
			else if(isTallerThanView())
				zoomDelta = 1.0 - ( (imageWidth / viewAspect) / imageHeight);
			else
				return;	//if we get here then there is no change in image and container aspect, so we cannot zoom
		}

		zoomAt( zoomDelta, frameHeader, point);
		applyRectToView();
	}

	/**
	 * A positive zoomDelta zooms in because it is negated before computeZoomedRect. Nothing
	 * happens while layoutPending is set. The lock is shared with setBitmap, so a frame cannot
	 * swap the matrix halfway through.
	 */
	public void zoomAt( double zoomDelta, Communicator.FrameHeader frameHeader, Point imageCoordinate) {
		if(frameHeader == null) {
			return;
		}

		if(layoutPending) {
			return;
		}

		synchronized (this) {//prevent reentrance/race condition

		applyImageInfo(frameHeader);
		setFocusPoint(imageCoordinate);

		updateTolerance();
		zoomDelta *= -1.0;

		viewRect = computeZoomedRect(viewRect, zoomDelta, imageWidth, imageHeight);

		clampDisplaySize();

		syncPanAndCenter();

		applyImageTransform(imageRect, frameHeader.getScaleMultiplier());	//immediately try to apply some transforms

		} //synchronized block
	}

	/**
	 * Converts a screen drag into image pixels through the viewRect-to-display ratio: a 100-pixel
	 * drag over a 608-wide rect shown at 1080 moves it about 56 image pixels. It reads viewRect
	 * and displayWidth, so they must be set.
	 */
	public void panByDelta( float dx, float dy, Communicator.FrameHeader frameHeader) {
		if( frameHeader == null) {
			return;
		}

		applyImageInfo(frameHeader);

		double procOffsetX = (dx * viewRect.width()) / displayWidth;
		double procOffsetY = (dy * viewRect.height()) / displayHeight;

		panBy( new PanOffset( procOffsetX, procOffsetY));

		applyImageTransform(imageRect, frameHeader.getScaleMultiplier());	//immediately try to apply some transforms
	}

	public void setBitmap(Bitmap bitmap, Communicator.FrameHeader frameHeader) {
		synchronized (this) { //prevent reentrance/race condition
			applyBitmap(bitmap, frameHeader);
		}
	}

	/**
	 * Sums the edge differences and allows a total of 1 pixel: one edge off by 1 passes, two edges
	 * off by 1 each fail.
	 */
	private boolean isNearlyEqual(Rect r1, Rect r2)	{
		if(r1.equals(r2))
			return true;

		int dx = 0;
		dx += Math.abs(r1.left - r2.left);
		if(dx > 1) return false;

		dx += Math.abs(r1.top - r2.top);
		if(dx > 1) return false;

		dx += Math.abs(r1.right - r2.right);
		if(dx > 1) return false;

		dx += Math.abs(r1.bottom - r2.bottom);
		if(dx > 1) return false;

		return true;
	}

	/**
	 * imageRect is the region the server actually sent. If it differs from viewRect, the frame is
	 * mapped into the current view locally. Otherwise, or when there is no rect yet, the matrix is
	 * rebuilt from scratch, and the first frame sets up the image info and may send a full-image
	 * request.
	 */
	private void applyBitmap(Bitmap bitmap, Communicator.FrameHeader frameHeader) {
		Rect imageRect = new Rect(frameHeader.getLeft(), frameHeader.getTop(), frameHeader.getRight(), frameHeader.getBottom());
		int displayWidth = getScaledWidthFor(frameHeader);
		int displayHeight = getScaledHeightFor(frameHeader);
		if(viewRect != null && !isNearlyEqual(viewRect, imageRect)) {
			//imageRect represents a "zoomclamped" version of viewRect (specifically, the image we actually received from server)
			imageView.setImageBitmap(bitmap);
			if(layoutPending && canUseDirectTransform(displayWidth, displayHeight, frameHeader.getScaleMultiplier())) {
				applyZoomTransform(displayWidth, displayHeight, imageRect, frameHeader);
			} else {
				applyImageTransform(imageRect, frameHeader.getScaleMultiplier());
				// Only this branch records the received region; the direct-transform branch above
				// leaves the previous imageRect in place.
				this.imageRect = new Rect(imageRect);
			}
		} else {
			imageMatrix.reset();
			imageView.setImageBitmap(bitmap);
			if( viewRect == null) {
				applyImageInfo(frameHeader);
				if(canUseDirectTransform(displayWidth, displayHeight, frameHeader.getScaleMultiplier())) {
					resetRects();
				}
			}
			this.imageRect = new Rect(imageRect);
			if(canUseDirectTransform(displayWidth, displayHeight, frameHeader.getScaleMultiplier()))
				applyZoomTransform(displayWidth, displayHeight, viewRect, frameHeader);
			else {
				//viewRect already has the updated values from the scaling event (i.e. the swipe gesture)
				layoutPending = false;
				if(frameHeader.getScaleMultiplier() > 1.0f)	imageMatrix.setScale(frameHeader.getScaleMultiplier(), frameHeader.getScaleMultiplier());

				applyMatrixCentering();

				imageView.setImageMatrix(imageMatrix);
			}
		}
	}

	/**
	 * Scales by the old display width over the image width, divided by the frame's ratio of new
	 * display size to rect width. Example: old display 1080, image 1920, new frame 1920 wide for a
	 * 1920 rect gives ratio 1 and scale 0.5625. An unchanged display size only recenters.
	 */
	private void applyZoomTransform(int displayWidth, int displayHeight, Rect imageToDisplay, Communicator.FrameHeader frameHeader) {
		// scales the matrix by the ratio of the new display size to the displayed rect
		if(displayWidth == 0 || displayHeight == 0) return; //prevent crash
		if(viewRect == null || imageWidth == 0) return; //nothing to do
		if( this.displayWidth == getScaledWidthFor(frameHeader) && this.displayHeight == getScaledHeightFor(frameHeader)) {
			//no changes to apply, bail
			imageMatrix.reset();
			applyMatrixCentering();
			imageView.setImageMatrix(imageMatrix);
			return;
		}

		float scaleRatio = ((float)displayWidth / (float)(imageToDisplay.width()));
		float zoomedRatio = ((float)this.displayWidth / (float)imageWidth) / scaleRatio;

		float xOffset = (float)imageToDisplay.left;
		float yOffset = (float)imageToDisplay.top;

		xOffset *= scaleRatio;
		yOffset *= scaleRatio;

		if( frameHeader.getScaleMultiplier() > 1.0f) {
			zoomedRatio *= frameHeader.getScaleMultiplier();
		}

		imageMatrix.setScale(zoomedRatio, zoomedRatio);

		// preTranslate shifts in bitmap pixels before scaling, so the offset uses the frame's
		// scale, not the screen's.
		imageMatrix.preTranslate(xOffset, yOffset);

		applyMatrixCentering();

		imageView.setImageMatrix(imageMatrix);
	}

	/**
	 * Scales by the received rect over viewRect, forced uniform along the image's dominant axis: a
	 * 1920-wide frame over a 608-wide viewRect gives 3.16. The origin difference is converted into
	 * target pixels fitted to the container, and a multiplier above 1 enlarges the scale and
	 * divides the offset. viewRect must not be null.
	 */
	private void applyImageTransform(Rect imageToDisplay, float scaleMultiplier) {
		if(imageToDisplay == null) return; //nothing to do

		//finds the scale by a ratio of the image rect to the view rect
		float scaleX = (float)imageToDisplay.width() / (float)viewRect.width();
		float scaleY = (float)imageToDisplay.height() / (float)viewRect.height();

		if(isWiderThanView()) //imageAspect > viewAspect
		{
			scaleY = scaleX;
		}
		else if(isTallerThanView()) //imageAspect < viewAspect
		{
			scaleX = scaleY;
		}

		float xOffset = (float)(imageToDisplay.left - viewRect.left);
		float yOffset = (float)(imageToDisplay.top - viewRect.top);

		float targetWidth = displayWidth;			//calculated later for larger than viewport zoom factors
		float targetHeight = displayHeight;		//calculated later

		float imgAspect = (float)imageToDisplay.width() / (float)imageToDisplay.height();

		if(isWiderThanView()) {
			targetWidth = containerWidth;
			targetHeight = targetWidth / imgAspect;
		}
		else if(isTallerThanView())
		{
			targetHeight = containerHeight;
			targetWidth = targetHeight * imgAspect;
		}
		
		if(targetWidth > containerWidth) targetWidth = containerWidth;
		if(targetHeight > containerHeight) targetHeight = containerHeight;

		float vrWidth = targetWidth;
		float vrHeight = targetHeight; //stretch to match the target size of the image

		xOffset *= vrWidth;
		xOffset /= imageToDisplay.width();

		yOffset *= vrHeight;
		yOffset /= imageToDisplay.height();

		if(scaleMultiplier > 1.0f) {
			scaleX *= scaleMultiplier;
			scaleY *= scaleMultiplier;
			xOffset /= scaleMultiplier;
			yOffset /= scaleMultiplier;
		}

		imageMatrix.setScale(scaleX, scaleY);
		imageMatrix.preTranslate(xOffset, yOffset);

		applyMatrixCentering();

		imageView.setImageMatrix(imageMatrix);
	}

	/**
	 * postTranslate adds the padding in screen pixels after scaling. The halving uses integer
	 * division: container 1920 tall with display 608 gives 656.
	 */
	private void applyMatrixCentering() {
		if(displayWidth < containerWidth) {
		//this is centering the underlying matrix only
		float xPadding = (containerWidth - displayWidth)/2;
		imageMatrix.postTranslate(xPadding, 0.0f);
		}

		if(displayHeight < containerHeight) {
		//this is centering the underlying matrix only
		float yPadding = (containerHeight - displayHeight)/2;
		imageMatrix.postTranslate(0.0f, yPadding);
		}
	}

	public boolean isZoomed() {
		// A viewRect of any size other than the full image counts as zoomed, whatever its
		// position.
		return ( null != viewRect && (getImageWidth() != viewRect.width() || getImageHeight() != viewRect.height()));
	}

	public boolean isAtOrientationLimit( ViewOrientation orientation) {
		if(null == viewRect)
			return false;

		if( ViewOrientation.tcPortrait == orientation)
			return 0.0 != portraitLimit && viewRect.width() > portraitLimit;
		else
			return 0.0 != landscapeLimit && viewRect.height() > landscapeLimit;
	}

	/**
	 * Below 2x the result is false; from 2x up, a display size within scale pixels of the desired
	 * size on both axes counts as near, e.g. 1080 versus 1081 at scale 2.
	 */
	private boolean isNearTarget(int desiredWidth, int desiredHeight, float scale) {
		if( scale < 2.0f) // below 2x the size is never treated as near the target
			return false;

		return Math.abs(displayWidth - desiredWidth) < scale && Math.abs(displayHeight - desiredHeight) < scale;
	}

	/**
	 * Allowed only with a known display size, no zoom, the last received region equal to viewRect,
	 * both sides different from the new size, and not near it. this.imageRect must be non-null.
	 */
	private boolean canUseDirectTransform(int displayWidth, int displayHeight, float scale) {
		return (this.displayWidth != 0 && this.displayHeight != 0) &&
				 !isZoomed() && imageRect.equals(viewRect)
				 && this.displayWidth != displayWidth && this.displayHeight != displayHeight 
				 && !isNearTarget(displayWidth, displayHeight, scale);
	}

	public int getDisplayWidth()	{ return displayWidth; }
	public int getDisplayHeight() { return displayHeight; }

	public int getImageWidth()	{ return imageWidth; }
	public int getImageHeight()	{ return imageHeight; }

	private int getScaledWidthFor(Communicator.FrameHeader frameHeader) {
		return scaleXForZoom(frameHeader.getWidth(), frameHeader);
	}

	private int getScaledHeightFor(Communicator.FrameHeader frameHeader) {
		return scaleYForZoom(frameHeader.getHeight(), frameHeader);
	}

	/**
	 * Returns true on the first call per instance and false on every later call.
	 */
	public boolean consumeFirstUpdate() {
		if( firstUpdate)
		{
			firstUpdate = false;
			return true;
		}

		return false;
	}

	public void setActivity( AbstractVideoActivity activity) {
		this.activity = activity;
	}
}
