/*
 * Draws one mixer input bus as a round knob and turns touch gestures into value changes.
 * dispatchDraw paints stacked discs and wedges over a 315 degree sweep, then the inflated child
 * views on top. A pan saves the starting value, may show a decibel tooltip, and passes every event
 * to scrollByXY. scrollByXY maps a straight drag or a rotary sweep to setValue, which clamps the
 * value, redraws and tells the delegate about user changes. A tap reports the bus, and a long
 * press sends a mute toggle through the controller singleton.
 */
package com.valtanix.xairbt.CustomUI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.Global.Constants;
import com.valtanix.xairbt.Global.Helpers;
import com.valtanix.xairbt.Models.Circle;
import com.valtanix.xairbt.Models.LineSegment;
import com.valtanix.xairbt.Models.Location;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.R;

import io.github.douglasjunior.androidSimpleTooltip.ArrowDrawable;
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

public class StageCircularControlView extends TouchGesturesView {

    /**
     * Reused on each draw and filled from the canvas clip in dispatchDraw. Rotary scrolling reads
     * its width too, so that mode works from the size of the last draw.
     */
    private Rect clipBounds;
    /**
     * One rectangle is shrunk step by step during a draw, so each later shape lands inside the one
     * before it.
     */
    private RectF rectF;

    private int unfilledColour;
    private int fillColour;
    private int meterFillColour;
    private int collidingColour;
    private int notCollidingColour;
    private int backgroundColour;
    private int mutedFillColour;
    private int borderColour;

    private LinearLayout usbBluetoothImagesContainerLayout;
    private ImageView centerImageView;
    private TextView nameTextView;
    private TextView busIndexTextView;
    private ImageView mutedImageView;

    private boolean isColliding;
    private boolean isMuted;
    private boolean isLargeSize;

    private Paint paint;

    private float meterValue;
    private int gainReductionValue;
    private float minValue;
    private float maxValue;
    private float minMeterValue;
    /**
     * The default gain-reduction range is 0..3. A value of 0 draws no gain-reduction ring, because
     * dispatchDraw draws it only for values above 0.
     */
    private int minGainReductionValue = 0;
    private float maxMeterValue;
    private int maxGainReductionValue = 3;
    private float minAngle;
    private float maxAngle;
    private float outerBorderThicknessRatio;
    private float borderThicknessRatio;
    private float barThicknessRatio;
    private float barTouchThicknessRatio;

    /**
     * Float.MIN_VALUE is the smallest positive float, not a negative one. The first setValue(0)
     * therefore differs from it, is stored and triggers a redraw.
     */
    private float currentValue = Float.MIN_VALUE;

    /**
     * Rotary drag state kept between motion events: ACTION_DOWN sets the start, and later moves or
     * the up event set the end.
     */
    private float startAngle = 0;
    private float startValue = 0;
    private float endAngle = 0;
    private float endValue = 0;

    private Circle collisionCircle;
    private Location location;
    private boolean isEditing;

    /**
     * Captured in onPanGesture on ACTION_DOWN before scrollByXY runs. Rotary steps are measured
     * from it.
     */
    private float panStartValue;

    private StageCircularControlViewDelegate delegate;

    private XAIRClient.InputBus inputBus;

    /**
     * ************
     * INITIALIZATION
     **************
     */

    public StageCircularControlView(Context context, XAIRClient.InputBus bus) {
        super(context);

        inputBus = bus;

        minValue = 0;
        maxValue = 1;

        minMeterValue = 0;
        maxMeterValue = 1;

        // Canvas angles run clockwise from three o'clock. The arc therefore spans maxAngle -
        // minAngle = 315 degrees and leaves a 45 degree gap at the bottom.
        minAngle = -247.5f;
        maxAngle = 67.5f;

        outerBorderThicknessRatio = 0.05f;
        borderThicknessRatio = 0.05f;

        // Thickness of the knob
        barThicknessRatio = 0.25f;
        // In rotary mode only touches in a band are accepted. The inner radius is a quarter of the
        // outer one (1 - 0.75), so touches near the centre are ignored.
        barTouchThicknessRatio = 0.75f;

        initialize();
    }

    public float getValue() {
        return currentValue;
    }

    public void setDelegate(StageCircularControlViewDelegate mDelegate) {
        delegate = mDelegate;
    }

