/*
 * A ViewPager that ignores touch while paging is disabled, which is its default, so pages change
 * only through setCurrentItem calls. It also subtracts the page margin from the new and old widths
 * that it reports to ViewPager.
 */
package com.velvoza.ltsb.ux;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoSwipeViewPager extends ViewPager
{
	private boolean pagingEnabled;
	
	public NoSwipeViewPager(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		pagingEnabled = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (pagingEnabled)
		{
			return super.onTouchEvent(event);
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) 
	{
		if (pagingEnabled)
		{
			return super.onInterceptTouchEvent(event);
		}
		// Returning false here also lets touches reach the child views of the page.
		return false;
	}
	
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) 
	{
		super.onSizeChanged(w - getPageMargin(), h, oldw - getPageMargin(), oldh);
	}

	public void setPagingEnabled(boolean enabled)
	{
		this.pagingEnabled = enabled;
	}
}
