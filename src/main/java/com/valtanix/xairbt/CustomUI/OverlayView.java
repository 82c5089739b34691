/*
 * Shows one channel control as a full overlay. Depending on OverlayViewMode it shows a vertical
 * fader, a circular knob or a balance slider, together with name labels, value text and mute and
 * solo buttons. Callers open it with showView and push later values with setValue. They can offer
 * the balance slider through initPanMode and the toggle button. User changes go back through
 * OverlayViewDelegate. Drags anywhere on the overlay arrive in onPanGesture and are passed to the
 * control that matches currentMode, and a tap closes the overlay. currentMode also decides how
 * circularControlViewValueString formats numbers.
 */
package com.valtanix.xairbt.CustomUI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valtanix.xairbt.Global.Helpers;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.R;

public class OverlayView extends TouchGesturesView implements
        CircularControlView.CircularControlViewDelegate,
        OverlayFaderView.OverlayFaderViewDelegate,
        BusPanView.BusPanViewDelegate {

    /**
     * minValue and maxValue bound the level control and are handed to the fader or knob in
     * setMode; setValue also uses minValue in place of a NaN.
     */
    private float maxValue;
    private float minValue;
    private OverlayViewDelegate delegate;
    /**
     * previousMode holds the mode that was active when PAN was entered, so setPanMode(false) can
     * return to it. It stays null until the first switch into PAN.
     */
    private OverlayViewMode currentMode;
    private OverlayViewMode previousMode;
    private String name;
    private int highlightColour;
    /**
     * currentValue holds the last value set or dragged in the current mode; in PAN mode setValue
     * writes it too, but the PAN value text reads busPanView directly.
     */
    private float currentValue;
    private boolean isMuted;
    private boolean isSolo;
    private TextView muteButton;
    private TextView soloButton;
    private TextView editButton;
    private TextView topLevelButton;
    private View togglePanModeButton;
    private TextView topNameTextView;
    private TextView bottomNameTextView;
    private TextView bottomHelpTextView;
    private TextView valueTextView;
    private CircularControlView circularControlView;
    private OverlayFaderView overlayFaderView;
    private BusPanView busPanView;
    private GainReductionView gainReductionView;
    /**
     * showHertz and showPercent pick the unit in circularControlViewValueString, with hertz taking
     * precedence. showView resets both to false, while multiplyPercent keeps whatever it was last
     * set to.
     */
    private boolean showHertz;
    private boolean showPercent;
    private boolean multiplyPercent;
    /**
     * When true, values in the level modes pass through XAIRClient's linear-to-dB conversion
     * before formatting; only the text is converted, not the stored value.
     */
    private boolean shouldConvertLinearScale;

    /**
     * panStartValue is the knob value at the start of a drag; every scrollByXY call in that drag
     * is measured from it, not from the value the drag has already changed.
     */
    private float panStartValue;
    /**
     * gainReductionValue is the last value given to setGainReductionValue.
     */
    private int gainReductionValue;

    public OverlayView(Context context) {
        super(context);
        initialize();
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public boolean closeOverlayView() {
        // Returns true only when the overlay was showing. The delegate is told before the view
        // goes GONE, and a second call does nothing and returns false.
        if (getVisibility() != GONE) {
            if (delegate != null) delegate.overlayViewClosed();
            setVisibility(GONE);
            return true;
        }
        return false;
    }

    public void setMuted(boolean muted) {
        isMuted = muted;
        if (isMuted) {
            muteButton.setTextColor(getResources().getColor(R.color.black));
            muteButton.setBackgroundResource(R.drawable.background_bordered_red_padding_filled);
        } else {
            muteButton.setTextColor(getResources().getColor(R.color.faderDarkBorders));
            muteButton.setBackgroundResource(R.drawable.state_bordered_grey_padding);
        }
    }

    public void setSolo(boolean solo) {
        isSolo = solo;
        if (isSolo) {
            soloButton.setTextColor(getResources().getColor(R.color.black));
            soloButton.setBackgroundResource(R.drawable.background_bordered_amber_padding_filled);
        } else {
            soloButton.setTextColor(getResources().getColor(R.color.faderDarkBorders));
            soloButton.setBackgroundResource(R.drawable.state_bordered_grey_padding);
        }
    }

    public void setPanMode(boolean panMode) {
        // Entering PAN remembers the current mode and leaving restores it; leaving does nothing if
        // PAN was never entered. The toggle button passes currentMode != PAN, so it never records
        // PAN as the mode to return to.
        if (panMode) {
            previousMode = currentMode;
            setMode(OverlayViewMode.PAN);
        } else if (previousMode != null) {
            setMode(previousMode);
        }
    }

    public void setShowHertz(boolean showHertz) {
        this.showHertz = showHertz;
    }

    public void setShowPercent(boolean showPercent) {
        this.showPercent = showPercent;
    }

    public void setMultiplyPercent(boolean multiplyPercent) {
        this.multiplyPercent = multiplyPercent;
    }

    public void setDelegate(OverlayViewDelegate delegate) {
        this.delegate = delegate;
    }

    public void showView(OverlayViewMode mode,
                         String name,
                         int highlightColour,
                         float currentValue,
                         float minValue,
                         float maxValue,
                         boolean muted,
                         boolean solo,
                         boolean showButtons,
                         OverlayViewDelegate delegate) {
        // A null delegate keeps the existing one. This overload always turns the linear-to-dB
        // conversion off.
        if (delegate != null) this.delegate = delegate;
        showView(mode, name, highlightColour, currentValue, minValue, maxValue, muted, solo, showButtons, false);
    }

    public void showView(OverlayViewMode mode,
                         String name,
                         int highlightColour,
                         float currentValue,
                         float minValue,
                         float maxValue,
                         boolean muted,
                         boolean solo,
                         boolean showButtons,
                         boolean shouldConvertLinearScale,
                         OverlayViewDelegate delegate) {
        // Same as the overload above, but the linear-to-dB choice is passed through.
        if (delegate != null) this.delegate = delegate;
        showView(mode, name, highlightColour, currentValue, minValue, maxValue, muted, solo, showButtons, shouldConvertLinearScale);
    }

    public void showView(OverlayViewMode mode,
                         String name,
                         int highlightColour,
                         float currentValue,
                         float minValue,
                         float maxValue,
                         boolean muted,
                         boolean solo,
                         boolean showButtons,
                         boolean shouldConvertLinearScale) {
        // Hertz and percent display are switched off here, so callers that want those units must
        // call setShowHertz or setShowPercent afterwards. The text drawn by the setMode below then
        // stays in dB until the next refresh.
        showHertz = false;
        showPercent = false;
        this.shouldConvertLinearScale = shouldConvertLinearScale;
        // The fields are stored before setMode because setMode reads name, colour, value and
        // bounds from them.
        this.name = name;
        this.highlightColour = highlightColour;
        this.currentValue = currentValue;
        this.minValue = minValue;
        this.maxValue = maxValue;

        setMuted(muted);
        setSolo(solo);
        setShowButtons(showButtons);
        setVisibility(VISIBLE);
        setMode(mode);
    }

    /**
     * Prepares the balance control, refreshes the value text (the balance side shows the new pan)
     * and reveals the toggle button. The mode stays as it is until setPanMode(true).
     */
    public void initPanMode(float panValue, float minPanValue, float maxPanValue) {
        busPanView.setPanValue(panValue, false);
        busPanView.setValueBounds(minPanValue, maxPanValue);
        setValueTextView();
        togglePanModeButton.setVisibility(VISIBLE);
    }

    public void setValue(float value) {
        // A NaN input falls back to minValue. For example, with a range of -90 to 10,
        // setValue(NaN) puts the control at -90.
        value = Float.isNaN(value) ? minValue : value;
        currentValue = value;
        switch (currentMode) {
            case FADER:
                overlayFaderView.setValue(currentValue, false);
                setValueTextView();
                break;
            case EQ:
                overlayFaderView.setValue(currentValue, false);
                setValueTextView();
                break;
            // In ROTARY and PAN_ROTARY the text refresh has no visible effect, because setMode
            // hides valueTextView in those modes.
            case ROTARY:
            case PAN_ROTARY:
                circularControlView.setValue(currentValue, false);
                setValueTextView();
                break;
            case PAN:
                busPanView.setPanValue(currentValue, false);
                setValueTextView();
                break;
        }
    }

    public void setGainReductionValue(int grValue) {
        gainReductionValue = grValue;

        // Only the fader meter and the knob show gain reduction. PAN, EQ and PAN_ROTARY leave the
        // display unchanged, though the value is still stored in gainReductionValue.
        switch(currentMode) {
            case FADER:
                gainReductionView.setValue(grValue);
                break;
            case ROTARY:
                circularControlView.setGainReductionValue(grValue);
                break;
            case PAN:
            case EQ:
                // Don't do anything
                break;
        }
    }

    public void deinitPanMode() {
        // Hides the toggle button but keeps its layout space. The mode is not changed, so an
        // overlay already in PAN stays in PAN.
        togglePanModeButton.setVisibility(INVISIBLE);
    }

    public void setMode(OverlayViewMode mode) {
        // Rebuilds the overlay for the mode from the stored fields. All labels are cleared and the
        // gain-reduction meter is set to 0 first, so nothing from the previous mode remains; the
        // stored gainReductionValue is not re-applied.
        currentMode = mode;
        topNameTextView.setText("");
        bottomNameTextView.setText("");
        valueTextView.setText("");
        gainReductionView.setValue(0);

        valueTextView.setVisibility(VISIBLE);

        topNameTextView.setTextColor(highlightColour);
        bottomNameTextView.setTextColor(highlightColour);
        // FADER and EQ share the fader, and the final flag passed to it tells which of the two it
        // is. The name goes in the top label here and in the bottom label in the rotary modes.
        if (currentMode == OverlayViewMode.FADER || currentMode == OverlayViewMode.EQ) {
            topNameTextView.setText(name);
            setValueTextView();
            overlayFaderView.setProperties(
                    highlightColour,
                    currentValue,
                    minValue,
                    maxValue,
                    currentMode == OverlayViewMode.EQ
            );
            overlayFaderView.setVisibility(VISIBLE);
            circularControlView.setVisibility(GONE);
            busPanView.setVisibility(GONE);
        }
        // The rotary modes hide valueTextView, so no separate value text appears under the knob.
        if (currentMode == OverlayViewMode.ROTARY || currentMode == OverlayViewMode.PAN_ROTARY) {
            bottomNameTextView.setText(name);
            circularControlView.setProperties(
                    highlightColour,
                    currentValue,
                    minValue,
                    maxValue,
                    currentMode == OverlayViewMode.PAN_ROTARY
            );
            circularControlView.setVisibility(VISIBLE);
            overlayFaderView.setVisibility(GONE);
            busPanView.setVisibility(GONE);
            valueTextView.setVisibility(GONE);
        }
        // The top button is labelled "level" inside PAN and "balance" everywhere else. The help
        // text is the same in both branches.
        if (currentMode == OverlayViewMode.PAN) {
            topNameTextView.setText(R.string.balance);
            setValueTextView();
            overlayFaderView.setVisibility(GONE);
            circularControlView.setVisibility(GONE);
            busPanView.setVisibility(VISIBLE);
            bottomHelpTextView.setText(R.string.slide_anywhere);
            topLevelButton.setText(R.string.level);
        } else {
            busPanView.setVisibility(INVISIBLE);
            bottomHelpTextView.setText(R.string.slide_anywhere);
            topLevelButton.setText(R.string.balance);
        }
    }

    public void setHighlightColourAndName(int colour, String name, OverlayViewMode mode) {
        // Call this whenever colour or name change while the overlay is open, because only setMode
        // pushes them to the labels and controls.
        highlightColour = colour;
        this.name = name;
        setMode(mode);
    }

    private void initialize() {
        // Inflates the layout into this view and looks the children up by id, so the layout must
        // contain each of these ids.
        inflate(getContext(), R.layout.layout_overlay_view, this);
        muteButton = findViewById(R.id.muteButton);
        soloButton = findViewById(R.id.soloButton);
        editButton = findViewById(R.id.editButton);
        topNameTextView = findViewById(R.id.topNameTextView);
        bottomNameTextView = findViewById(R.id.bottomNameTextView);
        valueTextView = findViewById(R.id.valueTextView);
        circularControlView = findViewById(R.id.circularControlView);
        overlayFaderView = findViewById(R.id.overlayFaderView);
        bottomHelpTextView = findViewById(R.id.bottomHelpTextView);
        togglePanModeButton = findViewById(R.id.togglePanModeButton);
        topLevelButton = findViewById(R.id.topLevelButton);
        busPanView = findViewById(R.id.busPanView);
        gainReductionView = findViewById(R.id.gainReductionView);

        circularControlView.setDelegate(this);
        overlayFaderView.setDelegate(this);
        busPanView.setDelegate(this);
        // The knob's own gestures are turned off; drags are caught by this view instead and passed
        // in through onPanGesture.
        circularControlView.setGesturesEnabled(false);
        circularControlView.setIgnoreFinerSlider(true);
        circularControlView.setUnfilledColour(getResources().getColor(R.color.lightGrey));

        // Mute and solo first flip their local state and styling, then report the new state. With
        // no delegate set, the change appears only on screen.
        muteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMuted(!isMuted);
                if (delegate != null) delegate.overlayViewMuteButtonPressed(isMuted);
            }
        });

        soloButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSolo(!isSolo);
                if (delegate != null) delegate.overlayViewSoloButtonPressed(isSolo);
            }
        });

        // Edit acts only when a delegate is set, and in that case it also closes the overlay.
        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.overlayViewEditButtonPressed();
                    closeOverlayView();
                }
            }
        });

        togglePanModeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setPanMode(currentMode != OverlayViewMode.PAN);
            }
        });

        // The overlay starts hidden until showView makes it visible.
        setVisibility(GONE);
        busPanView.setColours(
                getResources().getColor(R.color.white),
                getResources().getColor(R.color.grey3),
                getResources().getColor(R.color.black)
        );
    }

    private void setShowButtons(boolean showButtons) {
        // The edit button is made INVISIBLE in both branches, so only mute and solo depend on the
        // flag.
        if (showButtons) {
            muteButton.setVisibility(VISIBLE);
            soloButton.setVisibility(VISIBLE);
            editButton.setVisibility(INVISIBLE);
        } else {
            muteButton.setVisibility(INVISIBLE);
            soloButton.setVisibility(INVISIBLE);
            editButton.setVisibility(INVISIBLE);
        }
    }

    private void setValueTextView() {
        // Uses the same formatting method that serves the knob as its delegate, so the value text
        // and the knob use the same units.
        valueTextView.setText(circularControlViewValueString(currentValue));
    }

    @Override
    public void circularControlViewValueChanged(float value) {
        // Records and forwards knob changes. The value text is not refreshed, because the rotary
        // modes hide it.
        currentValue = value;
        if (delegate != null) delegate.overlayViewValueChanged(currentValue);
    }

    @Override
    public void circularControlViewTapped() {

    }

    @Override
    public void circularControlViewStoppedDragging() {

    }

    @Override
    public String circularControlViewValueString(float value) {
        // In the level modes the optional dB conversion runs first, then hertz takes precedence
        // over percent, which takes precedence over dB. Hertz formats the absolute value. PAN
        // reads busPanView directly because busPanViewValueChanged leaves currentValue unchanged.
        // PAN_ROTARY formats currentValue as a balance.
        switch (currentMode) {
            case FADER:
            case ROTARY:
            case EQ:
                if (shouldConvertLinearScale) {
                    value = XAIRClient.getInstance().LinearScaleVolumeTodB(value);
                }
                if (showHertz) {
                    return Helpers.frequencyValueString(Math.abs(value), getContext());
                } else if (showPercent) {
                    return Helpers.percentValueString(value, getContext(), multiplyPercent);
                }
                return Helpers.dbValueString(value, getContext());

            case PAN:
                return Helpers.panValueString(busPanView.getCurrentValue(), getContext());

            case PAN_ROTARY:
                return Helpers.panValueString(currentValue, getContext());

            default:
                return null;
        }
    }

    @Override
    public void faderViewValueChanged(float value) {
        // Unlike the knob callback, this refreshes the text, because the fader modes show
        // valueTextView.
        currentValue = value;
        setValueTextView();
        if (delegate != null) delegate.overlayViewValueChanged(currentValue);
    }

    @Override
    public void busPanViewValueChanged(float value) {
        // The new balance goes to overlayViewPanValueChanged, not overlayViewValueChanged, and
        // currentValue is left as it is.
        setValueTextView();
        if (delegate != null) delegate.overlayViewPanValueChanged(value);
    }

    @Override
    public void busPanViewTapped() {

    }

    @Override
    public void busPanViewStoppedDragging() {

    }

    // state 0 marks the start of a pan gesture, state 1 its end
    @Override
    protected void onPanGesture(int state, MotionEvent event, float tx, float ty) {
        super.onPanGesture(state, event, tx, ty);

        // FADER and EQ scroll by vertical movement and PAN by horizontal movement. ROTARY, and
        // through default PAN_ROTARY, use both directions, measured from panStartValue captured at
        // state 0. The fader is told only when a drag ends, while the balance gets its panning
        // flag set at start and end.
        switch (currentMode) {
            case FADER:
            case EQ:
                overlayFaderView.scrollByY(ty);
                if (state == 1) {
                    overlayFaderView.setScrolling(false);
                }
                break;

            case PAN:
                if (state == 0) {
                    busPanView.setPanning(true);
                }
                if (state == 1) {
                    busPanView.setPanning(false);
                }
                busPanView.scrollByX(tx);

                break;

            case ROTARY:
            default:
                if (state == 0) {
                    panStartValue = currentValue;
                }
                circularControlView.scrollByXY(event, tx, ty, panStartValue);
                break;
        }
    }

    @Override
    protected void onTapGesture(int state, MotionEvent event) {
        super.onTapGesture(state, event);
        // Any tap that reaches this view closes the overlay and notifies the delegate.
        closeOverlayView();
    }

    /**
     * FADER and EQ use the fader, and ROTARY and PAN_ROTARY use the knob; PAN_ROTARY also formats
     * its values as balance. PAN uses busPanView.
     */
    public enum OverlayViewMode {
        FADER,
        EQ,
        ROTARY,
        PAN_ROTARY,
        PAN
    }

    /**
     * These callbacks fire on user action: level changes from the fader or knob, balance changes,
     * button presses and closing.
     */
    public interface OverlayViewDelegate {

        void overlayViewClosed();

        void overlayViewValueChanged(float value);

        void overlayViewMuteButtonPressed(boolean isMuted);

        void overlayViewSoloButtonPressed(boolean isSolo);

        void overlayViewEditButtonPressed();

        void overlayViewPanValueChanged(float value);
    }

    /**
     * A no-op implementation, so callers can extend it and override only the callbacks they need.
     */
    public static class SimpleOverlayViewDelegate implements OverlayViewDelegate {

        @Override
        public void overlayViewClosed() {

        }

        @Override
        public void overlayViewValueChanged(float value) {

        }

        @Override
        public void overlayViewMuteButtonPressed(boolean isMuted) {

        }

        @Override
        public void overlayViewSoloButtonPressed(boolean isSolo) {

        }

        @Override
        public void overlayViewEditButtonPressed() {

        }

        @Override
        public void overlayViewPanValueChanged(float value) {
        }
    }
}
