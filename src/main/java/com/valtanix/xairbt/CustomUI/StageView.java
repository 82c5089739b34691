/*
 * A RelativeLayout that shows one draggable circular level control per input bus, seven of them,
 * and relays level changes for the current output bus to XAIRController. setOutputBus stores the
 * bus and calls initValues, which pulls bounds, levels, mutes, labels and icons from XAIRClient,
 * so it must run before any level change is forwarded. Incoming updates are routed by channel id
 * through the sparse array. In edit mode, touches outside the edit button are intercepted and used
 * to drag circles, flag overlaps, and save each circle's position as a fraction of the view size.
 * A one-shot layout listener sizes the circles, places them from those fractions, and falls back
 * to a grid when no position is stored.
 */
package com.valtanix.xairbt.CustomUI;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.Global.Constants;
import com.valtanix.xairbt.Global.Helpers;
import com.valtanix.xairbt.Models.Location;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.R;

import java.util.ArrayList;

public class StageView extends RelativeLayout implements StageCircularControlView.StageCircularControlViewDelegate, InputPopover.InputPopoverListener {

    private static final String TAG = "StageView";

    /**
     * Caps addControlView; any call beyond this count only logs and adds nothing.
     */
    private static final int maxControlViews = Constants.StageViewMaximumNumberOfControls;
    private static final int defaultNumColumns = Constants.StageViewNumberOfColumns;

    /**
     * Cleared on ACTION_DOWN and set on any ACTION_MOVE, so on release it separates a drag (save
     * position) from a tap (open popover or delegate); even a one-pixel move counts as a drag.
     */
    private boolean didDrag;

    /**
     * The circle picked at ACTION_DOWN for the current gesture; it is reset to null on ACTION_UP
     * or ACTION_CANCEL.
     */
    private StageCircularControlView selectedCircularControlView;

    private View tapFlashView;
    private Animation flashingAnimation;

    private XAIRClient.OutputBus outputBus;

    private boolean isEditable;
    private Button editButton;

    private RelativeLayout circularParentView;
    /**
     * Filled together with the sparse array by addControlView: this list gives ordered iteration,
     * and the sparse array maps a channel id to its view for the setInputBus methods.
     */
    private ArrayList<StageCircularControlView> circularControlViewsArray;
    private SparseArray<StageCircularControlView> circularControlViewsSparseArray;

    private InputPopover inputPopover;
    /**
     * Created lazily by showOverlay(true) and nulled when hidden, so repeated show calls never
     * stack a second overlay.
     */
    private View overlayView;

    public StageViewDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(StageViewDelegate delegate) {
        this.delegate = delegate;
    }

    private StageViewDelegate delegate;

    private TextView tapTempoTextView;

    private View tapTempoButton;
    public interface StageViewDelegate {
        void stageViewOpenOverlayView(XAIRClient.InputBus inputBus);
        void stageViewEditButtonPressed(boolean isEditing);
    }

    public StageView(Context context) {
        super(context);
        initialize();
    }

    public StageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public StageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Only FX2 gets the active tap-tempo background; every other bus gets the disabled one.
     * initValues then reloads all circles with volumes sent to this bus.
     */
    public void setOutputBus(XAIRClient.OutputBus outputBus) {
        this.outputBus = outputBus;
        switch (outputBus) {
            case FX2:
                tapTempoButton.setBackgroundResource(R.drawable.background_tap_tempo);
                break;
            default:
                tapTempoButton.setBackgroundResource(R.drawable.background_tap_tempo_disabled);

        }
        initValues();
    }

