/*
 * Builds a horizontally scrolling ticker from the banner item list held in application-wide state.
 * Titled items are laid out once, then copies repeating from the start are added until they exceed
 * the larger display dimension. The strip starts shifted left by the first pass's width, so the
 * copies fill the screen. An ObjectAnimator moves the strip's x rightward by one item width per
 * run, timing each run from that item's width, speed and refresh interval. Its end callback chains
 * the next run until the first pass is fully in view, then jumps back so the loop looks seamless.
 * Position, item index and end point are written to the shared state by saveState and read again
 * by showBanner.
 */
package com.velvoza.ltsb.ux;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvoza.ltsb.MainApplication;
import com.velvoza.ltsb.R;
import com.velvoza.ltsb.banner.TimelineItem;

import java.util.List;

public class BannerScrollView extends LinearLayout {
	private static final String TAG = BannerScrollView.class.getSimpleName();
	private ObjectAnimator animator;
	private int contentWidth;
	/**
	 * Incremented once per copy that fillToScreen appends, not once per list item. That makes
	 * getChildCount() - originalItemCount - 1 the last item of the first pass.
	 */
	private int originalItemCount;
	/**
	 * Holds the absolute x the current run animates to. A value of 1 or more means it must be
	 * computed from the current item.
	 */
	private float endPoint;
	private int currentIndex = 0; 
	/**
	 * Set by onAnimationCancel so that the onAnimationEnd following a cancel does not chain
	 * another run; that end callback then clears it.
	 */
	private boolean cancelled = false;
	/**
	 * Holds one full-width scroll duration per child, indexed like the children and rebuilt by
	 * every populate.
	 */
	private long[] itemDurations;
	private long duration;
	private Paint paint = new Paint();
	public BannerScrollView(Context context) {
		super(context);
		init();
	}

