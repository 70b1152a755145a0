package com.velvoza.ltsb.ux

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.widget.ScrollView

class LockableScrollView : ScrollView {
    private var scrollable = true

    constructor(ctx: Context) : super(ctx)

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs)

    private fun setScrollable(enabled: Boolean) {
        scrollable = enabled
    }

    fun setScrollingEnabled(enabled: Boolean) {
        Log.d("BOP","scroll status -"+enabled)
        scrollable = enabled
    }

    /**
     * Only ACTION_DOWN is refused when locked; returning false there means this view gets no later
     * events of that gesture.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN ->                 // if we can scroll pass the event to the superclass
                return if (scrollable) super.onTouchEvent(ev) else scrollable
            else -> return super.onTouchEvent(ev)
        }
    }

    /**
     * While locked, never intercept, so children keep every touch.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean { // Don't do anything with intercepted touch events if
// we are not scrollable
        return if (!scrollable) false else super.onInterceptTouchEvent(ev)
    }
}