    /**
     * Pushes the editing flag to every circle and restyles the edit button: green with "done"
     * while editing, amber with "edit" otherwise.
     */
    public void setEditable(boolean editable) {
        this.isEditable = editable;

        for(StageCircularControlView view : this.circularControlViewsArray) {
            view.setEditing(editable);
            view.postInvalidate();
        }
        if(editable) {
            editButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_bordered_dark_green));
            editButton.setText(R.string.done);
            editButton.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        } else {
            editButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_bordered_dark_amber));
            editButton.setText(R.string.edit);
            editButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    public boolean isEditable() {
        return isEditable;
    }

    /**
     * Places circles by input-bus ordinal, four per row (row = ordinal / 4, column = ordinal % 4),
     * with rows after the first shifted right by half a circle width plus 10. Spacing is the free
     * space after the circle diameters, split evenly into gaps. Example: ordinal 5, columnSpacing
     * 20, radius 50 gives row 1, column 1, x = (20 + 100) * 2 - 50 + offset = 190 + offset. It
     * reads the radius from the first circle, so the list must not be empty.
     */
    public void layoutAsGrid() {
        int numberOfColumns = defaultNumColumns;
        int numberOfRows = Constants.StageViewNumberOfRows;
        StageCircularControlView exampleCircularControlView = this.circularControlViewsArray.get(0);
        float rowSpacing = (getMeasuredHeight() - 2 * (exampleCircularControlView.getCollisionCircle().radius * 2)) / (numberOfRows + 1);
        float columnSpacing = (getMeasuredWidth() - numberOfColumns * (exampleCircularControlView.getCollisionCircle().radius * 2)) / (numberOfColumns + 1);
        for (StageCircularControlView circularControlView : this.circularControlViewsArray) {
            int row = circularControlView.getInputBus().ordinal() / 4, column = circularControlView.getInputBus().ordinal() % 4, order = circularControlView.getInputBus().ordinal();
            float offset = 0;
            if(row > 0) offset = (circularControlView.getWidth() + 20) / 2.0f;
            Log.d(TAG, String.format("Row: %d, Column: %d, Number of Rows: %d, Number of Columns: %d, Order: %d", row, column, numberOfRows, numberOfColumns, order));
            PointF desiredPosition = new PointF((columnSpacing + circularControlView.getCollisionCircle().radius * 2) * (column + 1) - circularControlView.getCollisionCircle().radius + offset, (rowSpacing + circularControlView.getCollisionCircle().radius * 2) * (++row) - circularControlView.getCollisionCircle().radius);
            circularControlView.setCenter(desiredPosition);
            // The position is stored as a fraction of the view size so it can be rescaled on a
            // later layout.
            circularControlView.getLocation().setLocation(circularControlView.getCenter().x / this.getMeasuredWidth(), circularControlView.getCenter().y / this.getMeasuredHeight());
            circularControlView.setColliding(false);
        }
    }

    /**
     * Channel ids with no circle are ignored here and in the setters below.
     */
    public void setInputBusControlVolume(int channelId, float value) {
        if(this.circularControlViewsSparseArray.get(channelId) != null) {
            this.circularControlViewsSparseArray.get(channelId).setValue(value, false);
        }
    }

    public void setInputBusMeterVolume(int channelId, float value) {
        if(this.circularControlViewsSparseArray.get(channelId) != null) {
            this.circularControlViewsSparseArray.get(channelId).setMeterValue(value);
        }
    }

    public void setInputBusGainReduction(int channelId, int value) {
        if(this.circularControlViewsSparseArray.get(channelId) != null) {
            this.circularControlViewsSparseArray.get(channelId).setGainReductionValue(value);
        }
    }

    public void setInputBusLabel(int channelId, String label) {
        if(this.circularControlViewsSparseArray.get(channelId) != null) {
            this.circularControlViewsSparseArray.get(channelId).setNameText(label);
        }
    }

    public void setInputBusMute(int channelId, boolean mute) {
        if(this.circularControlViewsSparseArray.get(channelId) != null) {
            this.circularControlViewsSparseArray.get(channelId).setMuted(mute);
        }
    }

    public void setInputBusIconId(int channelId, int iconId) {
        if(this.circularControlViewsSparseArray.get(channelId) != null) {
            // The icon comes from the client's current icon id for channelId. A non-positive
            // resource id leaves the current icon unchanged.
            int iconResourceId = Helpers.getInputIconResource(XAIRClient.getInstance().getChannelIconId(channelId));
            if(iconResourceId > 0) {
                this.circularControlViewsSparseArray.get(channelId).setIconImageResource(iconResourceId);
            }
        }
    }

    /**
     * INVISIBLE hides a channel that is off while keeping its view in the layout and in the list.
     */
    public void setChannelOnState() {
        XAIRClient xairClient = XAIRClient.getInstance();
        for(int i = 0; i < circularControlViewsArray.size(); i++) {
            StageCircularControlView circularControlView = circularControlViewsArray.get(i);
            if(xairClient.getChannelIsOn(circularControlView.getInputBus().getChannelId())) {
                circularControlView.setVisibility(View.VISIBLE);
            } else {
                circularControlView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The tempo is truncated to whole BPM before formatting.
     */
    public void setTapTempo(double tapTempo) {
        tapTempoTextView.setText(getResources().getString(R.string.bpmFormatString, (int) tapTempo));
    }

    /**
     * Each circle loads its saved Location for its bus and gets this view as its delegate, so its
     * value and tap callbacks arrive here.
     */
    private void addControlView(XAIRClient.InputBus inputBus) {
        if(circularControlViewsArray.size() < maxControlViews) {
            StageCircularControlView circularControlView = new StageCircularControlView(this.getContext(), inputBus);

            circularControlView.setEditing(false);

            circularControlView.setLocation(new Location(inputBus, this.getContext()));

            circularParentView.addView(circularControlView);
            circularControlView.setDelegate(this);
            this.circularControlViewsArray.add(circularControlView);
            this.circularControlViewsSparseArray.append(inputBus.getChannelId(), circularControlView);
        } else {
            Log.d(TAG, String.format("StageView (addControlView): Could not add Control View, as the maximum number %d has already been reached!", maxControlViews));
        }
    }

    /**
     * Editing can end only when no circle is flagged as overlapping another circle or the
     * tap-tempo button.
     */
    public boolean canFinishEditing() {
        for(StageCircularControlView circularControlView : this.circularControlViewsArray) {
            if(circularControlView.isColliding()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets value bounds before values for each circle. The icon branch applies when a positive
     * resource other than input_icon_000 exists: the index text then shows the channel label.
     * Otherwise the name shows the label and the index shows the bus index string. Finishes by
     * applying on/off visibility.
     */
    private void initValues() {
        XAIRClient xairClient = XAIRClient.getInstance();
        for(int i = 0; i < circularControlViewsArray.size(); i++) {
            StageCircularControlView circularControlView = circularControlViewsArray.get(i);
            int channelId = circularControlView.getInputBus().getChannelId();

            circularControlView.setValueBounds(XAIRClient.MinLinearScaleValue(), XAIRClient.MaxLinearScaleValue());
            circularControlView.setMeterValueBounds(XAIRClient.MinLinearScaleValue(), XAIRClient.MaxLinearScaleValue());
            circularControlView.setGainReductionValueBounds(XAIRClient.MinGainReduction(), XAIRClient.MaxGainReduction());
            circularControlView.setValue(xairClient.getChannelLinearScaleVolumeForInputChannelId(outputBus.getChannelId(), channelId), false);
            circularControlView.setMuted(xairClient.getChannelIsMuted(channelId));

            int iconResourceId = Helpers.getInputIconResource(XAIRClient.getInstance().getChannelIconId(channelId));

            if (iconResourceId > 0 && iconResourceId != R.drawable.input_icon_000) {
                // Icon
                circularControlView.getNameTextView().setVisibility(View.INVISIBLE);
                circularControlView.getIconImageView().setVisibility(View.VISIBLE);
                circularControlView.setIconImageResource(iconResourceId);
                circularControlView.setIndexText(xairClient.getChannelLabel(channelId));
            } else {
                // Text
                circularControlView.getNameTextView().setVisibility(View.VISIBLE);
                circularControlView.getIconImageView().setVisibility(View.INVISIBLE);
                circularControlView.setIndexText(circularControlView.getInputBus().getIndexString());
                circularControlView.setNameText(xairClient.getChannelLabel(channelId));

            }

            circularControlView.updateViewValues();

        }
        setChannelOnState();
    }

    /**
     * Taps are ignored while editing, and for any output bus other than the five listed.
     */
    private void tapTempoButtonClicked() {
        if((!isEditable()) && (outputBus == XAIRClient.OutputBus.FX2 || outputBus == XAIRClient.OutputBus.FX1 || outputBus == XAIRClient.OutputBus.MON2 || outputBus == XAIRClient.OutputBus.MON1 || outputBus == XAIRClient.OutputBus.MAIN)) {
            XAIRController.getInstance().recordTempoTap();
            updateFlashView();
        }
    }

    /**
     * Blinks the flash view at the current FX tempo: 30000 / BPM is half a beat in ms. At 120 BPM
     * that is 250 ms, a 200 ms offset plus the 50 ms fade. A non-positive tempo hides the view and
     * stops it.
     */
    private void updateFlashView() {
        int tempoBPM = XAIRClient.getInstance().getFXTempo();
        if(tempoBPM > 0) {
            tapFlashView.setVisibility(View.VISIBLE);
            long flashDurationMillis = 30000  / tempoBPM;
            flashingAnimation.setStartOffset(flashDurationMillis - 50);
            tapFlashView.startAnimation(flashingAnimation);
        } else {
            tapFlashView.setVisibility(View.INVISIBLE);
            tapFlashView.clearAnimation();
        }
    }

    /**
     * While editing, every touch outside the edit button goes to this view's onTouchEvent instead
     * of the children; the edit button stays tappable so editing can be ended.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Rect editButtonRect = new Rect();
        editButton.getHitRect(editButtonRect);
        if(editButtonRect.contains((int) ev.getX(), (int) ev.getY())) {
            return false;
        } else {
            return isEditable;
        }
    }

    /**
     * The touch point is clamped inward by the circle border width plus half of a third of the
     * smaller side. Example: 900x600 view, border 4: 4 + (600 / 3) / 2 = 104, so x stays in [104,
     * 796] and y in [104, 496]. Reads the first circle, so the list must not be empty.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        StageCircularControlView exampleCircle = circularControlViewsArray.get(0);
        float border = exampleCircle.getBorderWidth() + ((Math.min(getMeasuredWidth(), getMeasuredHeight()) / 3.0f) / 2.0f);

        float boundsX = Helpers.clamp(event.getX(), border, getMeasuredWidth() - border);
        float boundsY = Helpers.clamp(event.getY(), border, getMeasuredHeight() - border);

        PointF actualTouchPoint = new PointF(boundsX, boundsY);


        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The first circle in list order that contains the point wins when circles
                // overlap.
                if(this.selectedCircularControlView == null) {
                    for (StageCircularControlView circularControlView : circularControlViewsArray) {
                        if (Helpers.PointInsideCircle(actualTouchPoint, circularControlView.getCollisionCircle())) {
                            this.selectedCircularControlView = circularControlView;
                            this.bringChildToFront(circularControlView);
                            break;
                        }
                    }
                }
                didDrag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move clears the dragged circle's flag, then sets it again if it overlaps
                // any other circle or the tap-tempo button's hit rect. Other circles are flagged
                // or cleared only against the dragged one.
                if(this.selectedCircularControlView != null) {
                    this.selectedCircularControlView.setCenter(actualTouchPoint);
                    this.selectedCircularControlView.setColliding(false);
                    for (StageCircularControlView circularControlView : circularControlViewsArray) {
                        if(this.selectedCircularControlView != circularControlView) {
                            if (Helpers.CircleIntersectsCircle(this.selectedCircularControlView.getCollisionCircle(), circularControlView.getCollisionCircle())) {
                                this.selectedCircularControlView.setColliding(true);
                                circularControlView.setColliding(true);
                            } else {
                                circularControlView.setColliding(false);
                            }
                        }
                    }

                    Rect tapButtonFrame = new Rect();
                    tapTempoButton.getHitRect(tapButtonFrame);

                    if (Helpers.RectIntersectsCircle(new RectF(tapButtonFrame), this.selectedCircularControlView.getCollisionCircle())) {
                        this.selectedCircularControlView.setColliding(true);
                    }

                }
                didDrag = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // After a drag, the new position is saved only if the circle is not overlapping.
                // Otherwise the stored location stays as it was, and canFinishEditing reports
                // false while the flag remains.
                if(didDrag) {
                    if(this.selectedCircularControlView != null && !this.selectedCircularControlView.isColliding()) {
                        selectedCircularControlView.getLocation().setLocation(actualTouchPoint.x / this.getMeasuredWidth(), actualTouchPoint.y / this.getMeasuredHeight());
                    }
                } else {
                    // A press without movement counts as a tap, and the circle becomes the popover
                    // anchor.
                    if (selectedCircularControlView != null) {
                        inputBusClicked(selectedCircularControlView.getInputBus(), selectedCircularControlView);
                    }
                }

                this.selectedCircularControlView = null;
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Sends the circle's linear level as the send from that input channel into the current output
     * bus.
     */
    @Override
    public void stageCircularControlViewValueChanged(float linearValue, XAIRClient.InputBus inputBus) {
        XAIRController.getInstance().sendChannelMasterControlCommand(inputBus.getChannelId(), outputBus.getChannelId(), linearValue);
    }

    /**
     * While editing, opens the input popover over a dimming overlay. The left button is
     * preselected unless only right is on, and the right button is selected when right is on. If
     * both are off, left is selected and right is not. Outside editing, the delegate opens its own
     * overlay for the bus.
     */
    @Override
    public void inputBusClicked(XAIRClient.InputBus inputBus, View anchorView) {
        if(isEditable) {
            showOverlay(true);

            boolean selectLeftButton = true;
            boolean selectRightButton = false;

            XAIRClient xairClient = XAIRClient.getInstance();
            boolean inputBusIsLeftOn = xairClient.getChannelIsLeftOn(inputBus.getChannelId());
            boolean inputBusIsRightOn = xairClient.getChannelIsRightOn(inputBus.getChannelId());

            if(inputBusIsLeftOn) {
                selectLeftButton = true;
            } else if(inputBusIsRightOn) {
                selectLeftButton = false;
            }

            if(inputBusIsRightOn) {
                selectRightButton = true;
            }

            inputPopover.setAnchorView(anchorView);
            inputPopover.setInputBus(inputBus, selectLeftButton, selectRightButton);
            inputPopover.show(this);
            anchorView.bringToFront();

        }else if(delegate != null) {
            delegate.stageViewOpenOverlayView(inputBus);
        }
    }

    /**
     * The overlay is added to circularParentView last, so it covers every circle. Bringing the
     * touched view to front lifts it back above the overlay.
     */
    @Override
    public void stageCircularControlViewValueChangeStarted(View view) {
        showOverlay(true);

        view.bringToFront();
    }

    @Override
    public void stageCircularControlViewValueChangeEnded(View view) {
        showOverlay(false);
    }

    /**
     * Safe to call repeatedly: it adds only when no overlay exists, and removes only when one
     * does.
     */
    private void showOverlay(boolean show) {
        if(show && overlayView == null) {
            overlayView = new View(getContext());
            overlayView.setBackgroundColor(getResources().getColor(R.color.transparentBlack));
            circularParentView.addView(overlayView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else if(!show && overlayView != null) {
            circularParentView.removeView(overlayView);
            overlayView = null;
        }
    }

    /**
     * Views must be looked up before addControlView runs, because it adds circles to
     * circularParentView. The flash animation fades alpha 0 to 1 in 50 ms, reversing and repeating
     * without end.
     */
    private void initialize() {
        inflate(getContext(), R.layout.layout_stage_view, this);

        tapFlashView = findViewById(R.id.tapFlashView);

        circularParentView = findViewById(R.id.circularParentView);

        tapTempoButton = findViewById(R.id.tapTempoButton);
        tapTempoTextView = findViewById(R.id.tapTempoTextView);

        flashingAnimation = new AlphaAnimation(0.0f, 1.0f);
        flashingAnimation.setRepeatMode(Animation.REVERSE);
        flashingAnimation.setRepeatCount(Animation.INFINITE);
        flashingAnimation.setDuration(50);
        tapTempoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                tapTempoButtonClicked();
            }
        });

        inputPopover = new InputPopover(getContext());
        circularControlViewsArray = new ArrayList<>();
        circularControlViewsSparseArray = new SparseArray<>();
        addControlView(XAIRClient.InputBus.BUS_1);
        addControlView(XAIRClient.InputBus.BUS_2);
        addControlView(XAIRClient.InputBus.BUS_3);
        addControlView(XAIRClient.InputBus.BUS_4);
        addControlView(XAIRClient.InputBus.BUS_5);
        addControlView(XAIRClient.InputBus.BUS_6);
        addControlView(XAIRClient.InputBus.BUS_BTUSB);

        editButton = findViewById(R.id.editButton);
        editButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_bordered_dark_amber));
        editButton.setText(getResources().getString(R.string.edit));
        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditable(!isEditable);
                if(delegate != null) {
                    delegate.stageViewEditButtonPressed(isEditable);
                }
            }
        });

        // Runs once after the first layout, when measured sizes are known. Circle size is the
        // smaller of a quarter of the width and half of the height, after padding. Example: if
        // dpToPx(20) gave 40 on a 1000x600 view, min((1000 - 120 - 20) / 4, (600 - 40 - 20) / 2) =
        // min(215, 270) = 215.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                float horizontalPadding = Helpers.dpToPx(20);

                // the height limit also uses the horizontal padding
                float requestedSize = Math.min((getMeasuredWidth() - horizontalPadding * 3 - 20) / 4, (getMeasuredHeight() - horizontalPadding * 1 - 20) / 2);

                for (final StageCircularControlView circularControlView : circularControlViewsArray) {
                    circularControlView.setLayoutParams(new RelativeLayout.LayoutParams((int) requestedSize, (int) requestedSize));
                    // Each circle is centered from its stored fractions only after its own new
                    // size has been laid out; the listener then removes itself.
                    circularControlView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            circularControlView.setCenter(new PointF(getMeasuredWidth() * circularControlView.getLocation().getPercentageX(), getMeasuredHeight() * circularControlView.getLocation().getPercentageY()));
                            circularControlView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                }

                // Only the first circle's location is checked. The grid layout is posted so it
                // runs after this layout pass, once the circles report their new radius.
                if(circularControlViewsArray.get(0).getLocation().isNew()) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            layoutAsGrid();
                        }
                    });
                }
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Closing the popover removes the dimming overlay that inputBusClicked added.
     */
    @Override
    public void inputPopoverClosed() {
        showOverlay(false);
    }
}
