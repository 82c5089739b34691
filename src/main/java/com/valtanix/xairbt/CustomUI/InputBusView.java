/*
 * A channel strip for one input bus. It inflates its layout, wires the fader, pan, meter,
 * gain-reduction, mute and solo child views, and relays user gestures to an InputBusViewDelegate.
 * After construction, the host calls setOutputBusAndColour to colour the strip for the selected
 * output bus and for the channel type (Bluetooth/USB or regular). It then pushes live state
 * through the setters. Fader movement reaches the delegate as a volume change. A mute tap reads
 * the client's current mute state, flips the button's look, and sends the command when the
 * controller allows sending.
 */
package com.valtanix.xairbt.CustomUI;

import static com.valtanix.xairbt.Global.Helpers.dpToPx;
import static com.valtanix.xairbt.Global.Helpers.isTablet;
import static com.valtanix.xairbt.NativeModels.XAIRClient.MinPandB;
import static com.valtanix.xairbt.NativeModels.XAIRClient.getInstance;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.Global.Helpers;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.NativeModels.XAIRClient.InputBus;
import com.valtanix.xairbt.NativeModels.XAIRClient.OutputBus;
import com.valtanix.xairbt.R;

public class InputBusView extends RelativeLayout implements FaderView.FaderViewDelegate {

    /**
     * Every callback passes this view's inputBus back, so one delegate can serve many strips.
     */
    public interface InputBusViewDelegate {
        void inputBusViewOpenOverlayView(InputBus inputBus, boolean openPanMode);
        void inputBusViewVolumeChanged(InputBus inputBus, float gain);
        void inputBusDragStopped(InputBus inputBus);
        void inputBusClicked(InputBus inputBus);
    }

    /**
     * Every call site checks for null first, so a view built without a delegate still responds
     * visually but reports nothing.
     */
    private InputBusViewDelegate delegate;
    /**
     * Only the three-argument constructor sets this. setOutputBusAndColour and the mute click read
     * its channel id, so they require a view built with a bus.
     */
    private InputBus inputBus;

    private ImageView bluetoothImageView;
    private TextView busIndexTextView;
    private TextView busNameIndexTextView;
    private ImageView busIndexImageView;
    private View busIndexAndPanLayout;
    private TextView busNameTextView;
    private BusPanView busPanView;
    private FaderView faderView;
    private GainReductionView gainReductionView;
    private View middleBorderView;
    private TextView muteButtonView;
    private View overlayView;
    private View busPanOverlayView;
    private ImageView soloImageView;
    private VolumeBarView volumeBarView;
    private ImageView usbImageView;
    private View usbBluetoothDividerView;
    private View inputBusViewLayout;
    private LinearLayout bluetoothUsbImagesLayout;


    public InputBusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public InputBusView(Context context) {
        super(context);
        initialize();
    }

    /**
     * The fields are assigned before initialize() because initialize reads inputBus to set the
     * index text and the pan bounds.
     */
    public InputBusView(Context context, InputBusViewDelegate delegate, InputBus inputBus) {
        super(context);
        this.delegate = delegate;
        this.inputBus = inputBus;
        initialize();
    }

