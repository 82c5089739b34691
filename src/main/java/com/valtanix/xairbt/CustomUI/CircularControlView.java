/*
 * Renders a round knob as stacked rings drawn beneath a centre text child: an outer meter ring, a
 * value arc on a 315-degree track, and an optional gain-reduction ring. Drags arrive through
 * onPanGesture and go to scrollByXY. That method either maps linear drag distance to a value
 * change or, when the rotary preference is on, follows the touch angle around the centre. Both
 * paths end in setValue, which clamps the value, updates the centre text from the delegate,
 * redraws and notifies. Meter and gain-reduction values are set from outside and only affect
 * drawing.
 */
package com.valtanix.xairbt.CustomUI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.valtanix.xairbt.Global.Constants;
import com.valtanix.xairbt.Global.Helpers;
import com.valtanix.xairbt.Models.LineSegment;
import com.valtanix.xairbt.R;

public class CircularControlView extends TouchGesturesView {

    private CircularControlViewDelegate delegate;

    private Rect clipBounds;
    private RectF rectF;
    private Paint paint;

    private float minValue = 0.0f;
    private float maxValue = 1.0f;

    private float minMeterValue = 0.0f;
    private float maxMeterValue = 1.0f;
    private float meterValue;

    /**
     * Gain-reduction level and its bounds; its ring is drawn only while the level is above zero.
     */
    private int minGainReductionValue = 0;
    private int maxGainReductionValue = 3;
    private int gainReductionValue;

    /**
     * Canvas angles start at 3 o'clock and grow clockwise. The track therefore runs from -247.5
     * (lower left) through 315 degrees to 67.5 (lower right), leaving a 45-degree gap centred on
     * the bottom.
     */
    private float minAngle = -247.5f;
    private float maxAngle = 67.5f;
    /**
     * Ring thicknesses as fractions of the radius: with radius 100, the border insets 5 px and the
     * value bar 25 px.
     */
    private float borderThicknessRatio = 0.05f;
    private float barThicknessRatio = 0.25f;

    /**
     * Float.MIN_VALUE is the smallest positive float, not a negative one, so a first setValue(0)
     * still counts as a change and triggers a draw.
     */
    private float currentValue = Float.MIN_VALUE;

    private int backgroundColour;
    private int unfilledColour;
    private int fillColour;
    private int meterUnfilledColour;
    private int meterFillColour;

    private boolean fillFromCenter;
    private TextView centerTextView;

    /**
     * Rotary-mode state: the angle and value at ACTION_DOWN, and at the latest move or release.
     */
    private float startAngle = 0.0f;
    private float startValue = 0.0f;

    private float endAngle = 0.0f;
    private float endValue = 0.0f;

    private boolean ignoreFinerSlider;
    /**
     * Captured at pan phase 0 and passed as initialValue to every scrollByXY call of that drag.
     */
    private float panStartValue = 0.0f;

    public int getGainReductionValue()
    {
        return gainReductionValue;
    }

    public float getValue()
    {
        return this.currentValue;
    }

    public void setDelegate(CircularControlViewDelegate delegate) { this.delegate = delegate; }

    public void setFillFromCenter(boolean fillFromCenter)
    {
        this.fillFromCenter = fillFromCenter;
        this.postInvalidate();
    }

    public void setBackgroundColour(int backgroundColour)
    {
        this.backgroundColour = backgroundColour;
    }

    public void setUnfilledColour(int unfilledColour)
    {
        this.unfilledColour = unfilledColour;
        this.postInvalidate();
    }

    public void setFillColour(int fillColour)
    {
        this.fillColour = fillColour;
        this.postInvalidate();
    }

    public void setMeterFillColour(int meterFillColour)
    {
        this.meterFillColour = meterFillColour;
        this.postInvalidate();
    }

    public void setMeterUnfilledColour(int meterUnfilledColour)
    {
        this.meterUnfilledColour = meterUnfilledColour;
        this.postInvalidate();
    }

