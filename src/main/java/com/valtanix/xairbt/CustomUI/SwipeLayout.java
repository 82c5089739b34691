package com.valtanix.xairbt.CustomUI;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row whose surface (its last child) slides sideways, by a horizontal drag or by open(), to
 * reveal the bottom view (its first child) with its buttons. Vertical drags are left to the list.
 */
public class SwipeLayout extends FrameLayout {

    public enum DragEdge { Left }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);
        void onOpen(SwipeLayout layout);
        void onStartClose(SwipeLayout layout);
        void onClose(SwipeLayout layout);
        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);
        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private enum Status { Close, Middle, Open }

    private static final int SlideDuration = 200;

    private ViewDragHelper dragHelper;
    private ValueAnimator slideAnimator;
    private List<SwipeListener> swipeListeners = new ArrayList<>();
    private Status status = Status.Close;
    /**
     * How far the surface is moved from its place; kept so a new layout pass keeps it there.
     */
    private int surfaceOffset;

    public SwipeLayout(Context context) {
        super(context);
        initialize();
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    /**
     * Slides the surface away from the given edge until the bottom view shows.
     */
    public void open(DragEdge dragEdge) {
        slideSurfaceTo(getDragDistance());
    }

    /**
     * Slides the surface back over the bottom view; nothing happens when it is closed.
     */
    public void close() {
        if (status != Status.Close) {
            slideSurfaceTo(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View surfaceView = getSurfaceView();
        if (surfaceView != null && surfaceOffset != 0) {
            surfaceView.offsetLeftAndRight(surfaceOffset);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        View surfaceView = getSurfaceView();
        if (child == getBottomView() && surfaceView != null) {
            // The bottom view shows only where the surface has moved away from it.
            canvas.save();
            canvas.clipRect(0, 0, surfaceView.getLeft(), getHeight());
            boolean result = super.drawChild(canvas, child, drawingTime);
            canvas.restore();
            return result;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    private void initialize() {
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return child == getSurfaceView() && getBottomView() != null;
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return getDragDistance();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                return Math.max(getPaddingLeft(), Math.min(left, getPaddingLeft() + getDragDistance()));
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                return child.getTop();
            }

            @Override
            public void onViewCaptured(View capturedChild, int activePointerId) {
                if (slideAnimator != null) {
                    slideAnimator.cancel();
                }
                // Once the row moves sideways, the list must not take the gesture over.
                getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                surfaceOffsetChanged(left - getPaddingLeft());
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                for (SwipeListener listener : new ArrayList<>(swipeListeners)) {
                    listener.onHandRelease(SwipeLayout.this, xvel, yvel);
                }
                // A fling or a drag past half way opens, anything else closes.
                boolean shouldOpen = xvel > dragHelper.getMinVelocity() ||
                        (xvel >= -dragHelper.getMinVelocity() && surfaceOffset > getDragDistance() / 2);
                slideSurfaceTo(shouldOpen ? getDragDistance() : 0);
            }
        });
    }

    private View getSurfaceView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private View getBottomView() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private int getDragDistance() {
        View bottomView = getBottomView();
        return bottomView != null ? bottomView.getMeasuredWidth() : 0;
    }

    /**
     * Animates the surface to the given offset from its place, reporting every step.
     */
    private void slideSurfaceTo(final int offset) {
        if (getSurfaceView() == null) {
            return;
        }
        if (slideAnimator != null) {
            slideAnimator.cancel();
        }
        slideAnimator = ValueAnimator.ofInt(surfaceOffset, offset);
        slideAnimator.setDuration(SlideDuration);
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int newOffset = (Integer) animation.getAnimatedValue();
                getSurfaceView().offsetLeftAndRight(newOffset - surfaceOffset);
                surfaceOffsetChanged(newOffset);
            }
        });
        slideAnimator.start();
    }

    /**
     * Tells the listeners, in order: onStartOpen or onStartClose when the surface leaves an end,
     * onUpdate for every move, onOpen or onClose when it reaches one.
     */
    private void surfaceOffsetChanged(int offset) {
        surfaceOffset = offset;
        Status previousStatus = status;
        if (offset <= 0) {
            status = Status.Close;
        } else if (offset >= getDragDistance()) {
            status = Status.Open;
        } else {
            status = Status.Middle;
        }
        invalidate();

        for (SwipeListener listener : new ArrayList<>(swipeListeners)) {
            if (previousStatus == Status.Close && status != Status.Close) {
                listener.onStartOpen(this);
            } else if (previousStatus == Status.Open && status != Status.Open) {
                listener.onStartClose(this);
            }
            listener.onUpdate(this, offset, 0);
            if (status == Status.Open && previousStatus != Status.Open) {
                listener.onOpen(this);
            } else if (status == Status.Close && previousStatus != Status.Close) {
                listener.onClose(this);
            }
        }
    }
}
