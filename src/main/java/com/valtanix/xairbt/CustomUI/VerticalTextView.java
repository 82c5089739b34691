/*
 * A TextView drawn turned a quarter turn: measurement and frame swap width and height, and drawing
 * rotates the canvas 90 degrees clockwise or counter-clockwise. The direction comes from the first
 * VerticalTextView styleable attribute, topDown by default.
 */
package com.valtanix.xairbt.CustomUI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.valtanix.xairbt.R;

public class VerticalTextView extends TextView {
    final boolean topDown;

    public VerticalTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.VerticalTextView, 0, 0);
        try {
            topDown = typedArray.getBoolean(0, true);
        } finally {
            typedArray.recycle();
        }

        int gravity = getGravity();
        // Keeps the horizontal gravity but forces top, which after rotation anchors text at one
        // end.
        setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with swapped specs as if horizontal, then swaps the result back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // The frame keeps its origin but swaps width and height, matching onMeasure.
        return super.setFrame(l, t, l+(b-t), t+(r-l));
    }

    @Override
    public void draw(Canvas canvas) {
        if(topDown) {    //draw from top to down
            canvas.translate(getHeight(), 0);
            canvas.rotate(90);
        }else{  //draw from bottom to up
            canvas.translate(0, getWidth());
            canvas.rotate(-90);
        }

        // The clip uses the unrotated text size in the rotated coordinates.
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());
        super.draw(canvas);
        canvas.restore();
    }
}