    public void setCenterText(String text)
    {
        if (centerTextView != null)
        {
            centerTextView.setText(text);
        }
    }

    /**
     * Fields are set directly, then setValue(value, false) applies clamping and refreshes the
     * centre text. A redraw follows only if the value changed.
     */
    public void setProperties(int fillColour, float value, float minValue, float maxValue, boolean fillFromCenter)
    {
        this.fillColour = fillColour;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.fillFromCenter = fillFromCenter;
        this.setValue(value, false);
    }

    public void scrollByXY(MotionEvent event, float dx, float dy, float initialValue)
    {
        if(!Helpers.getRotaryPreference(getContext()))
        {
            // calculate value from linear drag distance when the rotary preference is off
            PointF touchPoint = new PointF(dx, dy);
            // Projects the drag offset onto the view's diagonal from (0,0) to (width,height); the
            // offset's distance from that line, over the height, is the fraction of the range. For
            // a 100x100 view, (0,50) projects to (25,25), about 35.4 px away, giving -0.354.
            // Because 0 < 25 the sign flips, giving +0.354.
            PointF projectionPoint = Helpers.PointProjectionOfPointOntoLineSegment(touchPoint, new LineSegment(new PointF(), new PointF(this.getMeasuredWidth(), this.getMeasuredHeight())));
            float distanceDelta = -(Helpers.PointDistanceBetweenPoints(touchPoint, projectionPoint) / this.getMeasuredHeight());
            distanceDelta *= (touchPoint.x < projectionPoint.x) ? -1.0f : 1.0f;
            float deltaScalar = !ignoreFinerSlider && Helpers.getFinerSlider(getContext()) ? Constants.FinerSliderMultiplier : 1.0f;
            // The fraction scales the full range, or twice maxValue when filling from the centre,
            // optionally multiplied by Constants.FinerSliderMultiplier. The result is added to
            // currentValue, not to initialValue.
            float deltaValue = (distanceDelta * deltaScalar) * (fillFromCenter ? maxValue * 2.0f : maxValue - minValue);
            setValue(currentValue + deltaValue, true);
        }
        else
        {
            // clipBounds is filled in dispatchDraw, so its width is 0 before the first draw. A
            // touch counts only when its distance from the centre, built from getX/getY, lies
            // between a quarter of radius and radius; angles from 0 to 45 inclusive are also
            // ignored.
            float radius = (this.clipBounds.width() + 400) / 2f;
            PointF point = new PointF();

            point.x = this.getX() + (this.getMeasuredWidth() / 2f);
            point.y = this.getY() + (this.getMeasuredHeight() / 2f);


            float distance = Helpers.PointDistanceBetweenPoints(new PointF(event.getX(), event.getY()), point);

            if (distance > radius || distance < radius - (0.75f * radius))
            {
                return;
            }

            float touchAngle = (float) Helpers.getCurrentAngle(point.x, point.y, event.getX(), event.getY());
            if (touchAngle >= 0 && touchAngle <= 45)
            {
                return;
            }

            // ACTION_DOWN fixes the start; move and release update the end. Both are mapped from
            // angle to value through Helpers.linearTransform.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                startAngle = (float) Helpers.getCurrentAngle(point.x, point.y, event.getX(), event.getY());
                startValue = Helpers.linearTransform(startAngle, 360, 45, minValue, maxValue);
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE)
            {
                endAngle = (float) Helpers.getCurrentAngle(point.x, point.y, event.getX(), event.getY());
                endValue = Helpers.linearTransform(endAngle, 360, 45, minValue, maxValue);
            }


            // Equivalent to initialValue + (endValue - startValue): the magnitude is taken here
            // and the sign is reapplied below.
            float diff = endValue - startValue;
            if (diff < 0)
            {
                diff *= -1;
            }
            if (endValue - startValue < 0)
            {
                setValue(initialValue-diff,true);
            }
            else
            {
                setValue(initialValue+ diff,true);
            }
        }
    }

    /**
     * Redraws only when a bound changes; the stored value is not re-clamped here.
     */
    public void setValueBounds(float min, float max)
    {
        if(this.minValue != min || this.maxValue != max)
        {
            this.minValue = min;
            this.maxValue = max;
            this.postInvalidate();
        }
    }

    public void setMeterValueBounds(float min, float max)
    {
        if(this.minMeterValue != min || this.maxMeterValue != max)
        {
            this.minMeterValue = min;
            this.maxMeterValue = max;
            this.postInvalidate();
        }
    }

    public void setGainReductionValueBounds(int min, int max)
    {
        if(this.minGainReductionValue != min || this.maxGainReductionValue != max)
        {
            this.minGainReductionValue = min;
            this.maxGainReductionValue = max;
            this.postInvalidate();
        }
    }

    public void setMeterValue(float value)
    {
        if (meterValue != value)
        {
            // Stored through Helpers.clamp with the meter bounds, which also set the span of the
            // meter arc when drawing.
            meterValue = Helpers.clamp(value, minMeterValue, maxMeterValue);
            this.postInvalidate();
        }
    }

    public void setGainReductionValue(int value)
    {
        if (gainReductionValue != value)
        {
            gainReductionValue = Helpers.clamp(value, minGainReductionValue, maxGainReductionValue);
            this.postInvalidate();
        }
    }

    public void setValue(float value, boolean notify)
    {
        // NaN becomes minValue before the panning check. While isPanning() is true, calls with
        // notify false are dropped.
        if(Float.isNaN(value)) value = minValue;
        if (isPanning() && !notify) return;

        value = Helpers.clamp(value, minValue, maxValue);

        // In centre-fill mode, values strictly between -0.1 and 0.1 snap to 0.
        if (fillFromCenter && value < 0.1f && value > -0.1f) {
            value = 0.0f;
        }

        // The centre text is refreshed from the delegate whenever the view is enabled, even if the
        // value is unchanged. The change callback fires only for a new value with notify true.
        if (delegate != null && isEnabled())
        {
            centerTextView.setText(delegate.circularControlViewValueString(value));
        }

        if (value != currentValue)
        {
            currentValue = value;
            this.postInvalidate();
            if (notify && delegate != null) delegate.circularControlViewValueChanged(currentValue);
        }
    }

    public void setIgnoreFinerSlider(boolean ignoreFinerSlider)
    {
        this.ignoreFinerSlider = ignoreFinerSlider;
    }

    public CircularControlView(Context context) {
        super(context);
        initialize(null);
    }

    public CircularControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public CircularControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(attrs);
    }

    private void initialize(AttributeSet attrs) {
        // The layout is inflated into this view and supplies centerTextView, which setValue writes
        // to whenever a delegate is set and the view is enabled.
        this.inflate(getContext(), R.layout.layout_circular_control_view, this);
        centerTextView = findViewById(R.id.centerTextView);

        clipBounds = new Rect();
        rectF = new RectF();
        paint = new Paint();

        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        backgroundColour = getResources().getColor(R.color.black);
        unfilledColour = getResources().getColor(R.color.grey1);
        fillColour = getResources().getColor(R.color.white);

        meterUnfilledColour = getResources().getColor(R.color.black);
        meterFillColour = getResources().getColor(R.color.green);

        // Styleable index 0 sets centre fill, index 2 the minimum and index 1 the maximum, each
        // defaulting to the current field. The array is recycled even if reading fails.
        TypedArray typedArray = this.getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.CircularControlView, 0, 0);
        try
        {
            setFillFromCenter(typedArray.getBoolean(0, false));
            setValueBounds(typedArray.getFloat(2, this.minValue), typedArray.getFloat(1, this.maxValue));
        }
        finally
        {
            typedArray.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // Both dimensions use the smaller spec: for example, 300 wide by 200 high measures with
        // the 200 spec twice. Equal sizes take the height branch.
        if (widthSpecSize < heightSpecSize) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Each pie drawn with useCenter true is partly covered by the next, smaller shape, which
        // leaves concentric rings. Drawing before super.dispatchDraw keeps the centre text on top.
        canvas.getClipBounds(clipBounds);

        float radius = clipBounds.width() / 2.0f;
        rectF.set(clipBounds);

        paint.setColor(backgroundColour);
        canvas.drawOval(rectF, paint);

        paint.setColor(this.meterUnfilledColour);
        canvas.drawArc(rectF,minAngle, maxAngle - minAngle,true,paint);

        paint.setColor(this.meterFillColour);
        // The meter arc starts at minAngle and sweeps by the meter value mapped onto 0..315
        // degrees.
        canvas.drawArc(rectF,minAngle, Helpers.mapValueLinear(meterValue, minMeterValue, maxMeterValue, 0, maxAngle - minAngle),true,paint);

        paint.setColor(unfilledColour);
        Helpers.shrinkRect(rectF, borderThicknessRatio * radius);
        canvas.drawArc(rectF,minAngle, maxAngle - minAngle,true,paint);

        if (this.isEnabled())
        {

            paint.setColor(fillColour);
            if (this.fillFromCenter)
            {
                // Centre fill starts at 12 o'clock (-90) and sweeps by the value mapped onto
                // -157.5..157.5 degrees, so negative sweeps grow counter-clockwise. -90 +/- 157.5
                // lands exactly on the track ends.
                canvas.drawArc(rectF,-90,  Helpers.mapValueLinear(currentValue, minValue, maxValue, minAngle + 90.0f, maxAngle + 90.0f),true,paint);
            }
            else
            {
                canvas.drawArc(rectF, minAngle, Helpers.mapValueLinear(currentValue, minValue, maxValue, 0, maxAngle - minAngle), true, paint);
            }
        }

        // Covers the middle with background, leaving a value ring 25% of the radius thick inside
        // the 5% border.
        paint.setColor(backgroundColour);
        Helpers.shrinkRect(rectF, barThicknessRatio * radius);
        canvas.drawOval(rectF, paint);

        // Adds a border-thick ring inside the value ring, coloured by
        // Helpers.GetGainReductionColour from the level and its bounds, then covers its inside
        // again.
        if(gainReductionValue > 0)
        {
            paint.setColor(Helpers.GetGainReductionColour(gainReductionValue, minGainReductionValue, maxGainReductionValue,this.getContext()));
            Helpers.shrinkRect(rectF, borderThicknessRatio * radius);
            canvas.drawArc(rectF,minAngle,maxAngle - minAngle,true,paint);

            paint.setColor(backgroundColour);
            Helpers.shrinkRect(rectF, borderThicknessRatio * radius);
            canvas.drawOval(rectF,paint);
        }

        super.dispatchDraw(canvas);
    }

    @Override
    protected void onPanGesture(int phase, MotionEvent me, float dx, float dy) {
        super.onPanGesture(phase, me, dx, dy);
        // Uses isEnabled rather than gesture enablement, so a disabled knob ignores drags while
        // the superclass still sees them.
        if (!this.isEnabled()) return;

        // Phase 0 records the start value, and phases 1 and 3 report the end of the drag. After
        // that, every phase, the first included, calls scrollByXY with the recorded start value.
        switch (phase) {
            case 0:
            {
                panStartValue = currentValue;
            }
            break;
            case 1:
            case 3: {
                if (delegate != null)
                {
                    delegate.circularControlViewStoppedDragging();
                }
            }
            break;
        }
        scrollByXY(me, dx, dy, panStartValue);
    }

    @Override
    protected void onTapGesture(int phase, MotionEvent me)
    {
        super.onTapGesture(phase, me);

        if (this.delegate != null)
        {
            this.delegate.circularControlViewTapped();
        }
    }

    public interface CircularControlViewDelegate
    {
        String circularControlViewValueString(float value);
        void circularControlViewValueChanged(float value);
        void circularControlViewStoppedDragging();
        void circularControlViewTapped();
    }
}
