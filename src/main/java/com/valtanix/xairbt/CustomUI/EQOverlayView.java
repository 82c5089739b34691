/*
 * Shows an editing panel for one EQ band: three circular knobs for gain, width and frequency, plus
 * reset-band, reset-EQ and full-range buttons. The host sets the band and channel ids, the PEQ
 * flag, knob bounds and values, then calls showOverlayView. Knob changes and button clicks go to
 * the EQOverlayViewDelegate, each tagged with the eqId held at that moment. The frequency label is
 * read back from XAIRClient using channelId and eqId, so both must be set before the knob draws
 * its text. A tap gesture or closeOverlayView hides the panel and tells the delegate it finished.
 */
package com.valtanix.xairbt.CustomUI;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valtanix.xairbt.Global.Helpers;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.R;

public class EQOverlayView extends TouchGesturesView {

    private View resetEQLayout, resetBandLayout, fullRangeLayout;
    private TextView nameTextView, fullRangeTextView;

    private boolean fullRange;
    private int eqId;
    private int channelId;

    private boolean isPEQ = false;

    private CircularControlView gainCircularControlView;
    private CircularControlView widthCircularControlView;
    private CircularControlView frequencyCircularControlView;

    private EQOverlayViewDelegate delegate;

    public EQOverlayView(Context context) {
        super(context);
        initialize();
    }

    public EQOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public EQOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Returns true only when the panel was not already GONE, so the delegate hears
     * eqOverlayViewFinished once per showing. A second call returns false and sends nothing, which
     * lets callers tell whether anything was closed.
     */
    public boolean closeOverlayView() {

        if (getVisibility() != GONE) {
            if (delegate != null) {
                delegate.eqOverlayViewFinished();
            }
            setVisibility(GONE);
            return true;
        }

        return false;

    }
    public void showOverlayView() {

        setVisibility(VISIBLE);

    }

    public void setEqId(int eqId) {
        this.eqId = eqId;
        // eqId is zero-based but shown one-based: eqId 2 is formatted into eq_band_number as 3.
        nameTextView.setText(String.format(getContext().getString(R.string.eq_band_number), (this.eqId + 1)));
    }

