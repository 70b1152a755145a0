package com.velvoza.ltsb.ux;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velvoza.ltsb.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A {@link View.OnTouchListener} that makes the list items in a {@link ListView}
 * dismissable. {@link ListView} is given special treatment because by default it handles touches
 * for its list items... i.e. it's in charge of drawing the pressed state (the list selector),
 * handling list item clicks, etc.
 * <p/>
 * <p>While an item is being swiped, the given {@link SwipeRefreshLayout} is disabled and the
 * drawer of the hosting {@link MainSpinnerActivity} is locked.</p>
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {
    // Cached ViewConfiguration and system-wide constant values
    private int swipeSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private long animDuration;

    private int viewWidth = 1; // 1 and not 0 to prevent dividing by zero

    private int touchSlop;
    private float downX;
    private float downY;
    private boolean swiping;
    private VelocityTracker velocityTracker;
    private int downPosition;
    private View downView;
    private ListView listView;
    private DismissCallback dismissCallback;
    private boolean paused;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The callback interface used by {@link SwipeDismissTouchListener} to inform its client
     * about a successful dismissal of one or more list item positions.
     */
    public interface DismissCallback {
        /**
         * Called to determine whether the given position can be dismissed.
         */
        boolean canDismiss(int position);

        /**
         * Called when the user has indicated they she would like to dismiss one or more list item
         * positions.
         *
         * @param listView             The originating {@link ListView}.
         * @param reverseSortedPositions An array of positions to dismiss, sorted in descending
         *                             order for convenience.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    /**
     * Constructs a new swipe-to-dismiss touch listener for the given list view.
     *
     * @param listView         The list view whose items should be dismissable.
     * @param dismissCallback The callback to trigger when the user has indicated that she would
     *                         like to dismiss one or more list items.
     * @param swipeRefreshLayout The refresh layout that is disabled while an item is swiped.
     */
    public SwipeDismissTouchListener(ListView listView, DismissCallback dismissCallback, SwipeRefreshLayout swipeRefreshLayout) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        this.swipeRefreshLayout = swipeRefreshLayout;
        touchSlop = vc.getScaledTouchSlop();
        // A fling counts only at 16 times the platform minimum velocity or more.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animDuration = listView.getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.dismissCallback = dismissCallback;
    }


    private List<PendingDismiss> pendingDismisses = new ArrayList<>();
    private int dismissesInProgress = 0;

    /**
     * Queues the view for dismissal and runs a ValueAnimator from its height to 1 over
     * animDuration. The callback fires only when the last running dismissal ends, with all queued
     * positions at once.
     */
    private void animateDismiss(final View dismissView, final int dismissPosition) {
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        final int originalHeight = dismissView.getHeight();

        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animDuration);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Positions are delivered only when this reaches 0, so queued positions are not
                // shifted by a removal while others still animate.
                --dismissesInProgress;
                if (dismissesInProgress == 0) {
                    // No active animations, process all pending dismisses.
                    // Sort by descending position
                    Collections.sort(pendingDismisses);

                    int[] dismissPositions = new int[pendingDismisses.size()];

                    // After the descending sort, index 0 holds the highest position: pending 2, 7,
                    // 4 give [7, 4, 2].
                    for (int i = pendingDismisses.size() - 1; i >= 0; i--) {
                        dismissPositions[i] = pendingDismisses.get(i).position;
                    }

                    dismissCallback.onDismiss(listView, dismissPositions);
                    // Reset downPosition so that ACTION_UP does not start a second dismiss
                    downPosition = AdapterView.INVALID_POSITION;

                    // The list reuses these views, so translation, alpha and height are restored
                    // before they show other rows.
                    for (PendingDismiss pendingDismiss : pendingDismisses) {
                        pendingDismiss.view.setAlpha(1f);
                        pendingDismiss.view.setTranslationX(0);
                        ViewGroup.LayoutParams lp = pendingDismiss.view.getLayoutParams();

                        lp.height = originalHeight;

                        pendingDismiss.view.setLayoutParams(lp);
                    }

                    // Send a cancel event
                    long time = SystemClock.uptimeMillis();
                    MotionEvent cancelEvent = MotionEvent.obtain(time, time,
                            MotionEvent.ACTION_CANCEL, 0, 0, 0);

                    // Resets the list's own touch state after the adapter has changed under the
                    // gesture.
                    listView.dispatchTouchEvent(cancelEvent);

                    pendingDismisses.clear();
                }
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

            }
        });

        pendingDismisses.add(new PendingDismiss(dismissPosition, dismissView));

        animator.start();
    }

    /**
     * Returns false except while a swipe moves a row, so the list still handles taps, scrolling
     * and selection.
     */
    public boolean onTouch(View view, MotionEvent motionEvent) {

        motionEvent.getPointerId(motionEvent.getActionIndex());

        // viewWidth starts at 1 and is read from the list until the list reports a width of at
        // least 2.
        if (viewWidth < 2) {
            viewWidth = listView.getWidth();
        }
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (paused) {
                    return false;
                }

                // The drawer is locked for the whole gesture so a horizontal drag moves the row,
                // not the drawer; ACTION_UP and ACTION_CANCEL unlock it. The list's context must
                // be a MainSpinnerActivity.
                if (((MainSpinnerActivity) listView.getContext()).findViewById(R.id.drawer_layout) != null) {
                    ((DrawerLayout) ((MainSpinnerActivity) listView.getContext()).findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                }

                // Find the child view that was touched (perform a hit test)
                Rect rect = new Rect();
                int childCount = listView.getChildCount();
                int[] listViewCoordinates = new int[2];
                listView.getLocationOnScreen(listViewCoordinates);
                // Raw screen coordinates minus the list's screen position give list-relative
                // coordinates for getHitRect.
                int x = (int) motionEvent.getRawX() - listViewCoordinates[0];
                int y = (int) motionEvent.getRawY() - listViewCoordinates[1];
                View child;
                for (int i = 0; i < childCount; i++) {
                    child = listView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        downView = child;
                        break;
                    }
                }

                if (downView != null) {
                    downX = motionEvent.getRawX();
                    downY = motionEvent.getRawY();
                    downPosition = listView.getPositionForView(downView);
                    // Rows the callback rejects get no velocity tracker, so MOVE and UP ignore the
                    // gesture.
                    if (dismissCallback.canDismiss(downPosition)) {
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(motionEvent);
                    } else {
                        downView = null;
                    }
                }
                return false;
            }

            case MotionEvent.ACTION_UP: {

                if (((MainSpinnerActivity) listView.getContext()).findViewById(R.id.drawer_layout) != null) {
                    ((DrawerLayout) ((MainSpinnerActivity) listView.getContext()).findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }

                if (velocityTracker == null) {
                    break;
                }

                float deltaX = motionEvent.getRawX() - downX;
                velocityTracker.addMovement(motionEvent);
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // A drag longer than a sixth of the width dismisses: at width 720 it needs more
                // than 120 px. Otherwise a fast, mostly horizontal fling in the drag direction
                // dismisses.
                if (Math.abs(deltaX) > viewWidth / 6 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && swiping) {
                    // dismiss only if flinging in the same direction as dragging
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityTracker.getXVelocity() > 0;
                }
                if (dismiss && downPosition != ListView.INVALID_POSITION) {
                    // dismiss
                    final View downView = this.downView; // downView gets null'd before animation ends

                    final int downPosition = this.downPosition;
                    ++dismissesInProgress;

                    downView.animate()
                            .translationX(dismissRight ? viewWidth : -viewWidth)
                            .alpha(0).setDuration(animDuration).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    animateDismiss(downView, downPosition);
                                }
                            });

                } else {
                    // cancel
                    downView.animate().translationX(0).alpha(1)
                            .setDuration(animDuration)
                            .setListener(null);
                }

                velocityTracker.recycle();
                velocityTracker = null;
                downX = 0;
                downY = 0;
                downView = null;
                downPosition = ListView.INVALID_POSITION;
                swiping = false;

                // A near-still touch, under 4 px, on the swipe text or the undo arrow is passed on
                // as a click.
                if (Math.abs(deltaX) < 4 && (view.getId() == R.id.textForSwipe || view.getId() == R.id.undoArrow)) {
                    view.performClick();
                    break;
                }

                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (((MainSpinnerActivity) listView.getContext()).findViewById(R.id.drawer_layout) != null) {
                    ((DrawerLayout) ((MainSpinnerActivity) listView.getContext()).findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }

                if (velocityTracker == null) {
                    break;
                }

                if (downView != null && swiping) {
                    // cancel
                    downView.animate().translationX(0).alpha(1)
                            .setDuration(animDuration)
                            .setListener(null);
                }
                velocityTracker.recycle();
                velocityTracker = null;
                downX = 0;
                downY = 0;
                downView = null;
                downPosition = ListView.INVALID_POSITION;
                swiping = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {

                if (velocityTracker == null || paused) {
                    break;
                }

                swipeRefreshLayout.setEnabled(false);

                velocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;
                // Swiping starts once the horizontal move reaches touch slop and the vertical move
                // is at most half of it: dx 30 allows dy up to 15.
                if (Math.abs(deltaX) >= touchSlop && Math.abs(deltaY) <= Math.abs(deltaX) / 2) {
                    swiping = true;
                    // The slop is subtracted from the translation so the row doesn't jump by
                    // touchSlop when swiping starts.
                    swipeSlop = (deltaX > 0 ? touchSlop : -touchSlop);
                    // Stops parents such as the refresh layout from intercepting the rest of the
                    // gesture.
                    listView.requestDisallowInterceptTouchEvent(true);

                    // Cancel ListView's touch(un-highlighting the item)
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (motionEvent.getActionIndex()
                                    << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (swiping) {
                    downView.setTranslationX(deltaX - swipeSlop);
                    // Alpha reaches 0 at half the width: at width 720, dx 180 gives 0.5.
                    downView.setAlpha(Math.max(0f, Math.min(
                            1f, 1f - 2f * Math.abs(deltaX) / viewWidth)));
                    return true;
                }
                break;
            }
            default: {
                break;
            }
        }

        // Pull-to-refresh, disabled by any tracked move, is enabled again whenever the list is
        // empty or its first row is at the top.
        if (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() == 0) {
            swipeRefreshLayout.setEnabled(true);
        }

        return false;
    }

    /**
     * A row waiting for the dismiss callback, with its list position.
     */
    class PendingDismiss implements Comparable<PendingDismiss> {
        public int position;
        public View view;

        /**
         * other minus this sorts by descending position; list positions stay far from int limits,
         * so the subtraction cannot overflow.
         */
        public int compareTo(PendingDismiss other) {
            // Sort by descending position
            return other.position - position;
        }

        public PendingDismiss(int position, View view) {
            this.position = position;
            this.view = view;
        }
    }
}
