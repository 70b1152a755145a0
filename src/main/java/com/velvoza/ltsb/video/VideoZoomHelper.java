/*
 * Turns touch events on a view into drag, pinch, tap, double-tap, long-press and horizontal swipe
 * actions. In digital-zoom mode it builds a Matrix itself, keeps it clamped to the view and passes
 * it to the subclass through applyMatrix. Otherwise it forwards pan and zoom amounts to a
 * VideoZoomController along with the current frame header. initialize must run first: it sets
 * swipe thresholds, reads the digital-zoom flag from the view tag, creates the GestureHandler and
 * registers the touch listener. setSize then fixes the fit and stretch scales that double tap
 * switches between.
 */
package com.velvoza.ltsb.video;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.ux.AbstractVideoActivity;
import com.velvoza.ltsb.ux.CameraPreviewActivity;
import com.velvoza.ltsb.ux.FullScreenActivity;
import com.velvoza.ltsb.ux.InvestigationCameraPreviewActivity;
import com.velvoza.ltsb.ux.PlaybackActivity;
import com.velvoza.xpmobilesdk.communication.Communicator;

/**
 * Abstract class supporting pinch and zoom gestures on a view. The specific implementations
 * apply the actual zooming. Typically the {@link ImageViewZoomHelper} and
 * {@link TextureViewZoomHelper} would be used.
 */
public abstract class VideoZoomHelper implements View.OnTouchListener
{

	protected static final String TAG = "com.velvoza.ltsb.video.a";

	// adopting the timeouts from the standard View class
	public static final int LONG_PRESS_TIMEOUT 	= ViewConfiguration.getLongPressTimeout();
	public static final int DOUBLE_TAP_TIMEOUT	= ViewConfiguration.getDoubleTapTimeout();
	
	// Values for detecting swipe gestures
	private static int SWIPE_MIN_X = 100;
	/**
	 * These thresholds are static, so initialize on any instance changes them for every instance.
	 */
	private static int SWIPE_MAX_Y = 200;
	/**
	 * A release that moved less than this on both axes counts as a tap or long press instead of a
	 * drag.
	 */
	private static final int TOUCH_SLOP = ViewConfiguration.getTouchSlop();

	// Touch modes
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	protected int imageWidth;
	protected int imageHeight;
	/**
	 * The view size is set only by setSize, while the image size is refreshed from the subclass
	 * before each use.
	 */
	protected int viewHeight;
	protected int viewWidth;

	/** the view to which pinch-and-zoom gestures are applied. */
	protected View view;

	/**
	 * Working matrix for digital zoom; savedMatrix holds its state at gesture start, so each move
	 * rebuilds from that snapshot instead of adding up deltas.
	 */
	protected Matrix matrix = new Matrix();

	float scale;
	float stretchedScale;
	/**
	 * defaultScale fits the whole image in the view, stretchedScale fills the view on both axes,
	 * and scale is the current scale, refreshed from the matrix in scrollBy.
	 */
	float defaultScale;
	
	protected AbstractVideoActivity activity;
	

	private Matrix savedMatrix = new Matrix();

	// Current mode
	private int touchMode = VideoZoomHelper.NONE;

	// Remember some things for zooming
	private PointF downPoint = new PointF();
	private PointF lastPoint = new PointF();
	private PointF midPoint = new PointF();

	private float lastSpacing = 1f;
	private float maxScale = 1f * 15f;
	/**
	 * fitImage overwrites this with the current scale, so pinching cannot shrink below the last
	 * fitted size.
	 */
	float minScale = 0.1f;
	private float pinchScale = 1f;
	
	private boolean initialized = false;
	private boolean fullScreen = true;
	
	protected boolean digitalZoom = false;

	/**
	 * Integer midpoint of the last two-finger touch; it stays null until the first pinch.
	 */
	private Point pinchCenter = null;
	protected Communicator.FrameHeader imageHeader = null;

	// Turns touch events into long press, tap and double tap actions
	private GestureHandler handler = null;

	// Buffer for reading matrix values
	private float[] matrixValues = new float[9];

	// Zoom controller used when digital zoom is off
	protected VideoZoomController zoomController = null;

