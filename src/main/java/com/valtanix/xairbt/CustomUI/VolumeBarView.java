/*
 * Draws a vertical level meter of 30 stacked segments, lit from the bottom up in proportion to a
 * progress value within settable bounds. Each constructor sets the default 0 to 1 range and then
 * builds the paint, reusable rects and per-segment colours. The two setters run the value through
 * Helpers.clamp and request a redraw from any thread via postInvalidate, and onDraw turns the
 * value into a count of lit segments.
 */
package com.valtanix.xairbt.CustomUI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.valtanix.xairbt.Global.Helpers;
import com.valtanix.xairbt.R;

public class VolumeBarView extends View {
    private Paint paint;
    private float minValue, maxValue, progress;
    private Rect clipBounds, segmentRect;
    private int[] coloursArray;
    private int backgroundColour;
    private int spacing;

    public VolumeBarView(Context context) {
        super(context);
        minValue = 0;
        maxValue = 1;
        initialize();
    }

    public VolumeBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        minValue = 0;
        maxValue = 1;
        initialize();
    }

    public VolumeBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        minValue = 0;
        maxValue = 1;
        initialize();
    }

    private void initialize() {
        progress = 0;
        clipBounds = new Rect();
        segmentRect = new Rect();
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        backgroundColour = getResources().getColor(R.color.black);
        // One colour per segment, with index 0 at the bottom: 18 green, 11 amber and 1 red.
        coloursArray = new int[30];
        for (int i = 0; i < 18; i++) {
            coloursArray[i] = getResources().getColor(R.color.green);
        }
        for (int i = 18; i < 29; i++) {
            coloursArray[i] = getResources().getColor(R.color.amber);
        }
        for (int i = 29; i < 30; i++) {
            coloursArray[i] = getResources().getColor(R.color.red);
        }
        spacing = (int) getResources().getDimension(R.dimen.volumeBarSpacing);
    }

    public void setProgressBounds(float minValue, float maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        // The stored value is run through the clamp again against the new bounds, so narrowing the
        // range takes effect on the current value at once.
        this.progress = Helpers.clamp(this.progress, minValue, maxValue);
        postInvalidate();
    }

    public void setProgress(float progress) {
        this.progress = Helpers.clamp(progress, minValue, maxValue);
        postInvalidate();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.getClipBounds(clipBounds);
        int currentBottom = clipBounds.bottom;
        // Integer division leaves any remainder unused at the top; with a 330 pixel height and
        // spacing 2, each segment is (330 - 58) / 30 = 9.
        int segmentHeight = (clipBounds.height() - spacing * (coloursArray.length - 1)) / coloursArray.length;

        for (int i = 0; i < coloursArray.length; i++) {
            // A segment is lit once progress passes its midpoint, so normalised 0.5 lights every i
            // with i + 0.5 <= 15, which is segments 0 to 14.
            float step = (i + 0.5f) / coloursArray.length;
            float normalisedProgress = (progress - minValue) / (maxValue - minValue);

            if (step <= normalisedProgress) {
                paint.setColor(coloursArray[i]);
            }
            else {
                paint.setColor(backgroundColour);
            }

            segmentRect.set(clipBounds.left, currentBottom - segmentHeight, clipBounds.right, currentBottom);
            canvas.drawRect(segmentRect, paint);
            currentBottom -= segmentHeight + spacing;
        }
    }
}
