/*
 * Makes a ViewPager whose swipe paging is off until setPagingEnabled(true) turns on normal touch
 * handling; pages can still be changed from code.
 */
package com.valtanix.xairbt.CustomUI;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NonTouchViewPager extends ViewPager {

    private boolean touchEnabled;

    public NonTouchViewPager(Context context) {
        super(context);
        touchEnabled = false;
    }

    public NonTouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchEnabled = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When touch is disabled, returning false from both handlers means the pager neither
        // consumes nor intercepts touches.
        if (touchEnabled) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (touchEnabled) {
            return super.onInterceptTouchEvent(event);
        } else {
            return false;
        }
    }

    public void setPagingEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }
}