	public BannerScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		setId(R.id.bannerScroll);
		setWillNotDraw(false);
		initPaint();
	}
	
	private void initPaint() {
		paint.setStrokeWidth(dpToPx(3));
		paint.setAntiAlias(true);
		paint.setDither(false);
	}
	
	/**
	 * Method sets the end point of the current item.
	 * A target value of 1 or more goes to the end of the current item width.
	 * @param endPoint - value for the end point of the current view.
	 */
	private void setItemEndPoint(float endPoint) {
		if(endPoint >= 1) {
			// Moves by exactly the current item's width: with x at -900 and a 300 px item, the end
			// point is -600.
			this.endPoint = getX() + getChildAt(currentIndex).getMeasuredWidth();
		} else {
			this.endPoint = endPoint;
		}
		
		// Duration depends on the distance to the end point, so it is recomputed after every
		// change to it.
		updateDuration();
	}
	
	private void stopScrolling() {
		if (animator != null) {
			animator.cancel();
		}
	}
	
	private void startScrolling() {
		// Each run gets a fresh animator on the view's x property, starting from the current x.
		animator = ObjectAnimator.ofFloat(this, "x", endPoint);
		animator.setDuration(duration);
		animator.setInterpolator(new LinearInterpolator());
		animator.addListener(new ObjectAnimator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator arg0) {
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				if(!cancelled) {
					// The strip moves right, so lowering the index brings in the item to the left
					// of the one just shown.
					currentIndex--;
					// Once the first item has scrolled in, the strip has moved by the first pass's
					// full width. It now shows the same items the copies showed at -contentWidth,
					// so jumping back and restarting at the last item of the first pass is not
					// visible.
					if(currentIndex < 0) {
						currentIndex = getChildCount() - originalItemCount - 1;
						setX(-contentWidth);
					}
					setItemEndPoint(1);
					animator.setDuration(duration);
					startScrolling();
				} else {
					cancelled = false;
				}
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
				cancelled = true;
			}
		});
		animator.start();
	}
	
	private void updateDuration() {
		// This is the fraction of the current item still to travel. For example, 150 px left of a
		// 300 px item gives 0.5, so the run gets half that item's duration.
		float durationFactor = (float) Math.abs(getX() - endPoint) / getChildAt(currentIndex).getMeasuredWidth();
		duration = (long) (itemDurations[currentIndex] * durationFactor);
	}
	
	private void populate(List<TimelineItem> items) {
		// Rebuilds from scratch on every call; both counters are reset before the items and copies
		// are counted again.
		removeAllViews();
		contentWidth = 0;
		originalItemCount = 0;
		for (int i = 0; i < items.size(); i++) {
			TextView itemView = createItemView(items.get(i));
			if(itemView != null) {
				// Passing the bare UNSPECIFIED constant as both specs gives each item its natural
				// size. BannerItemView keeps that width in later measures.
				itemView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
				contentWidth += itemView.getMeasuredWidth();
				addView(itemView);
			}
		}
		// Copies are appended after the first pass, and their total width becomes extra room on
		// the right.
		int rightPadding = fillToScreen(items);
		// Starts with the first pass off to the left and the copies at the left edge.
		setX(-contentWidth);
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.height = dpToPx(68);
		// The strip is wide enough for the first pass and the copies side by side. The 68 dp
		// height matches the icon height passed in createItemView.
		lp.width = contentWidth + rightPadding;
		setLayoutParams(lp);
		itemDurations = new long[getChildCount()];
		for(int i = 0; i < getChildCount(); i++) {
			BannerItemView child = (BannerItemView) getChildAt(i);
			// Example: a 300 px item at density 2 is 150 dp; with speed 50 and refresh interval
			// 100, its duration is 150 / 50 × 100 = 300.
			itemDurations[i] = computeDuration(child.getMeasuredWidth(), child.getItemSpeed(), child.getRefreshInterval());
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		for(int i = 0; i < getChildCount(); i++) {
			BannerItemView child = (BannerItemView) getChildAt(i);
			// Each child's background comes from setBackgroundColor in createItemView, which is
			// why it is read as a ColorDrawable. A 3 dp line in that color is drawn at the child's
			// left edge, before super.draw, so the children paint over it.
			paint.setColor(((ColorDrawable)child.getBackground()).getColor());
			canvas.drawLine(child.getX(), child.getY(), child.getX(), child.getHeight(), paint);
		}
		super.draw(canvas);
	}
	
	private int fillToScreen(List<TimelineItem> items) {
		int displayWidth = getDisplayBiggerWidthSize();
		int i = 0;
		int rightPadding = 0;
		// Adds list items in order, wrapping to the first, until the copies exceed the larger
		// display dimension. The strip then covers the screen in either orientation. At least one
		// copy is always added when any item has a title.
		while(displayWidth >= rightPadding && contentWidth > 0) {
			if(i >= items.size())
				i = 0;
			TextView itemView = createItemView(items.get(i));
			// The index advances before the null check, so untitled items are skipped rather than
			// retried.
			i++;
			if(itemView == null)
				continue;
			itemView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			rightPadding += itemView.getMeasuredWidth();
			addView(itemView);
			originalItemCount++;
		}
		
		return rightPadding;
	}
	
	private TextView createItemView(TimelineItem bannerItem) {
		String title = bannerItem.getTitle();
		// Untitled items yield null and are left out of both the first pass and the copies.
		if(TextUtils.isEmpty(title)) {
			return null;
		}

		BannerItemView tv = new BannerItemView(getContext());
		tv.setItemSpeed(bannerItem.getTitleSize());
		tv.setRefreshInterval(bannerItem.getDetailSize());
		tv.setText(title);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, bannerItem.getHours());
		tv.setTextColor(bannerItem.getBackgroundColor());
		tv.setBackgroundColor(bannerItem.getTextColor());
		tv.setBase64Image(bannerItem.getNote(), dpToPx(68));

		return tv;
	}
	
	private int dpToPx(int dp) {
		return (int) (dp * getResources().getDisplayMetrics().density);
	}
	
	private int pxToDp(int px) {
		return (int) (px / getResources().getDisplayMetrics().density);
	}
	
	private long computeDuration(int width, int speed, int refreshTime) {
		// Width is converted to dp first, so the duration does not depend on screen density. The
		// integer speed is divided as a double.
		return (long) ((double) pxToDp(width) / (double) speed * refreshTime);
	}
	
	private int getDisplayBiggerWidthSize() {
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// Uses the larger side so the copies still cover the width after rotation.
		return Math.max(size.x, size.y);
	}
	
	public void showBanner(boolean animate) {
		BannerData state = getBannerData();
		// Exits early when the context is not an Activity, when the list is missing or empty, and
		// when no item has a title.
		if(state == null) {
			return;
		}
		List<TimelineItem> items = state.getItems();
		if(items == null || items.isEmpty()) {
			Log.d(TAG, "No banner items");
			return;
		}
		// Cancels the running animator before the children are replaced, because its callbacks
		// read children by currentIndex.
		if (animator != null && animator.isStarted()) {
			animator.cancel();
		}
		populate(items);
		if(getChildCount() == 0) {
			Log.d(TAG, "No banner items with a title");
			return;
		}
		float position = state.getPosition();
		// A position of 1 or more (the BannerData default) means starting fresh at -contentWidth;
		// otherwise the saved x is restored.
		setX(position >= 1 ? -contentWidth : position);
		// An index of -1, also the default, means starting from the last item of the first pass.
		currentIndex = state.getIndex() == -1 ? getChildCount() - originalItemCount - 1 : state.getIndex();
		// A saved end point below 1 is reused as it is, so an interrupted run resumes with its
		// duration scaled to the distance left.
		setItemEndPoint(state.getEndPoint());
		if (animate) {
			showAnimated();
		} else {
			showWithoutAnimation();
		}
		// Reserves the banner's 68 dp height below the activity's content.
		setActivityBottomMargin(dpToPx(68));
	}

	public void saveState() {
		BannerData state = getBannerData();
		if(state != null) {
			// Stores the live x, index and end point so showBanner can resume the same run. The
			// cancel that follows sets the flag that stops the chain.
			state.setPosition(getX());
			state.setIndex(currentIndex);
			state.setEndPoint(endPoint);
		}
		stopScrolling();
	}
	
	public void hideBanner() {
		if (getVisibility() == VISIBLE) {
			// Slides the view down by its own height over 300 ms. Scrolling stops when the slide
			// starts, and the content margin is released when it ends.
			animateTranslation(0, 1, new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					stopScrolling();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					setVisibility(GONE);
					setActivityBottomMargin(0);
				}
			});
		}
	}

	public void showAnimated() {
		setVisibility(VISIBLE);
		// Scrolling starts at the same time as the slide up from one banner height below.
		startScrolling();
		animateTranslation(1, 0, new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
	}
	
	private void showWithoutAnimation() {
		setVisibility(VISIBLE);
		startScrolling();
	}

	private void animateTranslation(int from, int to, Animation.AnimationListener listener) {
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to);
		animation.setDuration(300);
		animation.getFillAfter();
		animation.setAnimationListener(listener);
		startAnimation(animation);
	}

	private void setActivityBottomMargin(int height) {
		Activity activity = (Activity) getContext();
		View decorView = activity.getWindow().peekDecorView();
		if(decorView != null) {
			ViewGroup contentView = (ViewGroup) decorView.findViewById(android.R.id.content);
			if(contentView != null) {
				// Only the first content child that is not a banner gets the margin; the loop
				// returns right after it, and that child's layout params must be margin params.
				for(int i=0; i < contentView.getChildCount(); i++) {
					View childAt = contentView.getChildAt(i);
					if(childAt != null && !(childAt instanceof BannerScrollView)) {
						ViewGroup.MarginLayoutParams mParams = (MarginLayoutParams) childAt.getLayoutParams();
						mParams.bottomMargin = height;
						childAt.setLayoutParams(mParams);

						return;
					}
				}
			}
		}
	}
	
	private BannerData getBannerData() {
		if(getContext() instanceof Activity) {
			// State is kept by the application object, so it outlives any single activity.
			return (((MainApplication) ((Activity)getContext()).getApplication()).getBannerState());
		}
		
		return null;
	}

	/**
	 * Holds the items and the resume state; the defaults of 1, -1 and 1 are the markers showBanner
	 * reads as starting from the beginning.
	 */
	public static class BannerData {
		private List<TimelineItem> items;
		private float position = 1;
		private int index = -1;
		private float endPoint = 1;
		
		public BannerData(List<TimelineItem> items, float position, int index, float endPoint) {
			super();
			this.items = items;
			this.position = position;
			this.index = index;
			this.endPoint = endPoint;
		}
		
		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}
		
		public float getEndPoint() {
			return endPoint;
		}

		public void setEndPoint(float endPoint) {
			this.endPoint = endPoint;
		}

		public List<TimelineItem> getItems() {
			return items;
		}

		public float getPosition() {
			return position;
		}

		public void setItems(List<TimelineItem> items) {
			this.items = items;
		}

		public void setPosition(float position) {
			this.position = position;
		}
	}
}
