/*
 * Adapts the shared touch-zoom logic to an ImageView by reading and writing the view's image
 * matrix. getImageMatrix2 divides this view's scale by zoomScale to give the matrix shared with
 * other helpers, and syncFrom multiplies it back. In digital-zoom mode, showBitmap puts each frame
 * straight into the view and lets the frame header drive setSize. Otherwise frames go through the
 * VideoZoomController that initialize creates, and a header is built from the bitmap when none has
 * arrived.
 */
package com.velvoza.ltsb.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.velvoza.xpmobilesdk.communication.Communicator;

/**
 * Zoom helper for ImageView objects, extending {@link VideoZoomHelper}.
 */
public class ImageViewZoomHelper extends VideoZoomHelper
{

	/**
	 * Scale factor between this helper's image matrix and the matrix shared with other
	 * zoom helpers.
	 */
	float zoomScale = 1;

	/**
	 * @param pView
	 *            The ImageView to which the helper is applied
	 */
	public ImageViewZoomHelper(ImageView pView)
	{
		this.view = pView;
	}

	@Override
	public void initialize(Context pContext) {
		((ImageView)view).setScaleType(ImageView.ScaleType.MATRIX);
		super.initialize(pContext);

		if (!digitalZoom)
		{
			// Outside digital zoom the view must be a CustomImageView, or this cast throws a
			// ClassCastException.
			zoomController = new VideoZoomController((CustomImageView)view);
		}
	}

	@Override
	public Matrix getImageMatrix2()
	{
		Matrix m = new Matrix();
		m.set(((ImageView)this.view).getImageMatrix());

		float[] values = new float[9];
		m.getValues(values);
		float dx = values[Matrix.MTRANS_X];
		float dy = values[Matrix.MTRANS_Y];

		// setScale replaces the whole matrix, so only scale and translation survive; for example,
		// scale 3 with zoomScale 1.5 gives 2, and the saved translation is re-added unchanged.
		m.setScale(values[Matrix.MSCALE_X]/zoomScale, values[Matrix.MSCALE_Y]/zoomScale);
		m.postTranslate(dx, dy);

		return m;
	}

	@Override
	public void applyMatrix(Matrix pMatrix)
	{
		((ImageView) view).setImageMatrix(pMatrix);
	}

	@Override
	public int getImageHeight()
	{
		Drawable drawable = ((ImageView) view).getDrawable();

		if (drawable == null)
		{
			return -1;
		}
		else
		{
			// The intrinsic size is also cached in the inherited field, which setSize and scrollBy
			// refresh through this method.
			imageHeight = drawable.getIntrinsicHeight();
			return imageHeight;
		}
	}
	@Override
	public int getImageWidth()
	{
		Drawable drawable = ((ImageView) view).getDrawable();

		if (drawable == null)
		{
			return -1;
		}
		else
		{
			imageWidth = drawable.getIntrinsicWidth();
			return imageWidth;
		}
	}

	public void showBitmap(Bitmap bitmap, Communicator.FrameHeader pFrameHeader)
	{
		ImageView imageView = (ImageView) view;
		
		// Set the image Size according to the header information received.
		setImageHeader(pFrameHeader);

		// The header above is stored even when the bitmap is null, so a header-only call still
		// updates later zoom calculations.
		if (bitmap != null)
		{
			if (digitalZoom)
			{
				imageView.setImageBitmap(bitmap);
				
				if (pFrameHeader != null)
				{
					if (pFrameHeader.getImageWidth() != 0)
					{
						if (pFrameHeader.getImageHeight() != 0)
						{
							imageHeight = pFrameHeader.getImageHeight();
							imageWidth = pFrameHeader.getImageWidth();
							// setSize re-reads the image size from the drawable that was just set,
							// so the header values matter here only as the sizes handed to the
							// controller path.
							setSize(imageWidth, imageHeight, viewWidth, viewHeight);
						}
					}
				}
			}
			else
			{
				if (zoomController != null)
				{
					if (this.imageHeader == null)
					{
						// Create a dummy framHeader.
						Communicator mCom = new Communicator(null);
						// This header is built once and reused for later frames until
						// setImageHeader replaces it with a real one.
						this.imageHeader = mCom.new FrameHeader(this.imageWidth, this.imageHeight, bitmap.getWidth(), bitmap.getHeight());
						Log.w("ImageViewZoomHelper", "Received image, without headers. Creating header with imagewidth and imageheight.");
					}
					
					zoomController.setBitmap(bitmap, this.imageHeader);
				}
				else
				{
					// This branch is reached only when no controller exists, so the frame is shown
					// without controller-driven zoom.
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}
	
	public void syncFrom(VideoZoomHelper pOriginHelper)
	{
		matrix.set(pOriginHelper.getImageMatrix2());
		
		float[] values = new float[9];
		matrix.getValues(values);
		// Scales the shared matrix back into this view's units: with a shared scale of 2 and
		// zoomScale 1.5 the applied scale is 3, and the translation stays as read.
		matrix.setScale(values[Matrix.MSCALE_X]*zoomScale, values[Matrix.MSCALE_Y]*zoomScale);
		matrix.postTranslate(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
		
		// The origin's scale limits are multiplied by zoomScale too, so later pinch clamping and
		// double-tap toggling work in this view's units.
		this.scale = pOriginHelper.scale*zoomScale;
		this.minScale = pOriginHelper.minScale*zoomScale;
		this.defaultScale = pOriginHelper.defaultScale*zoomScale;
		this.stretchedScale = pOriginHelper.stretchedScale*zoomScale;
		
		applyMatrix(matrix);
	}
	
	public void setZoomScale(float pZoomScale)
	{
		// This must be nonzero, because getImageMatrix2 divides by it. The new value only affects
		// later getImageMatrix2 and syncFrom calls; nothing is reapplied here.
		this.zoomScale = pZoomScale;
	}
	
	public float getZoomScale()
	{
		return this.zoomScale;
	}
}