    public InputBusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * accentColour goes straight to setTextColor and setColorFilter, so it must be a
     * resolved colour value, not a resource id. faderHandleResource is a drawable id.
     * Bluetooth/USB channels get a fixed palette and always use fader_handle_bluetooth. Other
     * channels take the output bus colours and the caller's handle.
     */
    public void setOutputBusAndColour(OutputBus outputBus, int accentColour, int faderHandleResource) {

        //colour in the views to look like the selected output bus
        busIndexTextView.setTextColor(accentColour);
        busIndexImageView.setColorFilter(accentColour);

        // Uses the same linear-scale range as the volume meter set in initialize, so the fader
        // position and the meter level line up.
        faderView.setValueBounds(XAIRClient.MinLinearScaleValue(), XAIRClient.MaxLinearScaleValue());

        // The icon lookup goes through the client's stored icon id for this channel. The result is
        // only used in the regular-channel branch below.
        int inputIconResourceId = Helpers.getInputIconResource(getInstance().getChannelIconId(inputBus.getChannelId()));

        // Bluetooth/USB channels ignore the output bus colours and handle resource and use a fixed
        // white-on-palette scheme.
        if (getInstance().isChannelBluetoothUsb(inputBus.getChannelId())) {
            //if this is the bluetooth/usb input change the colours of the fader
            busIndexTextView.setVisibility(View.INVISIBLE);
            bluetoothUsbImagesLayout.setVisibility(VISIBLE);

            faderView.setAccentColour(ContextCompat.getColor(getContext(), R.color.white));
            busNameTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

            faderView.setThumbDrawable(R.drawable.fader_handle_bluetooth);

            // A channel-5 strip gets the USB 1/2 palette only when the client reports 5+6 routed
            // to USB 1/2. Otherwise it falls through to the Bluetooth palette.
            if (inputBus.getChannelId() == XAIRClient.InputChannel5Id() && getInstance().isChannel56Usb12()) {
                //if 5+6 is set to USB 1/2 then
                //change the colour of the fader to reflect this

                busNameTextView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.paletteColourUSB12));
                inputBusViewLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.paletteColourUSB12));
                middleBorderView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.paletteColourUSB12Light));
                busIndexAndPanLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.paletteColourUSB12Light));

                busPanView.setColours(ContextCompat.getColor(getContext(), R.color.white), ContextCompat.getColor(getContext(), R.color.grey3), ContextCompat.getColor(getContext(), R.color.paletteColourUSB12Light));

                // Each branch sets the divider and Bluetooth icon explicitly, so calling this
                // again after the routing changes leaves no visibility from the previous call.
                usbBluetoothDividerView.setVisibility(GONE);
                bluetoothImageView.setVisibility(GONE);

            }else if (inputBus.getChannelId() == XAIRClient.InputChannel6Id() && getInstance().isChannel78Usb34()) {
                //if 7+8 is set to USB 3/4 then
                //change the colour of the fader to reflect this

                busNameTextView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.paletteColourUSB34));
                inputBusViewLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.paletteColourUSB34));
                middleBorderView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.paletteColourUSB34Light));
                busIndexAndPanLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.paletteColourUSB34Light));

                busPanView.setColours(ContextCompat.getColor(getContext(), R.color.white), ContextCompat.getColor(getContext(), R.color.grey3), ContextCompat.getColor(getContext(), R.color.paletteColourUSB34Light));

                usbBluetoothDividerView.setVisibility(GONE);
                bluetoothImageView.setVisibility(GONE);

            }else{
                // This is the fallback for any Bluetooth/USB channel not matched by the two USB
                // cases. It is the only branch that shows the Bluetooth icon and divider.
                busNameTextView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.paletteColourBluetoothBlue));
                inputBusViewLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.paletteColourBluetoothBlue));
                middleBorderView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.paletteColourBluetoothDarkBlue));
                busIndexAndPanLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.paletteColourBluetoothDarkBlue));

                busPanView.setColours(ContextCompat.getColor(getContext(), R.color.white), ContextCompat.getColor(getContext(), R.color.grey3), ContextCompat.getColor(getContext(), R.color.paletteColourBluetoothDarkBlue));

                usbBluetoothDividerView.setVisibility(VISIBLE);
                bluetoothImageView.setVisibility(VISIBLE);
            }
        } else {

            busIndexTextView.setVisibility(VISIBLE);

            // An icon is shown only for a positive resource id other than input_icon_000. In that
            // case the index moves from the large text into the small label next to the name, in
            // black.
            if (inputIconResourceId > 0 && inputIconResourceId != R.drawable.input_icon_000) {

                busIndexImageView.setImageResource(inputIconResourceId);
                busIndexTextView.setVisibility(INVISIBLE);
                busNameIndexTextView.setText(inputBus.getIndexString());
                busNameIndexTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                busNameIndexTextView.setVisibility(VISIBLE);
                busIndexImageView.setVisibility(VISIBLE);

            } else {

                // With no icon, the large index text returns and the small label is removed from
                // layout.
                busIndexTextView.setVisibility(VISIBLE);
                busNameIndexTextView.setVisibility(GONE);
                busIndexImageView.setVisibility(INVISIBLE);

            }

            bluetoothUsbImagesLayout.setVisibility(GONE);

            faderView.setAccentColour(accentColour);
            // The output bus provides colour resource ids, which are resolved here. The third pan
            // colour is fixed black.
            busPanView.setColours(getResources().getColor(outputBus.getPrimaryColourResourceId()), getResources().getColor(outputBus.getSecondaryColourResourceId()), ContextCompat.getColor(getContext(), R.color.black));

            busNameTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            busNameTextView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
            middleBorderView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));
            busIndexAndPanLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));

            // Background colours alternate by channel id so neighbouring strips differ. For
            // example, id 4 gives faderDarkGrey and id 5 gives faderLightGrey.
            if (inputBus.getChannelId() % 2 == 0) {
                inputBusViewLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.faderDarkGrey));
            } else {
                inputBusViewLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.faderLightGrey));
            }

            // Only regular channels use the caller's handle drawable. Bluetooth/USB channels were
            // given fader_handle_bluetooth above.
            faderView.setThumbDrawable(faderHandleResource);
        }

    }

    private void initialize() {

        // The layout is inflated into this view, so it must come before every findViewById below.
        inflate(getContext(), R.layout.layout_input_bus_view, this);

        middleBorderView = findViewById(R.id.middleBorderView);
        inputBusViewLayout = findViewById(R.id.inputBusViewLayout);
        busIndexAndPanLayout = findViewById(R.id.busIndexAndPanLayout);
        busPanOverlayView = findViewById(R.id.busPanOverlayView);
        overlayView = findViewById(R.id.inputBusOverlayView);
        gainReductionView = findViewById(R.id.gainReductionView);
        busNameTextView = findViewById(R.id.busNameTextView);
        busIndexTextView = findViewById(R.id.busIndexTextView);
        busIndexImageView = findViewById(R.id.busIndexImageView);
        busNameIndexTextView = findViewById(R.id.busNameIndexTextView);

        bluetoothUsbImagesLayout = findViewById(R.id.bluetoothUsbImagesLayout);

        busPanView = findViewById(R.id.busPanView);
        faderView = findViewById(R.id.faderView);
        volumeBarView = findViewById(R.id.volumeBarView);
        muteButtonView = findViewById(R.id.muteButtonView);
        soloImageView = findViewById(R.id.soloImageView);

        usbImageView = findViewById(R.id.usbImageView);
        bluetoothImageView = findViewById(R.id.bluetoothImageView);

        usbBluetoothDividerView = findViewById(R.id.usbBluetoothDividerView);

        // Routes the fader's callbacks to FaderViewChangedProgress and openFaderOverlayView at the
        // end of this class.
        faderView.setDelegate(this);

        // One listener is shared by the name, index, icon, pan and Bluetooth/USB views, so a tap
        // on any of them reports the same inputBusClicked.
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.inputBusClicked(inputBus);
                }
            }
        };

        // Set once here. setOutputBusAndColour only changes its visibility and colour. Only the
        // three-argument constructor gives a bus; the others leave the text and pan bounds unset.
        if (inputBus != null) {
            busIndexTextView.setText(inputBus.getIndexString());
        }

        bluetoothUsbImagesLayout.setOnClickListener(clickListener);

        busNameTextView.setOnClickListener(clickListener);
        busIndexTextView.setOnClickListener(clickListener);
        busIndexImageView.setOnClickListener(clickListener);
        busPanView.setOnClickListener(clickListener);

        // The meter uses the same linear range as the fader bounds set in setOutputBusAndColour.
        volumeBarView.setProgressBounds(XAIRClient.MinLinearScaleValue(), XAIRClient.MaxLinearScaleValue());

        if (inputBus != null) {
            // Pan limits depend on the channel id, so they can only be set when a bus was given.
            busPanView.setValueBounds(MinPandB(inputBus.getChannelId()), XAIRClient.MaxPandB(inputBus.getChannelId()));
        }

        // The pan overlay gets its own listener with the same body. A tap on it reports a click
        // instead of moving the pan.
        busPanOverlayView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.inputBusClicked(inputBus);
                }
            }
        });

        muteButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current state comes from the client, not the button's look. The new look is
                // applied before the send check and whatever its result; the command is sent only
                // when canSendValues is true.
                boolean isMute = getInstance().getChannelIsMuted(inputBus.getChannelId());
                setIsMute(!isMute);
                if(XAIRController.getInstance().canSendValues()) {
                    XAIRController.getInstance().sendChannelMuteCommand(inputBus.getChannelId(), !isMute);
                }
            }
        });
    }

    /**
     * The setters from here down update child views from outside data. Any side effects are only
     * those of the child view methods.
     */
    public void setControlVolume(float controlVolume) {
        faderView.setCurrentValue(controlVolume);
    }

    public void setMeterVolume(float meterVolume) {
        volumeBarView.setProgress(meterVolume);
    }

    public void setGainReduction(int gainReduction) {
        gainReductionView.setValue(gainReduction);
    }

    public void setPan(float panValue) {
        busPanView.setPanValue(panValue, false);
    }

    public void setLabel(String label) {
        busNameTextView.setText(label);
    }

    /**
     * Changes only the image. Unlike setOutputBusAndColour, it does not switch the visibility of
     * the icon or the index text.
     */
    public void setIcon(int iconIndex) {
        busIndexImageView.setImageResource(Helpers.getInputIconResource(iconIndex));
    }

    /**
     * Changes only the button's look. Unlike the mute click, it sends nothing to the controller.
     */
    public void setMute(boolean isMuted){
        setIsMute(isMuted);
    }
    /**
     * Muted uses the mute button background with black text. Unmuted uses the inactive border with
     * buttonInactive text.
     */
    private void setIsMute(boolean isMuted) {
        if (isMuted) {
            muteButtonView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_bordered_mute_button));
            muteButtonView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        } else {
            muteButtonView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_bordered_button_inactive));
            muteButtonView.setTextColor(ContextCompat.getColor(getContext(), R.color.buttonInactive));
        }
    }

    public void setIsSolo(boolean isSolo) {
        soloImageView.setVisibility(isSolo ? View.VISIBLE : View.INVISIBLE);
    }

    public void setIsOn(boolean on){
        // The overlay is shown when the channel is off, covering the strip, and the fader is told
        // the same state.
        overlayView.setVisibility(on? INVISIBLE:VISIBLE);
        faderView.setOn(on);
    }

    public void setMuteVisible(boolean isVisible){
        muteButtonView.setVisibility(isVisible? VISIBLE:GONE);

        // The cast depends on the fader sitting inside a RelativeLayout in layout_input_bus_view.
        RelativeLayout.LayoutParams faderLayoutParams = (RelativeLayout.LayoutParams) faderView.getLayoutParams();


        if(isTablet(getContext())){
            // When the mute button is hidden, the bottom margin shrinks so the fader takes its
            // space. Tablets use 66 or 42 dp; phones use 32 or 0 dp.
            faderLayoutParams.setMargins(dpToPx(17), dpToPx(42), dpToPx(17), isVisible? dpToPx(66): dpToPx(42));
        }else{
            faderLayoutParams.setMargins(dpToPx(17), dpToPx(9), dpToPx(17), isVisible? dpToPx(32): dpToPx(0));
        }
    }


    @Override
    public void FaderViewChangedProgress(float linearScaleProgress) {
        if (delegate != null) {
            delegate.inputBusViewVolumeChanged(inputBus, linearScaleProgress);
        }
    }

    @Override
    public void dragStopped() {}

    /**
     * false means the overlay opens in fader mode, not in pan mode.
     */
    @Override
    public void openFaderOverlayView() {
        if (delegate != null) {
            delegate.inputBusViewOpenOverlayView(inputBus, false);
        }
    }
}