	/**
	 * Perform initialization of image view.
	 * 
	 * @param context
	 *            Context of the view
	 */
	public void initialize(Context context)
	{
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
	    if(dm != null){
	        int orientation = context.getResources().getConfiguration().orientation;
	        switch(orientation){
	        case Configuration.ORIENTATION_PORTRAIT:
	            // For a 1080x1920 portrait screen, a swipe must travel over 216 px horizontally
	            // and under 384 px vertically. A landscape 1920x1080 screen gives 192 and 216.
	            // Other orientations keep the previous values.
	            SWIPE_MIN_X = dm.widthPixels / 5;
	            SWIPE_MAX_Y = dm.heightPixels / 5;
	            break;
	        case Configuration.ORIENTATION_LANDSCAPE:
	            SWIPE_MIN_X = dm.widthPixels / 10;
	            SWIPE_MAX_Y = dm.heightPixels / 5;
	            break;
	        }
	    }

		LogHelper.logVerbose(TAG, "Initialize custom image view...");
		
		initialized = true;
		view.setClickable(true);
		
		Object tag = view.getTag();
		if (tag != null)
		{
			// Digital zoom is chosen only when the view's tag is exactly this string.
			if ("digitalZoom".equals(tag))
			{
				digitalZoom = true;
			}
		}
		
		if (digitalZoom)
		{
			matrix.setTranslate(1f, 1f);
			applyMatrix(matrix);
		}

		// The Handler binds to the calling thread's Looper, so initialize must run on a Looper
		// thread such as the UI thread.
		handler = new GestureHandler();

		// set the touch listener
		view.setOnTouchListener(this);
	}