    public int getEqId() {
        return eqId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    /**
     * These setters move the knobs from the model's side. User drags come back through the knob
     * delegates built below.
     */
    public void setGain(float value) {
        gainCircularControlView.setValue(value, false);
    }

    public void setFrequency(float value) {
        frequencyCircularControlView.setValue(value, false);
    }

    public void setWidth(float value) {
        widthCircularControlView.setValue(value, false);
    }

    public void setGainBounds(float lowerBound, float upperBound) {
        gainCircularControlView.setValueBounds(lowerBound, upperBound);
    }

    public void setWidthBounds(float lowerBound, float upperBound) {
        widthCircularControlView.setValueBounds(lowerBound, upperBound);
    }

    public void setFrequencyBounds(float lowerBound, float upperBound) {
        frequencyCircularControlView.setValueBounds(lowerBound, upperBound);
    }

    /**
     * Only stores the flag and restyles the button; the delegate is told by the click listener,
     * not here. When on, the button is solid blue with black text. When off, it gets the blue
     * bordered drawable with blue text.
     */
    public void setFullRange(boolean fullRange) {
        this.fullRange = fullRange;
        if (this.fullRange) {
            fullRangeLayout.setBackgroundColor(getResources().getColor(R.color.blue));
            fullRangeTextView.setTextColor(getResources().getColor(R.color.black));
        }
        else {
            fullRangeLayout.setBackground(getResources().getDrawable(R.drawable.background_bordered_blue));
            fullRangeTextView.setTextColor(getResources().getColor(R.color.blue));
        }
    }

    public void setIsPEQ(boolean isPEQ) {
        this.isPEQ = isPEQ;
    }

    public void setDelegate(EQOverlayViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Runs from every constructor. The inflated layout must contain every id looked up here, or
     * the later calls on these fields fail with a NullPointerException.
     */
    private void initialize() {
        inflate(getContext(), R.layout.layout_eq_overlay_view, this);

        nameTextView = findViewById(R.id.nameTextView);
        fullRangeTextView = findViewById(R.id.fullRangeTextView);
        resetEQLayout = findViewById(R.id.resetEQLayout);
        resetBandLayout = findViewById(R.id.resetBandLayout);
        fullRangeLayout = findViewById(R.id.fullRangeLayout);

        gainCircularControlView = findViewById(R.id.gainCircularControlView);
        widthCircularControlView = findViewById(R.id.widthCircularControlView);
        frequencyCircularControlView = findViewById(R.id.frequencyCircularControlView);

        // Each knob gets its own delegate, so a value change maps to the matching gain, width or
        // frequency callback.
        gainCircularControlView.setDelegate(gainCircularControlViewDelegate());
        widthCircularControlView.setDelegate(widthCircularControlViewDelegate());
        frequencyCircularControlView.setDelegate(frequencyCircularControlViewDelegate());

        resetBandLayout.setOnClickListener(resetBandOnClickListener());
        resetEQLayout.setOnClickListener(resetEQOnClickListener());
        fullRangeLayout.setOnClickListener(fullRangeOnClickListener());

        initializeCircularControlViews();

        // Starts hidden; nothing shows until showOverlayView.
        setVisibility(GONE);
    }

    @Override
    protected void onTapGesture(int actionType, MotionEvent motionEvent) {
        // The base class's gesture handling runs first. After that, any tap that reaches this view
        // closes it.
        super.onTapGesture(actionType, motionEvent);

        closeOverlayView();
    }

    private CircularControlView.CircularControlViewDelegate gainCircularControlViewDelegate() {
        return new CircularControlView.CircularControlViewDelegate() {
            @Override
            public void circularControlViewValueChanged(float newValue) {
                if (delegate != null) {
                    // eqId is read when the callback fires, not when the delegate was built, so it
                    // follows later setEqId calls.
                    delegate.eqOverlayViewGainChanged(newValue, eqId);
                }
            }

            @Override
            public String circularControlViewValueString(float value) {

                return Helpers.dbValueString(value, getContext());

            }

            // The end of a drag and taps on the knob are not acted on for any of the three knobs.
            @Override
            public void circularControlViewStoppedDragging() {

            }

            @Override
            public void circularControlViewTapped() {

            }
        };
    }

    private CircularControlView.CircularControlViewDelegate frequencyCircularControlViewDelegate() {
        return new CircularControlView.CircularControlViewDelegate() {
            @Override
            public void circularControlViewValueChanged(float newValue) {
                if (delegate != null) {
                    delegate.eqOverlayViewFrequencyChanged(newValue, eqId);
                }
            }

            @Override
            public String circularControlViewValueString(float value) {

                // The value argument is ignored. The label shows the client's frequency for this
                // channel and band, taken from the PEQ table when isPEQ is set and from the GEQ
                // table otherwise.
                return Helpers.frequencyValueString(isPEQ ? XAIRClient.getInstance().getChannelFrequencyForPEQId(channelId, eqId) : XAIRClient.getInstance().getChannelFrequencyForGEQId(channelId, eqId), getContext());

            }

            @Override
            public void circularControlViewStoppedDragging() {

            }

            @Override
            public void circularControlViewTapped() {

            }
        };
    }

    private CircularControlView.CircularControlViewDelegate widthCircularControlViewDelegate() {
        return new CircularControlView.CircularControlViewDelegate() {
            @Override
            public void circularControlViewValueChanged(float newValue) {
                if (delegate != null) {
                    delegate.eqOverlayViewWidthChanged(newValue, eqId);
                }
            }

            @Override
            public String circularControlViewValueString(float value) {

                // Width is shown with one decimal place, e.g. 2.46 becomes "2.5".
                return String.format("%.1f", value);
            }

            @Override
            public void circularControlViewStoppedDragging() {

            }

            @Override
            public void circularControlViewTapped() {

            }
        };
    }

    private View.OnClickListener resetBandOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (delegate != null) {
                    delegate.resetBandClicked(eqId);
                }
            }
        };
    }

    private View.OnClickListener resetEQOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (delegate != null) {
                    delegate.resetEQClicked();
                }
            }
        };
    }

    private View.OnClickListener fullRangeOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is restyled at once, before the delegate is called. The delegate gets
                // only eqId, not the new state.
                setFullRange(!fullRange);
                if (delegate != null) {
                    delegate.fullRangeClicked(eqId);
                }
            }
        };
    }


    private void initializeCircularControlViews() {
        gainCircularControlView.setFillColour(ContextCompat.getColor(getContext(), R.color.white));
        widthCircularControlView.setFillColour(ContextCompat.getColor(getContext(), R.color.green));
        frequencyCircularControlView.setFillColour(ContextCompat.getColor(getContext(), R.color.blue));
    }

    /**
     * The host implements this interface to receive edits. Every band-level callback carries the
     * eqId the panel was showing.
     */
    public interface EQOverlayViewDelegate {
        void eqOverlayViewGainChanged(float newGain, int eqId);
        void eqOverlayViewFrequencyChanged(float newFrequency, int eqId);
        void resetBandClicked(int eqId);
        void resetEQClicked();
        void eqOverlayViewWidthChanged(float newWidth, int eqId);
        void fullRangeClicked(int eqId);
        void eqOverlayViewFinished();
    }
}
