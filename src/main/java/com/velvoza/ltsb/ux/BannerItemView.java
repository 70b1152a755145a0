/*
 * Renders one banner entry as a single-line, vertically centred label with fixed side padding and
 * an optional leading icon decoded from Base64 text. The icon is downsampled and sized to the row
 * height minus a small inset on each side, and it keeps its aspect ratio. Once the view has a
 * measured width, it keeps that width and takes only the height from later measure passes. Two
 * plain values, a speed and a refresh interval, are stored for the scrolling container, which
 * turns them into per-item durations.
 */
package com.velvoza.ltsb.ux;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BannerItemView extends TextView {
	private int itemSpeed;
	private int refreshInterval;
	private int paddingStart;
	private int innerPadding;
	public BannerItemView(Context context) {
		super(context);
		init();
	}

	public BannerItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setIncludeFontPadding(false);
		initPadding();
		setSingleLine();
		setGravity(Gravity.CENTER_VERTICAL);
	}
	
	private void initPadding() {
		paddingStart = dpToPx(10);
		innerPadding = dpToPx(4);
		setPadding(paddingStart, 0, paddingStart, 0);
	}

	public void setBase64Image(String Base64Image, int maxHeight) {
		if(Base64Image != null) {
			// Leaves innerPadding above and below the icon: with maxHeight 136 px and innerPadding
			// 8 px, the icon is 120 px tall.
			int height = maxHeight - innerPadding * 2;
			byte[] decodedString = Base64.decode(Base64Image, Base64.DEFAULT);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// This first decode only fills outWidth and outHeight, so the source height is known
			// before any pixels are allocated.
			BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);
			// This is the integer ratio of source height to target height. A 480 px image with a
			// 120 px target gives 4, so the decoder keeps every fourth pixel. A source shorter
			// than the target gives 0, which the decoder treats as 1.
			options.inSampleSize = options.outHeight / height;
			options.inJustDecodeBounds = false;
			Bitmap iconBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);
			if(iconBitmap != null) {
				// Width follows the decoded aspect ratio: a 200×100 bitmap at height 120 gets
				// width 240.
				int width = (int) ((float) height * ((float) iconBitmap.getWidth() / (float) iconBitmap.getHeight()));
				BitmapDrawable icon = new BitmapDrawable(getResources(), iconBitmap);
				// The bounds, not the bitmap size, set the drawn size; setCompoundDrawables needs
				// bounds to be set.
				icon.setBounds(0, 0, width, height);
				setCompoundDrawables(icon, null, null, null);
				setCompoundDrawablePadding(paddingStart);
			}
		}
	}
	
	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The scroll container measures each item once at its natural size and sums those widths
		// into its own layout. Later passes keep that width and only adopt the height the parent
		// offers. The first pass falls through to normal text measuring.
		if(getMeasuredWidth() != 0) {
			int height = MeasureSpec.getSize(heightMeasureSpec);
			setMeasuredDimension(getMeasuredWidth(), height);
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public int getItemSpeed() {
		return itemSpeed;
	}

	public void setItemSpeed(int itemSpeed) {
		this.itemSpeed = itemSpeed;
	}

	public int getRefreshInterval() {
		return refreshInterval;
	}

	public void setRefreshInterval(int refreshInterval) {
		this.refreshInterval = refreshInterval;
	}
}
