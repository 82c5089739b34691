/*
 * A vertical fader control that draws 21 tick marks, a centred rounded track and a thumb placed by
 * the current value within minValue and maxValue. Pan gestures move the value in proportion to the
 * view height and report each step to the delegate, and taps ask the delegate to open an overlay.
 * While a drag is in progress, values pushed in through setCurrentValue are dropped so they cannot
 * fight the finger. An optional tooltip shows the value in decibels during a drag.
 */
package com.valtanix.xairbt.CustomUI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valtanix.xairbt.Global.Constants;
import com.valtanix.xairbt.Global.Helpers;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.R;

import io.github.douglasjunior.androidSimpleTooltip.ArrowDrawable;
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

public class FaderView extends TouchGesturesView
{
	/**
	 * Set when a pan starts (state 0) and cleared when it ends (state 1 or 3); while true,
	 * setCurrentValue does nothing.
	 */
	private boolean isDragging;

	private SimpleTooltip volumeTooltip;
	private TextView volumeTooltipTextView;
	private View tooltipAnchorView;

	private float minValue = 0.f;
	private float maxValue = 1.f;
	/**
	 * Each writer clamps this into the current bounds, so the thumb stays on the track.
	 */
	private float currentValue;

	/**
	 * When false, pan and tap gestures are ignored, but drawing and setCurrentValue still work.
	 */
	private boolean isOn = true;

	private FaderViewDelegate delegate;

	private Drawable thumbDrawable;

	private Rect clipBounds;
	private RectF trackRect;

	private Paint paint;

	private int accentColour;
    private int sliderTrackColour;

	private float faderViewTrackWidth;
	private float faderViewLargeMarkerHeight;
	private float faderViewSmallMarkerHeight;
	private float faderViewTrackCornerRadius;
	private float faderViewSeekBarPadding;
	private float faderViewThumbOffset;
	private float faderViewSeekBarMarkerPadding;

	public FaderView(Context context) {
		super(context);
		initialize();
	}

