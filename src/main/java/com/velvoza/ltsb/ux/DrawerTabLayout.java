/*
 * Lets touches on the tab strip control the activity's drawer: a press locks the layout with id
 * drawer_layout open and a release unlocks it. The activity is found by unwrapping the view's
 * context, and each intercepted event is also passed to the layout's own touch handling while
 * interception is still declined.
 */
package com.velvoza.ltsb.ux;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velvoza.ltsb.R;

/***
 * A class used to lock the drawer navigation menu while a Tab is touched.
 */

public class DrawerTabLayout extends TabLayout {

    /**
     * Constructor
     *
     * @param context
     */
    public DrawerTabLayout(Context context) {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context
     * @param attrs
     */
    public DrawerTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     *
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public DrawerTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // The action is compared unmasked, so only plain down and up events match; other actions
        // leave the lock mode unchanged.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_UP:
                if(getActivity().findViewById(R.id.drawer_layout) != null)
                    ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                break;
            case MotionEvent.ACTION_DOWN:
                if(getActivity().findViewById(R.id.drawer_layout) != null)
                    ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                break;
        }

        // Handling the event here lets the tab layout still react even though returning false
        // leaves the event to the child tabs.
        onTouchEvent(motionEvent);
        return false;
    }

    /**
     * Function to return acivity if is available.
     * @return activity component
     */
    @Nullable
    private Activity getActivity() {
        Context context = getContext();
        // Wrappers such as themed contexts may surround the activity, so base contexts are
        // unwrapped until an Activity appears; null comes back if the chain ends first.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

}
