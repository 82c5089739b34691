/*
 * Draws a horizontal pan bar whose fill grows from the centre: leftwards for negative values and
 * rightwards for positive ones, with a thin indicator at the fill edge. Drags arrive through
 * onPanGesture, and scrollByX turns them into a value change proportional to the view width. That
 * change goes to setPanValue, which stores the value, redraws and reports to the delegate. An
 * optional tooltip shows the pan text during a drag, and taps are forwarded to the delegate.
 * Gestures stay off until setTouchEnabled(true).
 */
package com.valtanix.xairbt.CustomUI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import com.valtanix.xairbt.Global.Helpers;
import com.valtanix.xairbt.R;

import io.github.douglasjunior.androidSimpleTooltip.ArrowDrawable;
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

public class BusPanView extends TouchGesturesView
{
    /**
     * Callbacks for the owner: value changes caused by a drag, the end of a drag, and taps.
     */
    public interface BusPanViewDelegate
    {
        void busPanViewValueChanged(float value);
        void busPanViewStoppedDragging();
        void busPanViewTapped();
    }

    private static final float epsilon = 1.0f;

    private BusPanViewDelegate delegate;

    private Rect clipBounds;
    private RectF rectF;
    private RectF barRectBounds;
    private Paint paint;

    /**
     * Recomputed from the view height in every onDraw and reused by the notch and indicator
     * geometry drawn later in the same pass.
     */
    private float busPanViewPadding;
    private float busPanViewPaddingHalf;

    /**
     * Value range; the bar's centre stands for zero, and the fill width is scaled by half of this
     * range.
     */
    private float minPanValue = -1.0f;
    private float maxPanValue = 1.0f;

    private float currentValue;

    private int unfilledColour;
    private int filledColour;
    private int unfilledLightColour;
    private int backgroundColour;
    private int indicatorColour;

    private Path path;

    private SimpleTooltip volumeTooltip;
    private TextView volumeTooltipTextView;
    private boolean shouldShowTooltip;

    public void setDelegate(BusPanViewDelegate delegate) { this.delegate = delegate; }
    public void setTouchEnabled(boolean enabled) { setGesturesEnabled(enabled); }

    /**
     * Values strictly between -0.1 and 0.1 read as 0. For example, a stored 0.05 reports 0.0 and
     * draws an empty bar, while the field keeps 0.05.
     */
    public float getCurrentValue()
    {
        if (currentValue < 0.1f && currentValue > -0.1f) return 0.0f;
        return this.currentValue;
    }

    /**
     * While isPanning() is true, calls with notify false are ignored, so outside updates cannot
     * move the bar under the user's finger. NaN becomes 0 and the value passes through
     * Helpers.clamp with the current bounds. A redraw and delegate callback happen only when the
     * stored value actually changes, and the delegate receives the snapped value.
     */
    public void setPanValue(float panValue, boolean notify)
    {
        if (isPanning() && !notify) return;

        if (Float.isNaN(panValue)) panValue = 0.0f;
        panValue = Helpers.clamp(panValue, minPanValue, maxPanValue);

        if (panValue != this.currentValue)
        {
            this.currentValue = panValue;
            this.postInvalidate();
            if (notify && this.delegate != null) this.delegate.busPanViewValueChanged(getCurrentValue());
        }
    }

    public void setValueBounds(float min, float max)
    {
        this.minPanValue = min;
        this.maxPanValue = max;
        this.postInvalidate();
    }

    public void setColours(int filledColour, int unfilledColour, int backgroundColour)
    {
        this.filledColour = filledColour;
        this.unfilledColour = unfilledColour;
        this.backgroundColour = backgroundColour;
        this.unfilledLightColour = Helpers.darkenColour(unfilledColour, 1.2);
        this.indicatorColour = Helpers.darkenColour(filledColour, 1.5);
        this.postInvalidate();
    }

