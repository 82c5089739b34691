/*
 * Clips a FrameLayout and all of its children to a rounded rectangle the size of the view. The
 * radius starts at 6 dp and can be changed in pixels with setCornerRadius or in dp with
 * setCornerRadiusDp; both trigger a redraw.
 */
package com.valtanix.xairbt.CustomUI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

public class RoundedCornerLayout extends FrameLayout {

    private static final float CORNER_RADIUS = 6;
    /**
     * cornerRadius is in pixels and is used for both the x and the y radius of every corner.
     */
    private float cornerRadius;
    /**
     * clipBounds is reused across draws and reset to the view's current size each time.
     */
    private Rect clipBounds;

    public RoundedCornerLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        invalidate();
    }

    public void setCornerRadiusDp(float dp) {
        // Converts dp to pixels using the screen density, so 3 dp on a screen with density 2.0
        // gives 6 px.
        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getContext().getResources().getDisplayMetrics());
        invalidate();
    }

    private void init(Context context, AttributeSet attributeSet, int defStyle) {
        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                CORNER_RADIUS, context.getResources().getDisplayMetrics());
        clipBounds = new Rect();
    }

    @Override
    public void draw(Canvas canvas) {
        // The clip follows the view's own bounds, not the canvas clip, which a scrolling parent or
        // a partial redraw may narrow. Save and restore keep the rounded clip from affecting
        // anything drawn after this view.
        int save = canvas.save();

        clipBounds.set(0, 0, getWidth(), getHeight());

        // A new Path is built on every draw, so changes to size or radius apply on the next draw.
        Path clip = new Path();
        RectF rectF = new RectF(clipBounds.left, clipBounds.top, clipBounds.right, clipBounds.bottom);
        clip.addRoundRect(rectF, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(clip);

        super.draw(canvas);

        canvas.restoreToCount(save);
    }
}
