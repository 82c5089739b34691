/*
 * An abstract RelativeLayout that turns touch events into long-press, pan and tap callbacks for
 * subclasses, numbered by the action codes noted below. onTouchEvent reports the end of a gesture
 * on up or cancel, and long-press changes on move, and clears its flags. It then passes each event
 * to a GestureDetector, which reports the start of a long press or pan and each tap. The
 * isLongPressing and isPanning flags track gestures in progress, so an end is reported only for a
 * gesture that began.
 */
package com.valtanix.xairbt.CustomUI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public abstract class TouchGesturesView extends RelativeLayout {

    /**
     * Set when a long press or pan begins, and cleared on up, cancel or setGesturesEnabled; they
     * keep end callbacks from firing for gestures that never began.
     */
    private boolean isLongPressing = false;
    private boolean isPanning = false;
    private boolean tapEnabled = true;
    private boolean gesturesEnabled = true;
    private boolean isLongPressGestureEnabled = false;
    private GestureDetector gestureDetector;

    // actionType: 0 = began, 1 = ended, 2 = changed
    protected void onLongPressGesture(int actionType, MotionEvent motionEvent) {
    }

    /**
     * The distances are the GestureDetector's scroll deltas, previous minus current position; end
     * calls always pass 0 and 0.
     */
    protected void onPanGesture(int actionType, MotionEvent motionEvent, float distanceX, float distanceY) {
    }

    /**
     * Called only with actionType 1, on single tap up, and only while tapEnabled is true.
     */
    protected void onTapGesture(int actionType, MotionEvent motionEvent) {
    }

    public boolean isLongPressing() {
        return isLongPressing;
    }

    public boolean isPanning() {
        return isPanning;
    }

    /**
     * Changes the flag without any callback, so a later up event may or may not send a pan end.
     */
    public void setPanning(boolean panning) {
        isPanning = panning;
    }

    public boolean isTapEnabled() {
        return tapEnabled;
    }

    public boolean isGesturesEnabled() {
        return gesturesEnabled;
    }

    public void setTapEnabled(boolean tapEnabled) {
        this.tapEnabled = tapEnabled;
    }

    public void setLongPressEnabled(boolean longPressEnabled) {
        this.isLongPressGestureEnabled = longPressEnabled;
    }

    /**
     * Whatever value is passed, any gesture in progress is ended with a null event, so subclass
     * callbacks must accept a null MotionEvent.
     */
    public void setGesturesEnabled(boolean gesturesEnabled) {
        this.gesturesEnabled = gesturesEnabled;
        if(isLongPressing) {
            onLongPressGesture(1, null);
            isLongPressing = false;
        }

        if(isPanning) {
            onPanGesture(1, null, 0, 0);
            isPanning = false;
        }
    }

    private void initializeGestures() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public void onLongPress(MotionEvent motionEvent) {
                onLongPressGesture(0, motionEvent);
                isLongPressing = true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                if(tapEnabled) {
                    onTapGesture(1, motionEvent);
                }
                return true;
            }

            @Override
            public boolean onDown(MotionEvent motionEvent) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent motionEvent1, MotionEvent motionEvent2, float distanceX, float distanceY) {
                // The start is reported with the gesture's down event and later changes with the
                // current event.
                if(!isPanning) {
                    onPanGesture(0, motionEvent1, distanceX, distanceY);
                    isPanning = true;
                }else{
                    onPanGesture(2, motionEvent2, distanceX, distanceY);
                }
                return true;
            }
        });
    }

    public TouchGesturesView(Context context) {
        super(context);
        initializeGestures();
    }

    public TouchGesturesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeGestures();
    }

    public TouchGesturesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeGestures();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when disabled leaves the event unconsumed, so no further events of that
        // gesture arrive here.
        if(!gesturesEnabled) {
            return false;
        }

        // Applied on every event so a setLongPressEnabled change takes effect on the next touch.
        gestureDetector.setIsLongpressEnabled(isLongPressGestureEnabled);
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            // End callbacks run before the detector sees the event, and the flags are reset so the
            // next gesture starts fresh.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if(isPanning) {
                    onPanGesture(1, event, 0, 0);
                }
                if(isLongPressing) {
                    onLongPressGesture(1, event);
                }
                isLongPressing = false;
                isPanning = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if(isLongPressing) {
                    onLongPressGesture(2, event);
                }
                break;
        }
        return gestureDetector.onTouchEvent(event);
    }
}
