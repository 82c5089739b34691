/*
 * Draws a vertical level bar: a rounded outline in the highlight colour with a filled area whose
 * height follows the current value, grown either up from the bottom or out from the centre line.
 * Values come in through setProperties(), setValue() or finger drags via scrollByY(). While
 * isScrolling is set, only forced updates are accepted, so values pushed from outside do not fight
 * a drag; only forced changes reach the delegate. setScrolling(false) hands control back to
 * outside updates.
 */
package com.valtanix.xairbt.CustomUI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.valtanix.xairbt.Global.Constants;
import com.valtanix.xairbt.Global.Helpers;
import com.valtanix.xairbt.R;

public class OverlayFaderView extends View {

    public interface OverlayFaderViewDelegate {
        void faderViewValueChanged(float value);
    }

    private OverlayFaderViewDelegate delegate;


    private int highlightColour;
    private float currentValue;
    private float minValue = 0f;
    private float maxValue = 1f;
    private float minSnapValue = -0.1f;
    private float maxSnapValue = 0.1f;
    private boolean fillFromCenter;

    private float overlayFaderViewStrokeWidth;
    private float overlayFaderViewCornerRadius;

    private boolean isScrolling;

    private Rect clipBounds;
    private RectF rectF;
    private Paint paint;

    public OverlayFaderView(Context context) {
        super(context);
        initialize();
    }

    public OverlayFaderView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public OverlayFaderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public void setDelegate(OverlayFaderViewDelegate delegate) {
        this.delegate = delegate;
    }


    /**
     * Replaces the value and range without clamping and without notifying the delegate, then
     * schedules a redraw.
     */
    public void setProperties(int highlightColour, float currentValue, float minValue, float maxValue, boolean fillFromCenter) {
        this.highlightColour = highlightColour;
        this.currentValue = currentValue;

        this.minValue = minValue;
        this.maxValue = maxValue;

        this.fillFromCenter = fillFromCenter;

        float snapMargin = (maxValue - minValue)*0.03f;
        float centreValue = (maxValue + minValue)/2F;
        this.minSnapValue = centreValue - snapMargin;
        this.maxSnapValue = centreValue + snapMargin;

        postInvalidate();
    }

    public void setScrolling(boolean status) {
        isScrolling = status;
    }

    public void scrollByY(float dY) {
        isScrolling = true;

        // Converts a pixel drag into a value change in proportion to the view height: with height
        // 400, range 0..1 and dY 40, dV is 0.1; the finer-slider setting scales it by
        // Constants.FinerSliderMultiplier.
        float dV = dY/this.getMeasuredHeight()*(maxValue - minValue);
        if (Helpers.getFinerSlider(this.getContext())) {
            dV = dV*Constants.FinerSliderMultiplier;
        }
        // Forced, so the change is applied despite isScrolling and the delegate is told.
        setValue(this.currentValue + dV, true);
    }

    public void setValue(float value, boolean force) {
        // A NaN input is treated as the bottom of the range before clamping.
        if (Float.isNaN(value)) {
            value = this.minValue;
        }
        float newV = Helpers.clamp(value, minValue, maxValue);
        // Repeats of the current value are ignored, so neither a redraw nor a delegate call
        // happens when nothing changed.
        if (newV != currentValue) {
            if (!isScrolling || force) {
                currentValue = newV;
                postInvalidate();
                if (force) {
                    if (delegate != null) {
                        delegate.faderViewValueChanged(this.getCurrentValue());
                    }
                }
            }
        }
    }

    public float getCurrentValue() {
        return this.currentValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // clipBounds and rectF are reused fields, so drawing allocates no new objects per frame.
        canvas.getClipBounds(clipBounds);

        rectF.set(clipBounds);

        // Colour and style are set at the top of each draw because the centre-line branch leaves
        // the paint white and stroked.
        paint.setColor(highlightColour);
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawRoundRect(rectF, overlayFaderViewCornerRadius, overlayFaderViewCornerRadius, paint);

        paint.setStyle(Paint.Style.FILL);

        // The fill is inset by the stroke width so it sits inside the outline.
        Helpers.shrinkRect(rectF, overlayFaderViewStrokeWidth);
        float value = getCurrentValue();
        if (this.fillFromCenter) {
            float centerValue = this.minValue + (this.maxValue - this.minValue)/2F;
            // Above the centre, the top edge is centerY minus the transform of value over
            // centre..max onto 0..half height; below it, the bottom edge is centerY minus a
            // transform onto -half..0, so a negative result moves the edge down.
            if (value > centerValue) {
                // center to top
                rectF.set(rectF.left,
                        rectF.centerY() - Helpers.linearTransform(value, centerValue, this.maxValue, 0f, rectF.height()/2f),
                        rectF.right,
                        rectF.centerY());
            }
            else {
                // center to bottom
                rectF.set(rectF.left,
                        rectF.centerY(),
                        rectF.right,
                        rectF.centerY() - Helpers.linearTransform(value, this.minValue, centerValue, -rectF.height()/2f, 0f));
            }
            canvas.drawRect(rectF, paint);

            // center line
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(this.getResources().getColor(R.color.white));
            canvas.drawLine(clipBounds.left + overlayFaderViewStrokeWidth,
                    clipBounds.centerY(),
                    clipBounds.right - overlayFaderViewStrokeWidth,
                    clipBounds.centerY(),
                    paint);
        }
        else {
            // Without centre fill, the bar's top edge rises from the inner bottom by the value
            // mapped over the whole range onto 0..inner height.
            rectF.top = rectF.bottom - Helpers.linearTransform(value, this.minValue, this.maxValue, 0f, rectF.height());
            canvas.drawRect(rectF, paint);
        }
    }

    private void initialize() {
        clipBounds = new Rect();
        rectF = new RectF();
        paint = new Paint();
        // Dimensions are read once here; the stroke width serves both as the paint width and as
        // the inset for the fill and centre line.
        overlayFaderViewStrokeWidth = getResources().getDimension(R.dimen.overlayFaderViewStrokeWidth);
        overlayFaderViewCornerRadius = getResources().getDimension(R.dimen.overlayFaderViewCornerRadius);
        paint.setStrokeWidth(overlayFaderViewStrokeWidth);
    }


}