	public void enableDigitalZoom()
	{
		digitalZoom = true;
		matrix.setTranslate(1f, 1f);
		applyMatrix(matrix);
		// Dropping the controller makes every controller-mode branch inactive from here on.
		zoomController = null;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			
			savedMatrix.set(matrix);
			downPoint.set(event.getX(), event.getY());
			lastPoint.set(downPoint);
			touchMode = VideoZoomHelper.DRAG;

			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// Requires at least an initial distance to be able to calculate scale changes
			lastSpacing = spacing(event);
			// The starting spacing becomes the divisor for pinch ratios, so a near-zero distance
			// is not allowed to start zoom mode.
			if (lastSpacing > 6f)
			{
				savedMatrix.set(matrix);
				midPoint(midPoint, event);
				touchMode = VideoZoomHelper.ZOOM;
				lastPoint.set(event.getX(), event.getY());
				pinchCenter = new Point((int)midPoint.x, (int)midPoint.y);
			}
			break;

		case MotionEvent.ACTION_UP:
			int dx = (int) Math.abs(event.getX() - downPoint.x);
			int dy = (int) Math.abs(event.getY() - downPoint.y);
			if ((dx < TOUCH_SLOP) && (dy < TOUCH_SLOP))
			{
				// A long press is detected on release: the finger stayed still for at least the
				// timeout.
				if ((int) (event.getEventTime() - event.getDownTime()) >= LONG_PRESS_TIMEOUT)
				{
					handler.sendEmptyMessage(GestureHandler.LONG_PRESS);
					return true;
				}
				// The first tap posts a delayed TAP_CONFIRMED. A second tap inside the timeout
				// cancels it and posts DOUBLE_TAP, so a single-tap action fires only after the
				// timeout passes.
				if (handler.hasMessages(GestureHandler.TAP_CONFIRMED))
				{
					handler.removeMessages(GestureHandler.TAP_CONFIRMED);
					handler.sendEmptyMessage(GestureHandler.DOUBLE_TAP);
				}
				else
				{
					handler.sendEmptyMessageDelayed(GestureHandler.TAP_CONFIRMED, DOUBLE_TAP_TIMEOUT);
				}
				return true;
			}
			if (!digitalZoom)
			{
				if ((VideoZoomHelper.ZOOM == touchMode) || (VideoZoomHelper.DRAG == touchMode))
				{
					if (zoomController != null)
					{
						zoomController.applyRectToView();
					}
				}
			}
			// Swipes count only while not zoomed in. For example, on a portrait 1080-wide screen,
			// dx 300 with dy 50 passes the thresholds, and a leftward move calls swipeVideo(true).
			if (digitalZoom && scale == defaultScale && (touchMode == DRAG))
			{
				if (dx > SWIPE_MIN_X	&& dy < SWIPE_MAX_Y)
				{
					if ((event.getX() - downPoint.x) < 0)
					{
						swipeVideo(true); // Left
						return true;
					}
					else if ((event.getX() - downPoint.x) > 0)
					{
						swipeVideo(false); // Right
						return true;
					}
				}
			}
			else if (!digitalZoom && ((zoomController == null || !zoomController.isZoomed()) && (touchMode == DRAG)))
			{
				if (dx > SWIPE_MIN_X	&& dy < SWIPE_MAX_Y)
				{
					if ((event.getX() - downPoint.x) < 0)
					{
						swipeVideo(true); // Left
						return true;
					}
					else if ((event.getX() - downPoint.x) > 0)
					{
						swipeVideo(false); // Right
						return true;
					}
				}
			}
			// falls through

		case MotionEvent.ACTION_POINTER_UP:
			if (!digitalZoom && (VideoZoomHelper.ZOOM == touchMode) && (zoomController != null))
			{
				zoomController.applyRectToView();
			}
			// Returning to NONE means that, after a pinch, the remaining finger does not pan until
			// a new ACTION_DOWN.
			touchMode = VideoZoomHelper.NONE;
			break;

		case MotionEvent.ACTION_MOVE:
			if (touchMode == VideoZoomHelper.DRAG)
			{
				if (digitalZoom)
				{
					// The drag offset is measured from the original down point and applied to the
					// snapshot, which keeps the result free of accumulated rounding.
					matrix.set(savedMatrix);
					scrollBy(event.getX() - downPoint.x, event.getY() - downPoint.y);
				}
				else
				{
					// The controller gets incremental deltas as last minus current, so a finger
					// moving right yields a negative dX.
					float dX = lastPoint.x - event.getX();
					float dY = lastPoint.y - event.getY();
					zoomController.panByDelta(dX, dY, imageHeader);

					// calculate Euclidean norm of movement vector
					float movementLength = (float) Math.sqrt(dX * dX + dY * dY);
					zoomController.onTouchMove(movementLength, 1.0f);

					lastPoint.set(event.getX(),event.getY());
				}
			}
			else if (touchMode == VideoZoomHelper.ZOOM)
			{

				float newDist = spacing(event);

				if (newDist > 10f)
				{
					if (digitalZoom)
					{
						matrix.set(savedMatrix);
						float scaleLength = newDist / lastSpacing;
						fullScreen = false;
						matrix.getValues(matrixValues);
						float currentScale = matrixValues[Matrix.MSCALE_X];
						// Clamps the combined scale: at current scale 10 a spread ratio of 2 would
						// reach 20, so the ratio becomes 15 / 10 = 1.5.
						if ((currentScale * scaleLength) > maxScale)
						{
							scaleLength = maxScale / currentScale;
						}
						else if ((currentScale * scaleLength) < minScale)
						{
							scaleLength = minScale / currentScale;
							fullScreen = true;
						}
						matrix.postScale(scaleLength, scaleLength, midPoint.x, midPoint.y);
						// Re-clamps the scaled image against the view while also applying any drag
						// since the down point.
						scrollBy(event.getX() - downPoint.x, event.getY() - downPoint.y);
					}
					else
					{
						// Relative growth since the last move: spacing going from 100 to 120 gives
						// 0.2. lastSpacing is updated below so each move passes only its own step.
						float scale = newDist / lastSpacing - 1;
						
						zoomController.zoomAt(scale, imageHeader, pinchCenter);
						float dist = Math.abs(newDist - lastSpacing);
						zoomController.onTouchMove(dist, 1.0f);
						
						lastSpacing = newDist;
						pinchScale = scale;
						fullScreen = !zoomController.isZoomed();
					}
				}
			}
			break;
		}
		
		// Without matrix we should not start scrolling while not doing digital zoom
		if (digitalZoom)
		{
			applyMatrix(matrix);
		}