    public void setBorderColour(int mBorderColour) {
        borderColour = mBorderColour;
    }

    public void setMinValue(float mMinValue) {
        minValue = mMinValue;
    }

    public void setMaxValue(float mMaxValue) {
        maxValue = mMaxValue;
    }

    /**
     * Reads getMeasuredHeight, so it must run after measuring. For example, a 200 px tall view
     * gets a bottom margin of 200 * 0.05 / 2 = 5 px while editing.
     */
    public void setEditing(boolean mIsEditing) {
        //change the view for isEditing == true
        isEditing = mIsEditing;

        //update the position of the bus index textfield
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) busIndexTextView.getLayoutParams();

        //if currently editing, set textfield's bottom layout param to the thickness
        // of the border between the inner and outer ring
        if (isEditing)
            params.bottomMargin = (int) ((getMeasuredHeight() * outerBorderThicknessRatio) / 2);
            //otherwise set it to 0 (align to center)
        else
            params.bottomMargin = 0;
        busIndexTextView.setLayoutParams(params);
    }

    public void setColliding(boolean mIsColliding) {
        // Redraws only when the flag actually changes. The flag picks the red or green ring drawn
        // while editing.
        if (isColliding != mIsColliding) {
            isColliding = mIsColliding;
            postInvalidate();
        }
    }

    public boolean isColliding() {
        return isColliding;
    }

    /**
     * Gives the centre in parent coordinates through getX and getY, with the radius as half the
     * smaller side. A 120x100 view at (10, 20) gives centre (70, 70) and radius 50.
     */
    public Circle getCollisionCircle() {
        return new Circle(getX() + getMeasuredWidth() / 2f,
                getY() + getMeasuredHeight() / 2f,
                Math.min(getMeasuredWidth(), getMeasuredHeight()) / 2f);
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location mLocation) {
        location = mLocation;
    }

    public PointF getCenter() {
        return new PointF(getX() + getMeasuredWidth() / 2f, getY() + getMeasuredHeight() / 2f);
    }

    /**
     * Inverse of getCenter. It uses the measured size, so a view that has not been measured moves
     * its top-left corner to the point instead.
     */
    public void setCenter(PointF center) {
        setX(center.x - getMeasuredWidth() / 2f);
        setY(center.y - getMeasuredHeight() / 2f);
    }

    /**
     * Linear mode measures how far (x, y) lies from the view's top-left to bottom-right diagonal,
     * relative to the view height. The side the point falls on gives the sign. The result is then
     * scaled by the finer-slider preference and the value range. For example, a raw step of 0.05
     * on a 0..2 range adds 0.1 to currentValue. Rotary mode works from e's position instead of x
     * and y.
     */
    public void scrollByXY(MotionEvent e, float x, float y) {
        //Linear Affect
        if (!Helpers.getRotaryPreference(getContext())) {
            PointF point = new PointF(x, y);

            PointF projectionPoint =
                    Helpers.PointProjectionOfPointOntoLineSegment
                            (point,
                                    new LineSegment
                                            (new PointF(),
                                                    new PointF
                                                            (getMeasuredWidth(),
                                                                    getMeasuredHeight()
                                                            )
                                            )
                            );

            float scroll =
                    -(Helpers.PointDistanceBetweenPoints(point, projectionPoint) / getMeasuredHeight());

            if (point.x < projectionPoint.x)
                scroll *= -1;

            if (Helpers.getFinerSlider(getContext()))
                scroll *= Constants.FinerSliderMultiplier;

            scroll *= maxValue - minValue;

            setValue(currentValue + scroll, true);
        }
        //ROTARY AFFECT
        else {

            // Both radii come from the last drawn clip width, not from the touch.
            float outerRadius = (clipBounds.width() + 300) / 2f;
            float innerRadius = outerRadius - (barTouchThicknessRatio * outerRadius);

            PointF currentCenter =
                    new PointF(clipBounds.width() / 2f, clipBounds.width() / 2f);

            PointF touchPonit = new PointF(e.getX(), e.getY());

            float touchDistance =
                    Helpers.PointDistanceBetweenPoints(touchPonit, currentCenter);

            //ensure touches on the outside and inside the knob are not detected
            if (touchDistance > outerRadius || touchDistance < innerRadius)
                return;

            // angle of the touch around the center
            float touchAngle =
                    (float) Helpers.getCurrentAngle(currentCenter.x, currentCenter.y, e.getX(), e.getY());

            // avoid quadrant between 0 to 45 angle
            if (touchAngle >= 0 && touchAngle <= 45)
                return;

            // set start values and end values; a new drag starts with no sweep, so the end of an
            // earlier drag is not measured against it
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                startAngle =
                        (float) Helpers.getCurrentAngle(currentCenter.x, currentCenter.y, e.getX(), e.getY());
                startValue = Helpers.linearTransform(startAngle, 360, 0, 0, 360);
                endAngle = startAngle;
                endValue = startValue;
            }
            if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_MOVE) {
                endAngle =
                        (float) Helpers.getCurrentAngle(currentCenter.x, currentCenter.y, e.getX(), e.getY());
                endValue = Helpers.linearTransform(endAngle, 360, 0, 0, 360);
            }

            // The size of the sweep and its direction are handled apart. The absolute difference
            // sets how far the value moves, and the sign of endValue - startValue below picks up
            // or down.
            float angledifference = endValue - startValue;
            float differenceDegree;
            if (angledifference < 0)
                differenceDegree = angledifference * -1;
            else
                differenceDegree = angledifference;

            // map the swept degrees onto the knob's 315 degree range
            float linearAffectedValue = differenceDegree / 315f;

            // The change is applied to panStartValue, captured on ACTION_DOWN, not to
            // currentValue, so each move sets the value from the drag start instead of
            // accumulating. The step is not scaled by maxValue - minValue, so it treats the range
            // as 0..1; sweeping 63 degrees moves it by 0.2.
            if (endValue - startValue < 0)
                setValue((panStartValue - linearAffectedValue), true);
            else
                setValue((panStartValue + linearAffectedValue), true);
        }
    }

    /**
     * Only the bounds change here. currentValue keeps its number until the next setValue clamps it
     * into the new range.
     */
    public void setValueBounds(float mMinValue, float mMaxValue) {
        if (minValue != mMinValue || maxValue != mMaxValue) {
            minValue = mMinValue;
            maxValue = mMaxValue;
            postInvalidate();
        }
    }

    public void setMeterValueBounds(float mMinValue, float mMaxValue) {
        if (minMeterValue != mMinValue || maxMeterValue != mMaxValue) {
            minMeterValue = mMinValue;
            maxMeterValue = mMaxValue;
            postInvalidate();
        }
    }

    public void setGainReductionValueBounds(int mMinValue, int mMaxValue) {
        if (minGainReductionValue != mMinValue || maxGainReductionValue != mMaxValue) {
            minGainReductionValue = mMinValue;
            maxGainReductionValue = mMaxValue;
            postInvalidate();
        }
    }

    /**
     * NaN becomes minValue. While a pan is in progress, values not from the user are dropped, so
     * mixer updates cannot move the knob under the finger. The value is then clamped with minValue
     * and maxValue. Nothing happens unless the clamped value differs from currentValue.
     */
    public void setValue(float value, boolean fromUser) {
        if (Float.isNaN(value)) {
            value = minValue;
        }
        if (isPanning() && !fromUser)
            return;

        // Update value
        value = Helpers.clamp(value, minValue, maxValue);

        if (value != currentValue) {
            currentValue = value;
            postInvalidate();

            // Tell our observers
            if (fromUser && delegate != null) {
                // The tooltip text and the delegate callback are updated only for user changes,
                // and only when a delegate is set.
                setTooltipText();
                delegate.stageCircularControlViewValueChanged(currentValue, inputBus);
            }
        }
    }

    /**
     * The raw value is compared with the stored clamped one. With bounds 0..1, a repeated 1.5 is
     * stored as 1 and so passes the check each time, which triggers a redraw.
     */
    public void setMeterValue(float value) {
        if (meterValue != value) {
            meterValue = Helpers.clamp(value, minMeterValue, maxMeterValue);
            postInvalidate();
        }
    }

    /**
     * Same pattern as setMeterValue, but with integer bounds that set the colour of the
     * gain-reduction ring.
     */
    public void setGainReductionValue(int value) {
        if (gainReductionValue != value) {
            gainReductionValue = Helpers.clamp(value, minGainReductionValue, maxGainReductionValue);
            postInvalidate();
        }
    }

    /**
     * Besides the icon, isMuted switches the value arc to the muted colour on the next draw.
     */
    public void setMuted(boolean mIsMuted) {
        isMuted = mIsMuted;
        if (isMuted)
            mutedImageView.setVisibility(VISIBLE);
        else
            mutedImageView.setVisibility(GONE);
    }

    /**
     * Needs layout params from a parent, because it edits them in place. Width and height both
     * take the same dimension, so the view stays square.
     */
    public void setLargeSize(boolean mIsLargeSize) {

        isLargeSize = mIsLargeSize;

        if (isLargeSize) {
            getLayoutParams().width = (int) getResources().getDimension(R.dimen.stageCircleLargeWidth);
            getLayoutParams().height = (int) getResources().getDimension(R.dimen.stageCircleLargeWidth);
        } else {
            getLayoutParams().width = (int) getResources().getDimension(R.dimen.stageCircleSmallWidth);
            getLayoutParams().height = (int) getResources().getDimension(R.dimen.stageCircleSmallWidth);
        }
    }

    public XAIRClient.InputBus getInputBus() {
        return inputBus;
    }

    public void setIndexText(String text) {
        busIndexTextView.setText(text);
    }

    public void setNameText(String text) {
        nameTextView.setText(text);
    }

    public TextView getNameTextView() {
        return nameTextView;
    }

    public void setIconImageResource(int resId) {
        centerImageView.setImageResource(resId);
    }

    public ImageView getIconImageView() {
        return centerImageView;
    }

    /**
     * Besides dimming to 70% alpha, a disabled view skips the value arc, gets a dark overlay in
     * dispatchDraw and ignores pans.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled)
            setAlpha(1);
        else
            setAlpha(0.7f);
    }

    /**
     * ************
     * HELPERS
     **************
     */

    private void initialize() {
        // The layout is inflated into this view, and super.dispatchDraw later draws its children
        // over the painted knob. The child views must be found before updateViewValues and
        // setMuted use them. The constructor must set inputBus before this runs, because
        // updateViewValues reads its channel id.
        inflate(getContext(), R.layout.layout_stage_circular_control_view, this);

        nameTextView = findViewById(R.id.nameTextView);
        busIndexTextView = findViewById(R.id.busIndexTextView);
        centerImageView = findViewById(R.id.centerImageView);
        mutedImageView = findViewById(R.id.mutedImageView);

        usbBluetoothImagesContainerLayout = findViewById(R.id.usbBluetoothImagesContainerLayout);

        clipBounds = new Rect();
        rectF = new RectF();

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        updateViewValues();

        unfilledColour = getResources().getColor(R.color.black);
        fillColour = getResources().getColor(R.color.white);
        meterFillColour = getResources().getColor(R.color.green);
        collidingColour = getResources().getColor(R.color.red);
        notCollidingColour = getResources().getColor(R.color.green);
        mutedFillColour = getResources().getColor(R.color.lightGrey);

        setMuted(false);
        setLongPressEnabled(true);
    }

    /**
     * Chooses the background colour from how the client routes this channel: a USB 1-2 or USB 3-4
     * colour for channels 5 and 6 under the matching routing, Bluetooth blue for other
     * Bluetooth/USB channels, and grey for the rest. The image container is hidden in both
     * branches. It does not invalidate, so the new colour appears on the next draw.
     */
    public void updateViewValues() {
        boolean isBluetoothUsb = XAIRClient.getInstance().isChannelBluetoothUsb(inputBus.getChannelId());

        if (isBluetoothUsb) {
            busIndexTextView.setTextSize(10);
            usbBluetoothImagesContainerLayout.setVisibility(GONE);

            if (inputBus.getChannelId() == XAIRClient.InputChannel5Id() && XAIRClient.getInstance().isChannel56Usb12()) {
                backgroundColour = getResources().getColor(R.color.paletteColourUSB12Dark);
            } else if (inputBus.getChannelId() == XAIRClient.InputChannel6Id() && XAIRClient.getInstance().isChannel78Usb34()) {
                backgroundColour = getResources().getColor(R.color.paletteColourUSB34Dark);
            } else {
                backgroundColour = getResources().getColor(R.color.paletteColourBluetoothBlue);
            }
        } else {
            backgroundColour = getResources().getColor(R.color.grey1);
            busIndexTextView.setTextSize(14);
            usbBluetoothImagesContainerLayout.setVisibility(GONE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void dispatchDraw(Canvas c) { // All drawing inside here
        // Clip bounds
        c.getClipBounds(clipBounds);

        // Calculate radius
        float radius = clipBounds.width() / 2f;

        // draw background color
        rectF.set(clipBounds);
        paint.setColor(backgroundColour);
        // The background disc fills the whole clip, so it also shows in the outer ring where the
        // meter is not drawn.
        c.drawOval(rectF, paint);

        if (isEditing) {
            if (isColliding)
                paint.setColor(collidingColour);
            else
                paint.setColor(notCollidingColour);
            // A full 360 degree wedge paints a solid disc. The smaller background oval drawn over
            // it leaves only a coloured ring as wide as outerBorderThicknessRatio * radius.
            c.drawArc(rectF, minAngle, 360, true, paint);

            Helpers.shrinkRect(rectF, outerBorderThicknessRatio * radius);
            paint.setColor(backgroundColour);
            c.drawOval(rectF, paint);
        }

        //draw the meter bar
        paint.setColor(meterFillColour);
        // The meter is a wedge from the centre. The unfilled wedge drawn next on a smaller rect
        // covers all but its outer ring. With meter bounds 0..1, a meterValue of 0.5 sweeps 157.5
        // degrees.
        c.drawArc(rectF, minAngle, Helpers.mapValueLinear(meterValue, minMeterValue, maxMeterValue, 0, maxAngle - minAngle), true, paint);

        // draw non filled portion of the border
        paint.setColor(unfilledColour);
        Helpers.shrinkRect(rectF, borderThicknessRatio * radius);
        c.drawArc(rectF, minAngle, maxAngle - minAngle, true, paint);

        // draw filled in portion of border
        if (isEnabled()) {
            if (isMuted)
                paint.setColor(mutedFillColour);
            else
                paint.setColor(fillColour);
            // The value sweep is mapped onto the same 315 degrees. With a 0..1 range, currentValue
            // 0.2 fills 63 degrees of the bar.
            c.drawArc(rectF, minAngle, Helpers.mapValueLinear(currentValue, minValue, maxValue, 0, maxAngle - minAngle), true, paint);
        }

        // draw the knob
        paint.setColor(backgroundColour);
        // The background disc covers the wedges' centres and leaves a bar ring a quarter of the
        // radius thick.
        Helpers.shrinkRect(rectF, barThicknessRatio * radius);
        c.drawOval(rectF, paint);

        //gain reduction indicator
        //shrink the size of the oval, recolor it and draw inside the filled arc
        if (gainReductionValue > 0) {

            paint.setColor(Helpers.GetGainReductionColour(gainReductionValue, minGainReductionValue, maxGainReductionValue, getContext()));
            // The first shrink leaves a gap of border width inside the bar. The coloured wedge and
            // the smaller disc after it then form one thin ring spanning the whole 315 degrees.
            Helpers.shrinkRect(rectF, borderThicknessRatio * radius);
            c.drawArc(rectF, minAngle, maxAngle - minAngle, true, paint);

            paint.setColor(backgroundColour);
            Helpers.shrinkRect(rectF, borderThicknessRatio * radius);
            c.drawOval(rectF, paint);
        }

        // Disabled overlay
        if (!isEnabled()) {
            // The overlay uses the full clip again, since rectF has been shrunk by the steps
            // above.
            rectF.set(clipBounds);
            paint.setColor(getResources().getColor(R.color.transparentBlack));
            c.drawOval(rectF, paint);
        }

        // Children such as the name, index and icons are drawn last, so they sit on top of the
        // painted shapes.
        super.dispatchDraw(c);
    }

    /*****************
     gesture detection
     *****************/

    @Override
    protected void onPanGesture(int state, final MotionEvent mMotionEvent, float dx, float dy) {
        // Every state, including down, up and cancel, reaches scrollByXY below. On ACTION_DOWN,
        // panStartValue is saved first, so a rotary down with no sweep sets the value back to
        // where it was.
        super.onPanGesture(state, mMotionEvent, dx, dy);

        // Ignore if disabled
        if (!isEnabled())
            return;

        switch (state) {
            case MotionEvent.ACTION_DOWN:
                showTooltip();
                // Notify delegate
                if (delegate != null)
                    delegate.stageCircularControlViewValueChangeStarted(this);

                panStartValue = currentValue;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                hideTooltip();
                if (delegate != null)
                    delegate.stageCircularControlViewValueChangeEnded(this);
                break;
        }
        scrollByXY(mMotionEvent, dx, dy);
    }

    @Override
    protected void onTapGesture(int state, MotionEvent mMotionEvent) {
        // The delegate hears about taps even when the view is disabled, because no isEnabled check
        // is made here.
        super.onTapGesture(state, mMotionEvent);


        // Notify delegate
        if (delegate != null)
            delegate.inputBusClicked(inputBus, this);
    }

    @Override
    protected void onLongPressGesture(int state, MotionEvent mMotionEvent) {
        super.onLongPressGesture(state, mMotionEvent);
        // Reads the mute state from the client and sends the opposite, once, when the long press
        // begins; the local icon changes only through setMuted.
        if (state == 0 && delegate != null) {
            // Toggle mute
            XAIRClient client = XAIRClient.getInstance();
            int channelId = inputBus.getChannelId();
            // This local shadows the field and holds the client's state, not what this view shows.
            boolean isMuted = client.getChannelIsMuted(channelId);
            XAIRController.getInstance().sendChannelMuteCommand(channelId, !isMuted);
        }
    }

    /**********
     tool tip
     ***********/

    private SimpleTooltip volumeTooltip;
    /**
     * Created on each tooltip show and kept afterwards. setTooltipText keeps writing to it after
     * the tooltip is dismissed.
     */
    private TextView volumeTooltipTextView;

    /**
     * Runs at the start of each pan, and only when the decibel-display preference is on. A new
     * tooltip is built each time.
     */
    private void showTooltip() {
        if (!Helpers.getDisplayDecibel(getContext()))
            return;

        volumeTooltipTextView = new TextView(getContext());
        Drawable backgroundDrawable = getResources().getDrawable(R.drawable.background_rounded_black);
        int tintColor = getResources().getColor(R.color.white);
        // A LightingColorFilter multiplies the RGB by the first colour and adds the second. Black
        // times anything plus white gives white, while alpha is kept, and the arrow uses the same
        // white.
        backgroundDrawable.setColorFilter(new LightingColorFilter(getResources().getColor(R.color.black), tintColor));
        volumeTooltipTextView.setBackground(backgroundDrawable);
        setTooltipText();

        volumeTooltip = new SimpleTooltip.Builder(getContext())
                .anchorView(this)
                .contentView(volumeTooltipTextView)
                .arrowColor(tintColor)
                .gravity(Gravity.START)
                .arrowDirection(ArrowDrawable.RIGHT)
                .build();
        volumeTooltip.show();
    }

    private void hideTooltip() {
        // The null check covers pans that began with the decibel display turned off, when no
        // tooltip was built.
        if (volumeTooltip != null && volumeTooltip.isShowing())
            volumeTooltip.dismiss();
    }

    private void setTooltipText() {

        if (volumeTooltipTextView == null)
            return;

        XAIRClient.getInstance();

        // Update tooltip text view
        volumeTooltipTextView.setText(Helpers.dbValueString(XAIRClient.LinearScaleVolumeTodB(currentValue), getContext()));
    }

    public float getBorderWidth() {
        return 1.0f;
    }

    /***************
     VOLUME INTERFACE
     ****************/

    public interface StageCircularControlViewDelegate {
        /**
         * Called only for user changes. Programmatic setValue calls never reach it.
         */
        void stageCircularControlViewValueChanged(float value, XAIRClient.InputBus inputBus);

        /**
         * Paired with the ended call around each pan. Ended also fires on ACTION_CANCEL.
         */
        void stageCircularControlViewValueChangeStarted(View view);

        void stageCircularControlViewValueChangeEnded(View view);

        /**
         * Fired on every tap with this view's bus and the view itself.
         */
        void inputBusClicked(XAIRClient.InputBus inputBus, View view);
    }
}