	public FaderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}

	public FaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public float getValue() {
		return currentValue;
	}

	public void setDelegate(FaderViewDelegate delegate) {
		this.delegate = delegate;
	}

	public void setOn(boolean on) {
		this.isOn = on;
	}

	/**
	 * Updates from outside are skipped during a drag so the finger-driven value wins;
	 * postInvalidate lets this be called off the UI thread.
	 */
	public void setCurrentValue(float value) {
		if (!isDragging) {
			this.currentValue = Helpers.clamp(value, this.minValue, this.maxValue);
			postInvalidate();
		}
	}

	/**
	 * minValue must differ from maxValue, because dispatchDraw divides by their difference. The
	 * existing value is re-clamped so it fits the new range.
	 */
	public void setValueBounds(float minValue, float maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;

		this.currentValue = Helpers.clamp(this.currentValue, minValue, maxValue);
		postInvalidate();
	}

	public void setAccentColour(int accentColour) {
		this.accentColour = accentColour;
	}

	/**
	 * A thumb must be set before the first draw, since dispatchDraw reads its intrinsic size
	 * without a null check.
	 */
	public void setThumbDrawable(int thumbDrawableId) {
		this.thumbDrawable = getResources().getDrawable(thumbDrawableId);

		postInvalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {

	    int i;
		float topPoint;

        float indicatorBarTopPoint;
        boolean isBigIndicator;

		float thumbHalfHeight;
		float thumbHalfWidth;
		float thumbCentreYPoint;

		// The tick marks span the clip bounds inset by the marker padding, and drawIndicatorBar
		// reads these shared bounds.
		canvas.getClipBounds(clipBounds);
		clipBounds.top += faderViewSeekBarMarkerPadding;
		clipBounds.bottom -= faderViewSeekBarMarkerPadding;

		// draw indicator marks
		for (i = 0; i < 21; i++) {

			// Marks fall at every 5% of the height, both ends included; with a height of 400, i =
			// 5 gives top + 100.
			topPoint = clipBounds.top + (clipBounds.height() * (i / 20f));

			// The bar is shifted up by half its height so it is centred on topPoint. Marks 0, 5,
			// 10, 15 and 20 are the large ones.
			indicatorBarTopPoint = (i % 5 == 0) ? topPoint - faderViewLargeMarkerHeight / 2f : topPoint - faderViewSmallMarkerHeight / 2f;

			isBigIndicator = (i % 5 == 0);

			drawIndicatorBar(canvas, indicatorBarTopPoint, isBigIndicator);
		}

		// draw track
		paint.setColor(this.sliderTrackColour);

		// reset and inset the clipbounds
		canvas.getClipBounds(clipBounds);
		// The bounds are read again because the marker loop inset them by a different padding.
		clipBounds.top += faderViewSeekBarPadding;
		clipBounds.bottom -= faderViewSeekBarPadding;

		trackRect.set(clipBounds.centerX() - faderViewTrackWidth / 2f, clipBounds.top, clipBounds.centerX() + faderViewTrackWidth / 2f, clipBounds.bottom);
		canvas.drawRoundRect(trackRect, faderViewTrackCornerRadius, faderViewTrackCornerRadius, paint);

		// draw thumb
        thumbHalfWidth = getMeasuredWidth() * Constants.FaderThumbScale / 2;

        // The thumb is a fraction of the view width but never narrower than the drawable's own
        // width. Its height keeps the drawable's aspect ratio: for a 40x20 drawable and a half
        // width of 30, the half height is 15.
        if(thumbHalfWidth < thumbDrawable.getIntrinsicWidth() / 2f)
            thumbHalfWidth = thumbDrawable.getIntrinsicWidth() / 2f;

        thumbHalfHeight = (thumbDrawable.getIntrinsicHeight() * thumbHalfWidth / thumbDrawable.getIntrinsicWidth());

		// for placing centre over current value
		clipBounds.top += faderViewThumbOffset;
		// The thumb travel area is inset further so that the thumb centre can reach the ends
		// without being cut off.
		clipBounds.bottom -= faderViewThumbOffset;

		// The value is inverted so that maxValue sits at the top. For top 50, height 300 and value
		// 0.75 in [0,1]: 300 - 225 + 50 = 125.
		thumbCentreYPoint = (clipBounds.height() - ((currentValue - minValue) / (maxValue - minValue)) * clipBounds.height()) + clipBounds.top;
		thumbDrawable.setBounds((int) (clipBounds.centerX() - thumbHalfWidth), (int) (thumbCentreYPoint - thumbHalfHeight), (int) (clipBounds.centerX() + thumbHalfWidth), (int) (thumbCentreYPoint + thumbHalfHeight));
		thumbDrawable.draw(canvas);
		// Children from the inflated layout, including the tooltip anchor, are drawn after and so
		// on top of the fader.
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onPanGesture(int state, MotionEvent event, float distanceX, float distanceY)
	{
		super.onPanGesture(state, event, distanceX, distanceY);

		if (!isOn || !isEnabled())
			return;

		// Other states fall through to the value update, and the start and end events also apply
		// their distance.
		switch (state) {
			// drag started
			case 0:
			{
				this.isDragging = true;
				showTooltip();
				break;
			}
			// drag finished
			case 1:
			case 3:
			{
				this.isDragging = false;
				hideTooltip();
				if (this.delegate != null) {
					this.delegate.dragStopped();
				}

				break;
			}
		}

		// A drag over the whole height spans the whole range.
		float valueChange  = distanceY / getMeasuredHeight() * (this.maxValue - this.minValue);

		// Multiplying by Constants.FinerSliderMultiplier scales each step when the finer slider
		// preference is on. For example, with a height of 500 and a range of 1, distanceY 50 gives
		// 0.1 before scaling.
		if (Helpers.getFinerSlider(getContext()))
			valueChange *= Constants.FinerSliderMultiplier;

		this.currentValue = Helpers.clamp(this.currentValue + valueChange, this.minValue, this.maxValue);

		if (this.delegate != null) {
			// The delegate is notified on every pan event, even when clamping leaves the value
			// unchanged.
			this.delegate.FaderViewChangedProgress(this.currentValue);
		}

		// This has no effect if no tooltip text view was created.
		setTooltipText();
		postInvalidate();
	}

	@Override
	protected void onTapGesture(int state, MotionEvent event)
	{
		super.onTapGesture(state, event);

		if (this.isOn && isEnabled() && this.delegate != null) {
			this.delegate.openFaderOverlayView();
		}
	}

	private void initialize()
	{
		// The layout is inflated as children of this view, which supplies the anchor for the
		// tooltip.
		inflate(getContext(), R.layout.layout_fader_view, this);
		tooltipAnchorView = findViewById(R.id.tooltipAnchorView);

		currentValue = 0.0f;

		clipBounds = new Rect();
		trackRect = new RectF();

		paint = new Paint();

		faderViewTrackWidth = getResources().getDimension(R.dimen.faderViewTrackWidth);
		faderViewLargeMarkerHeight = getResources().getDimension(R.dimen.faderViewLargeMarkerHeight);
		faderViewSmallMarkerHeight = getResources().getDimension(R.dimen.faderViewSmallMarkerHeight);
		faderViewTrackCornerRadius = getResources().getDimension(R.dimen.faderViewTrackCornerRadius);
		// On tablets, fixed dp paddings replace the dimension resources.
		if(Helpers.isTablet(getContext()))
		{
			faderViewSeekBarPadding = Helpers.dpToPx(42);
		}
		else
		{
			faderViewSeekBarPadding = getResources().getDimension(R.dimen.faderViewSeekBarPadding);
		}
		faderViewThumbOffset = getResources().getDimension(R.dimen.faderViewThumbOffset);
		if(Helpers.isTablet(getContext()))
		{
			faderViewSeekBarMarkerPadding = Helpers.dpToPx(52);
		}
		else
		{
			faderViewSeekBarMarkerPadding = getResources().getDimension(R.dimen.faderViewSeekBarMarkerPadding);
		}
		sliderTrackColour = getResources().getColor(R.color.black);
	}

	private void drawIndicatorBar(Canvas canvas, float topPoint, boolean isBig) {

		float indicatorHeight;

		if (isBig) {
			paint.setColor(getResources().getColor(R.color.white));
			indicatorHeight = faderViewLargeMarkerHeight;
		} else {
			paint.setColor(getResources().getColor(R.color.faderDarkBorders));
			indicatorHeight = faderViewSmallMarkerHeight;
		}

		// Two bars are drawn, one on each side of the track, leaving a gap of 1.5 track widths on
		// either side of the centre.
		canvas.drawRect(clipBounds.left, topPoint, clipBounds.centerX() - (faderViewTrackWidth * 1.5f), topPoint + indicatorHeight, paint);
		canvas.drawRect(clipBounds.centerX() + (faderViewTrackWidth * 1.5f), topPoint, clipBounds.right, topPoint + indicatorHeight, paint);
	}

	private void showTooltip()
	{
        // A new text view and tooltip are built on every drag start, only when the decibel display
        // setting is on.
        if(Helpers.getDisplayDecibel(getContext())) {

            volumeTooltipTextView = new TextView(getContext());
            Drawable background = getResources().getDrawable(R.drawable.background_rounded_black);
            // The lighting filter multiplies by black, which zeroes the colour channels, then adds
            // the accent colour, so the background takes the accent colour.
            background.setColorFilter(new LightingColorFilter(getResources().getColor(R.color.black), accentColour));
            volumeTooltipTextView.setBackground(background);
            setTooltipText();

            volumeTooltip = new SimpleTooltip.Builder(getContext())
                    .anchorView(tooltipAnchorView)
                    .contentView(volumeTooltipTextView)
                    .gravity(Gravity.TOP)
                    .arrowDirection(ArrowDrawable.BOTTOM)
                    .arrowColor(accentColour)
                    .build();

            volumeTooltip.show();
        }
	}

	private void hideTooltip()
	{
		if(volumeTooltip != null && volumeTooltip.isShowing())
			volumeTooltip.dismiss();
	}

	private void setTooltipText()
	{
		if(volumeTooltipTextView != null) {
			XAIRClient.getInstance();
			// The linear fader value is converted to dB and formatted for display.
			volumeTooltipTextView.setText(Helpers.dbValueString(XAIRClient.LinearScaleVolumeTodB(currentValue), getContext()));
		}
	}

	/**
	 * The first callback fires on each pan step, the second on a tap, and the third when a pan
	 * ends.
	 */
	public interface FaderViewDelegate
	{
		void FaderViewChangedProgress(float value);
		void openFaderOverlayView();
		void dragStopped();
	}
}