		return true;
	}
	
	public void setSize(int pImageWidth, int pImageHeight, int pViewWidth, int pViewHeight)
	{
		this.viewHeight = pViewHeight;
		this.viewWidth = pViewWidth;
		// The parameters reach only the controller; the scale math below uses the size reported by
		// the subclass.
		imageWidth = getImageWidth();
		imageHeight = getImageHeight();
		
		if (!digitalZoom && (zoomController != null))
		{
			zoomController.updateLayout(viewWidth, viewHeight, pImageWidth, pImageHeight, imageHeader);
		}
		else
		{
			// For a 1000x500 view and a 400x400 image, the height ratio 1.25 is smaller than the
			// width ratio 2.5, so defaultScale is 1.25 and stretchedScale is 2.5.
			if (((float) pViewHeight / (float) imageHeight) >= ((float) pViewWidth / (float) imageWidth))
			{
				defaultScale = (float) pViewWidth / (float) imageWidth;
				stretchedScale = (float) pViewHeight / (float) imageHeight;
			}
			else
			{
				defaultScale = (float) pViewHeight / (float) imageHeight;
				stretchedScale = (float) pViewWidth / (float) imageWidth;
			}
			
			// We initially want to start with the default scale
			scale = defaultScale;
			fullScreen = true;
			fitImage();
		}
	}
	
	public void setImageHeader(Communicator.FrameHeader pImageHeader)
	{
		// A null header is ignored and the previous one is kept.
		if (pImageHeader != null)
		{
			this.imageHeader = pImageHeader;
			
			if (zoomController != null)
			{
				if (zoomController.consumeFirstUpdate())
				{
					// The header here covers the full uncropped source at offset zero; the
					// zoomAt(0) call is posted through activity, so setActivity must have been
					// called first.
					if (imageHeader.getOffsetY() == 0 && imageHeader.getOffsetX() == 0
						&& imageHeader.getCropWidth() == imageHeader.getSourceWidth()
						&& imageHeader.getCropHeight() == imageHeader.getSourceHeight())
					{
						LogHelper.logInfo(TAG, "***** Synchronize image as initial no zoom! *****");
						activity.runOnUiThread(
							new Runnable() {
							    @Override
							    public void run() {
									zoomController.zoomAt(0d, imageHeader, pinchCenter);
							    }
							}
						);
					}
				}
			}
		}
	}
	
	public Communicator.FrameHeader getImageHeader()
	{
		return imageHeader;
	}
	
	// Initially -and when double tap is detected- image can be stretched or default size
	private void fitImage()
	{

		imageWidth = getImageWidth();
		imageHeight = getImageHeight();
		
		// After a double tap to the stretched scale, this also raises the pinch floor to that
		// scale.
		minScale = scale;
		matrix.setTranslate(1f, 1f);
		matrix.postScale(scale, scale, 0, 0);

		float reservedY = viewHeight - scale * imageHeight;
		float reservedX = viewWidth - scale * imageWidth;

		// Centres the scaled image: a 400x400 image at 1.25 in a 1000x500 view leaves 500 px spare
		// horizontally, so it shifts 250 px right and 0 px down.
		matrix.postTranslate(reservedX/2, reservedY/2);
		applyMatrix(matrix);
	}
	
	private void scrollBy(float pDistanceX, float pDistanceY)
	{
		
		RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);

		imageWidth = getImageWidth();
		imageHeight = getImageHeight();
		// With no image yet the matrix is left as it is and nothing is applied.
		if (imageWidth <= 0 || imageHeight <= 0)
		{
			return;
		}
		
		matrix.getValues(matrixValues);
		float translateY = matrixValues[Matrix.MTRANS_Y];
		float translateX = matrixValues[Matrix.MTRANS_X];
		scale = matrixValues[Matrix.MSCALE_X];
		float h = scale * imageHeight;
		float w = scale * imageWidth;

		RectF imgRect = new RectF(translateX + pDistanceX, translateY + pDistanceY, translateX
				+ pDistanceX + w, translateY + pDistanceY + h);

		float dfy1 = viewRect.bottom - imgRect.bottom;
		float dfy2 = viewRect.top - imgRect.top;
		float dfx1 = viewRect.left - imgRect.left;
		float dfx2 = viewRect.right - imgRect.right;

		// An image smaller than the view may move freely but is pushed back inside it. A larger
		// image is pulled back so it covers the view. For example, in a 500 px high view an 800 px
		// image with its top at 50 gives a maximum of -50, which shifts it up to top 0.
		if (Math.min(dfy1, dfy2) > 0)
		{
			pDistanceY += Math.min(dfy1, dfy2);
		}

		if (Math.max(dfy1, dfy2) < 0)
		{
			pDistanceY += Math.max(dfy1, dfy2);
		}

		if (Math.min(dfx1, dfx2) > 0)
		{
			pDistanceX += Math.min(dfx1, dfx2);
		}

		if (Math.max(dfx1, dfx2) < 0)
		{
			pDistanceX += Math.max(dfx1, dfx2);
		}

		matrix.postTranslate(pDistanceX, pDistanceY);
		applyMatrix(matrix);
	}

	/** Determine the space between the first two fingers */
	private float spacing(MotionEvent event)
	{
		// Reads pointers 0 and 1, so this is only called when at least two pointers are down.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Calculate the point right in the middle of two touch points */
	private void midPoint(PointF point, MotionEvent event)
	{
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	private class GestureHandler extends Handler
	{
		public static final int LONG_PRESS 		= 1;
		public static final int TAP_CONFIRMED 	= 2;
		public static final int DOUBLE_TAP 		= 3;

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case LONG_PRESS:
				// view.performLongClick would call onLongClick
				view.performLongClick();
				break;
			case TAP_CONFIRMED:
				// A view outside a video activity (export image preview) has no action bar to
				// toggle.
				if (activity != null)
				{
					activity.toggleActionBar();
				}
				break;
			case DOUBLE_TAP:
				LogHelper.logDebug(TAG, "Double tap ! DigitalZoom="+digitalZoom+ " fullScreen = "+fullScreen + " defaultScale=" + defaultScale + " strechedScale=" + stretchedScale);
				if (digitalZoom)
				{
					// Alternates between fit and fill: any scale other than the default returns to
					// the default, and the default itself jumps to stretchedScale.
					if(scale != defaultScale)
					{
						scale = defaultScale;
					}
					else
					{
						scale = stretchedScale;
					}
					fitImage();
				}
				else if (!digitalZoom && (zoomController != null))
				{

			        zoomController.onZoomGesture(imageHeader);
				}
				break;
			default:
				// Any other message code is treated as a programming error.
				throw new RuntimeException("Unknown message " + msg);
			}
		}
	}

	public abstract void applyMatrix(Matrix matrix);

	/**
	 * Returns the matrix in the units shared between helpers, which syncFrom in the subclasses
	 * reads.
	 */
	public abstract Matrix getImageMatrix2();

	public abstract int getImageWidth();

	public abstract int getImageHeight();

	public boolean isDigitalZoom()
	{
		return digitalZoom;
	}

	public void setActivity(AbstractVideoActivity pActivity)
	{
		this.activity = pActivity;
		
		// The controller is created in the subclass's initialize, so calling this earlier leaves
		// the controller without the activity.
		if (this.zoomController != null)
		{
			this.zoomController.setActivity(pActivity);
		}
	}
	
	public int getViewHeight()
	{
		return viewHeight;
	}

	public int getViewWidth()
	{
		return viewWidth;
	}

	public boolean isInitialized()
	{
		return initialized;
	}

	private void swipeVideo(boolean left)
	{
        LogHelper.logDebug(TAG, "swipeVideo left="+left);

        // Only these four activity types react to a swipe; with any other activity, or none, it is
        // just logged.
        if (this.activity instanceof FullScreenActivity)
        {
        	((FullScreenActivity)this.activity).switchCamera(left);
		}
        else if (this.activity instanceof CameraPreviewActivity)
        {
        	((CameraPreviewActivity)this.activity).switchCamera(left);
        }
        else if (this.activity instanceof InvestigationCameraPreviewActivity)
        {
        	((InvestigationCameraPreviewActivity)this.activity).switchCamera(left);
        }
        else if (this.activity instanceof PlaybackActivity)
        {
        	((PlaybackActivity)this.activity).switchCamera(left);
        }
	}

}