    /**
     * Converts a pixel delta into a share of the full range. With width 200, range -1..1 and dx
     * 50, the fraction is 0.25 and the value delta 0.5; that delta is subtracted, so the value
     * drops by 0.5. It always notifies, which also lets it pass the panning check.
     */
    public void scrollByX(float dx)
    {
        float rangeFractionDelta = dx / this.getMeasuredWidth();
        float deltaPanValue = rangeFractionDelta * (this.maxPanValue - this.minPanValue);
        setPanValue(this.currentValue - deltaPanValue, true);
    }

    public void setShouldShowTooltip(boolean shouldShowTooltip) { this.shouldShowTooltip = shouldShowTooltip; }

    public BusPanView(Context context) { super(context); initialize(); }
    public BusPanView(Context context, AttributeSet attrs) { super(context, attrs); initialize(); }
    public BusPanView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); initialize(); }

    private void initialize()
    {
        // Make background transparent so only the drawn bar is visible.
        setBackgroundResource(R.drawable.transparent);

        clipBounds = new Rect();
        rectF = new RectF();
        barRectBounds = new RectF();
        paint = new Paint();
        path = new Path();
        path.setFillType(Path.FillType.WINDING);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        // Gestures stay off until setTouchEnabled(true); long press is enabled regardless.
        setGesturesEnabled(false);
        setLongPressEnabled(true);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float currentValue = this.getCurrentValue();
        canvas.getClipBounds(clipBounds);
        rectF.set(clipBounds);

        // Example: a 100 px tall view gives a padding of 10 and a half padding of 5, so the bar is
        // inset 10 px left and right and 15 px top and bottom.
        busPanViewPadding = BusPanView.this.getMeasuredHeight() / 10.0f;
        busPanViewPaddingHalf = busPanViewPadding / 2.0f;
        rectF.set(
                rectF.left + busPanViewPadding,
                rectF.top + (busPanViewPadding + busPanViewPaddingHalf),
                rectF.right - busPanViewPadding,
                rectF.bottom - (busPanViewPadding + busPanViewPaddingHalf)
        );

        // Keeps the full bar rectangle for the notches, because rectF is narrowed below to a half
        // bar and then to the fill.
        barRectBounds.set(rectF);

        // Fill background of rect.
        paint.setColor(this.unfilledColour);
        canvas.drawRect(rectF, paint);

        // Draw lighter background on the side being panned towards.
        paint.setColor(this.unfilledLightColour);
        // After this step rectF spans only the half between one bar edge and the view centre, and
        // the fill width calculation relies on that half width.
        if (currentValue < 0)
        {
            rectF.right = clipBounds.centerX();
            canvas.drawRect(rectF, paint);
        }
        else if (currentValue > 0)
        {
            rectF.left = clipBounds.centerX();
            canvas.drawRect(rectF, paint);
        }

        // Scales the half-bar width by the value over half the range. With a half width of 100 px,
        // range -1..1 and value -0.5, fillWidth is 100 * 0.5 / 1 = 50, so the fill runs from 50 px
        // left of centre to the centre.
        float fillWidth = rectF.width() * Math.abs(currentValue) / ((this.maxPanValue - this.minPanValue) / 2.0f);

        paint.setColor(filledColour);

        float indicatorX;
        if (currentValue < 0)
        {
            rectF.left = clipBounds.centerX() - fillWidth;
            canvas.drawRect(rectF, paint);
            indicatorX = rectF.left;
        }
        else if (currentValue > 0)
        {
            rectF.right = clipBounds.centerX() + fillWidth;
            canvas.drawRect(rectF, paint);
            indicatorX = rectF.right;
        }
        else
        {
            indicatorX = clipBounds.centerX();
        }

        // Cut triangular notches out of the top and bottom of the bar with the background colour.
        paint.setColor(backgroundColour);
        // Two triangles, each with its base 1 px outside one long edge of the bar and its apex 2 *
        // padding inside, at the bar's horizontal centre. Filled with the background colour, they
        // cut V notches into the bar.
        path.reset();
        path.moveTo(barRectBounds.left, barRectBounds.bottom + 1.0f);
        path.lineTo(barRectBounds.right, barRectBounds.bottom + 1.0f);
        path.lineTo(barRectBounds.centerX(), barRectBounds.bottom - 2.0f * this.busPanViewPadding);
        path.close();
        path.moveTo(barRectBounds.left, barRectBounds.top - 1.0f);
        path.lineTo(barRectBounds.right, barRectBounds.top - 1.0f);
        path.lineTo(barRectBounds.centerX(), barRectBounds.top + 2.0f * this.busPanViewPadding);
        path.close();
        canvas.drawPath(path, paint);

        // Draw indicator line.
        rectF.set(
                indicatorX - busPanViewPaddingHalf,
                rectF.top - busPanViewPaddingHalf,
                indicatorX + busPanViewPaddingHalf,
                rectF.bottom + busPanViewPaddingHalf
        );
        // The indicator is one padding wide around indicatorX and extends half a padding above and
        // below the bar. A background-coloured strip of the same height is painted at the centre
        // first, so at zero the indicator covers it.
        paint.setColor(backgroundColour);
        canvas.drawRect(
                clipBounds.centerX() - busPanViewPaddingHalf,
                rectF.top,
                clipBounds.centerX() + busPanViewPaddingHalf,
                rectF.bottom,
                paint
        );
        paint.setColor(indicatorColour);
        canvas.drawRect(rectF, paint);
    }

    @Override
    protected void onPanGesture(int phase, MotionEvent me, float dx, float dy)
    {
        super.onPanGesture(phase, me, dx, dy);
        // Returns before scrolling when gestures are disabled, but only after the superclass has
        // seen the event.
        if (!isGesturesEnabled()) return;

        // Every phase ends with scrollByX(dx). Phase 0 also opens the tooltip, phase 2 refreshes
        // its text, and phases 1 and 3 close it and report the end of the drag before scrolling.
        switch (phase)
        {
            case 0:
            {
                showTooltip();
                scrollByX(dx);
            }
            break;
            case 1:
            case 3:
            {
                hideTooltip();

                if (delegate != null)
                {
                    delegate.busPanViewStoppedDragging();
                }

                scrollByX(dx);
            }
            break;
            case 2:
            {
                setTooltipText();
                scrollByX(dx);
            }
            break;
            default:
            {
                scrollByX(dx);
            }
            break;
        }
    }

    @Override
    protected void onTapGesture(int phase, MotionEvent me)
    {
        super.onTapGesture(phase, me);

        if (delegate != null)
        {
            delegate.busPanViewTapped();
        }
    }

    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);
        this.postInvalidate();
    }

    private void showTooltip()
    {
        // Shown only when both Helpers.getDisplayDecibel and setShouldShowTooltip allow it. Each
        // call builds a new text view and tooltip, anchored above the view with a downward arrow.
        if (Helpers.getDisplayDecibel(this.getContext()) && this.shouldShowTooltip)
        {
            volumeTooltipTextView = new TextView(getContext());

            Drawable voltimeTooltipTextViewDrawable = getResources().getDrawable(R.drawable.background_rounded_black);
            voltimeTooltipTextViewDrawable.setColorFilter(new LightingColorFilter(getResources().getColor(R.color.black), getResources().getColor(R.color.white)));
            volumeTooltipTextView.setBackground(voltimeTooltipTextViewDrawable);
            volumeTooltipTextView.setTextColor(getResources().getColor(R.color.black));
            setTooltipText();

            volumeTooltip = new SimpleTooltip.Builder(getContext())
                    .anchorView(this)
                    .contentView(volumeTooltipTextView)
                    .gravity(Gravity.TOP)
                    .arrowDirection(ArrowDrawable.BOTTOM)
                    .arrowColor(getResources().getColor(R.color.white))
                    .build();
            volumeTooltip.show();
        }
    }

    private void hideTooltip()
    {
        if (volumeTooltip != null && volumeTooltip.isShowing()) volumeTooltip.dismiss();
    }

    /**
     * Does nothing until showTooltip has created the text view. It formats the raw field, not the
     * snapped getCurrentValue result.
     */
    private void setTooltipText()
    {
        if (volumeTooltipTextView != null)
        {
            volumeTooltipTextView.setText(Helpers.panValueString(currentValue, getContext()));
        }
    }
}
