package com.velvoza.ltsb.video;

import android.graphics.Matrix;
import android.view.TextureView;

/**
 * Zoom helper for TextureView objects, extending {@link VideoZoomHelper}.
 */
public class TextureViewZoomHelper extends VideoZoomHelper {
	
	private int imageWidth2;
	private int imageHeight2;

	/**
	 * Specifies the image transform for the image to be placed inside the TextureView -- i.e. how the
	 * effective view image without zooming.
	 */
	private Matrix baseTransform = new Matrix();
	
	/** Transform controlled by the zoom helper (including pinch zooming). */
	private Matrix transform = new Matrix();

	/**
	 * @param pView
	 *            The TextureView to which the helper is applied
	 */
	public TextureViewZoomHelper(TextureView pView)
	{
		this.view = pView;
	}
	
	@Override
	public void applyMatrix(Matrix pMatrix)
	{
		// The zoom transform is kept apart from the base so getImageMatrix2 returns only the zoom
		// part.
		transform.set(pMatrix);
		
		final Matrix concatenated = new Matrix();
		// baseTransform is applied first, then the zoom transform.
		concatenated.setConcat(transform, baseTransform);
		
		((TextureView)this.view).setTransform(concatenated);
		
		this.view.invalidate();
	}
	
	@Override
	public Matrix getImageMatrix2()
	{
		// Returns the internal matrix itself; changing it changes this helper's state.
		return transform;
	}

	@Override
	public int getImageWidth()
	{
		return imageWidth2;
	}

	@Override
	public int getImageHeight()
	{
		return imageHeight2;
	}

	public void setImageWidth(int width)
	{
		this.imageWidth2 = width;
	}

	public void setImageHeight(int height)
	{
		this.imageHeight2 = height;
	}

	public void setBaseTransform(Matrix pBaseTransform)
	{
		// Copied, so the caller may reuse its matrix; it takes effect on the next applyMatrix.
		baseTransform.set(pBaseTransform);
	}

	public void syncFrom(ImageViewZoomHelper pOriginHelper)
	{
		matrix.set(pOriginHelper.getImageMatrix2());

		// The origin's matrix from getImageMatrix2 is already divided by zoomScale, so the scalar
		// values are divided to match.
		this.scale = pOriginHelper.scale/pOriginHelper.zoomScale;
		this.minScale = pOriginHelper.minScale/pOriginHelper.zoomScale;
		this.defaultScale = pOriginHelper.defaultScale/pOriginHelper.zoomScale;
		this.stretchedScale = pOriginHelper.stretchedScale/pOriginHelper.zoomScale;
		
		applyMatrix(matrix);
	}

}
