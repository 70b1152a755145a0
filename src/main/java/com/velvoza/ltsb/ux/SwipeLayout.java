package com.velvoza.ltsb.ux;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Container that lets the user pull its content vertically past the edge to ask for the next or
 * previous page. A drag from the bottom edge (finger moving up, content already at its end) and a
 * drag from the top edge (finger moving down, content at its start) are the two gestures; the drag
 * edge decides which of them are allowed. A pull longer than a quarter of the height reports
 * the edge to the listener; a shorter one springs back.
 */
public class SwipeLayout extends FrameLayout {

	public interface OnSwipeLayoutListener {
		void onSwiped(DragEdge dragEdge);
	}

	public enum DragEdge {
		TOP, BOTTOM, TOP_BOTTOM
	}

	private DragEdge dragEdge = DragEdge.TOP_BOTTOM;
	private boolean enablePullToAction = true;
	private OnSwipeLayoutListener listener;

	private final int touchSlop;
	private float downY;
	private float downX;
	/** The edge being dragged, or null while no pull is in progress. */
	private DragEdge activeEdge = null;
	private float pullDistance = 0;

	public SwipeLayout(Context context) {
		this(context, null);
	}

	public SwipeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnSwipeLayoutListener(OnSwipeLayoutListener listener) {
		this.listener = listener;
	}

	public void setDragEdge(DragEdge dragEdge) {
		this.dragEdge = dragEdge;
	}

	public DragEdge getDragEdge() {
		return dragEdge;
	}

	public void setEnablePullToAction(boolean enable) {
		this.enablePullToAction = enable;
	}

	private boolean allows(DragEdge edge) {
		return dragEdge == edge || dragEdge == DragEdge.TOP_BOTTOM;
	}

	/**
	 * True when some descendant can still scroll in that direction (positive = towards the end),
	 * so the gesture belongs to it rather than to the pull.
	 */
	private static boolean canScroll(View view, int direction) {
		if (view.getVisibility() != VISIBLE) {
			return false;
		}
		if (view.canScrollVertically(direction)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (canScroll(group.getChildAt(i), direction)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Which edge a vertical move of dy starts to pull, or null if none may be pulled.
	 */
	private DragEdge edgeFor(float dy) {
		if (dy < 0 && allows(DragEdge.BOTTOM)) {
			for (int i = 0; i < getChildCount(); i++) {
				if (canScroll(getChildAt(i), 1)) return null;
			}
			return DragEdge.BOTTOM;
		}
		if (dy > 0 && allows(DragEdge.TOP)) {
			for (int i = 0; i < getChildCount(); i++) {
				if (canScroll(getChildAt(i), -1)) return null;
			}
			return DragEdge.TOP;
		}
		return null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isEnabled() || !enablePullToAction) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				activeEdge = null;
				break;
			case MotionEvent.ACTION_MOVE:
				float dy = ev.getY() - downY;
				float dx = ev.getX() - downX;
				if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
					activeEdge = edgeFor(dy);
					return activeEdge != null;
				}
				break;
			default:
				break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled() || !enablePullToAction) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				activeEdge = null;
				// Taken so that the following moves arrive here when no child wants them.
				return true;
			case MotionEvent.ACTION_MOVE: {
				float dy = ev.getY() - downY;
				if (activeEdge == null) {
					if (Math.abs(dy) <= touchSlop) return true;
					activeEdge = edgeFor(dy);
					if (activeEdge == null) return true;
				}
				// Only travel towards the pulled edge counts; half of it moves the content.
				pullDistance = activeEdge == DragEdge.BOTTOM ? Math.max(0, -dy) : Math.max(0, dy);
				translateChildren(activeEdge == DragEdge.BOTTOM ? -pullDistance / 2 : pullDistance / 2);
				return true;
			}
			case MotionEvent.ACTION_UP: {
				DragEdge edge = activeEdge;
				boolean done = edge != null && pullDistance > getHeight() / 4f;
				resetPull();
				if (done && listener != null) {
					listener.onSwiped(edge);
				}
				return true;
			}
			case MotionEvent.ACTION_CANCEL:
				resetPull();
				return true;
			default:
				return true;
		}
	}

	private void translateChildren(float offset) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setTranslationY(offset);
		}
	}

	private void resetPull() {
		activeEdge = null;
		pullDistance = 0;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).animate().translationY(0).setDuration(150).start();
		}
	}
}
