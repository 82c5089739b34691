/*
 * Shows and edits one mixer input channel as it feeds one output bus: level, pan, gain, low cut,
 * compressor, mute, solo, phantom power and a four-band parametric EQ. onCreate reads the two
 * buses from intent extras. initialize then wires each control so that a user change is sent
 * through the XAIRController singleton, usually behind canSendValues. Mixer replies come back
 * through one EventListener, added in onResume and removed in onPause, which re-reads values from
 * the XAIRClient singleton on the UI thread and writes them into the views. Whichever tap last
 * opened the shared OverlayView leaves runnables behind that copy later changes into it.
 */
package com.valtanix.xairbt.Activities;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.CustomUI.BusPanView;
import com.valtanix.xairbt.CustomUI.CircularControlView;
import com.valtanix.xairbt.CustomUI.EQGraph;
import com.valtanix.xairbt.CustomUI.EQOverlayView;
import com.valtanix.xairbt.CustomUI.InputPopover;
import com.valtanix.xairbt.CustomUI.OverlayView;
import com.valtanix.xairbt.CustomUI.SquareLinearLayout;
import com.valtanix.xairbt.Global.Constants;
import com.valtanix.xairbt.Global.Helpers;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.NativeModels.XAIRCommand;
import com.valtanix.xairbt.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the EQ graph and full parametric overlay callbacks itself. Each callback forwards a
 * per-band change for inputBus's channel to the controller.
 */
public class InputActivity extends BluetoothBaseActivity implements EQGraph.EQValueChangeListener, EQOverlayView.EQOverlayViewDelegate {
    private static final String TAG = "OutputActivity";
    /**
     * Intent extra keys. The caller must put a Serializable XAIRClient.OutputBus and
     * XAIRClient.InputBus under them, because onCreate casts both and nearly every method
     * dereferences inputBus or outputBus.
     */
    public static final String OUTPUT_BUS = "OUTPUT_BUS";
    public static final String INPUT_BUS = "INPUT_BUS";

    private View mainLayout;
    private View grayView;
    private LinearLayout busIndexSplitLayout;
    private TextView busIndexTextView;
    private TextView busIndexTopTextView;
    private TextView busIndexBottomTextView;
    private TextView labelTextView;
    private TextView gainTextView;
    private TextView highPassTextView;
    private TextView compressorTextView;
    private SquareLinearLayout busNameLayout;
    private CircularControlView volumeControlView;
    private CircularControlView inputGainControlView;
    private CircularControlView highPassControlView;
    private CircularControlView compressorControlView;
    private BusPanView panControlView;
    private OverlayView overlayView;
    private InputPopover inputPopover;
    private EQOverlayView peqOverlayView;
    private XAIRController.EventListener bluetoothEventListener;
    /**
     * Set by whichever control last opened overlayView and run after matching channel commands, so
     * the open overlay shows the new value. It is null after the simple EQ overlay opens, since
     * that overlay has no mirror.
     */
    private Runnable updateOverlayViewValueRunnable;
    /**
     * Set only by the compressor overlay. onMetersUpdated runs it on each meter update so the
     * overlay's gain-reduction readout follows the meter.
     */
    private Runnable updateOverlayViewGainReductionRunnable;
    private XAIRClient.OutputBus outputBus;
    private XAIRClient.InputBus inputBus;
    private Button phantomPowerButton;
    private Button muteButton;
    private Button soloButton;
    private ImageView iconImageView;
    /**
     * Local copies of the channel's mute, solo and phantom state, written only through setIsMute,
     * setIsSolo and setPhantomPowerButtonOn. The button handlers toggle from these, and the
     * overlay runnables copy them.
     */
    private boolean isMute;
    private boolean isSolo;
    private boolean isPhantomPowerOn;
    private View phantomPowerLayout;
    private View bluetoothUsbImagesLayout;
    private View inputGainLayout;
    private View highPassLayout;
    /**
     * True when the input popover's current preset name is a key of eqGraphFreqDict. It is
     * recomputed on each input channel state command and makes updateEQViewValues take band
     * frequencies from that map.
     */
    private boolean isPresetSelected = false;

    private EQGraph eqGraph;
    /**
     * One value view and one label view per EQ band index 0..3, filled in onCreate from the ids
     * eqValueTextView0..3 and eqLabelTextView0..3.
     */
    private ArrayList<TextView> eqValueTextViewsArray;
    private ArrayList<TextView> eqLabelTextViewsArray;
    /**
     * Maps a preset name to four band frequencies in Hz. setEQFrequency builds it at the end of
     * initialize.
     */
    private HashMap<String, List<Integer>> eqGraphFreqDict;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the views, both buses and the EQ text lists must all exist before
        // initialize, which reads each of them and ends by loading the current values.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input);

        // Init UI
        mainLayout = findViewById(R.id.mainLayout);
        grayView = findViewById(R.id.grayView);
        labelTextView = findViewById(R.id.labelTextView);
        busIndexTextView = findViewById(R.id.busIndexTextView);
        busIndexTopTextView = findViewById(R.id.busIndexTopTextView);
        busIndexBottomTextView = findViewById(R.id.busIndexBottomTextView);
        busIndexSplitLayout = findViewById(R.id.busIndexSplitLayout);
        muteButton = findViewById(R.id.muteButton);
        soloButton = findViewById(R.id.soloButton);
        iconImageView = findViewById(R.id.iconImageView);

        // Init EQ
        eqGraph = findViewById(R.id.eqGraph);
        overlayView = findViewById(R.id.overlayView);
        peqOverlayView = findViewById(R.id.peqOverlayView);
        panControlView = findViewById(R.id.panControlView);
        volumeControlView = findViewById(R.id.volumeControlView);
        compressorControlView = findViewById(R.id.compressorControlView);
        inputGainControlView = findViewById(R.id.inputGainControlView);
        highPassControlView = findViewById(R.id.highPassControlView);
        busNameLayout = findViewById(R.id.busNameLayout);
        phantomPowerLayout = findViewById(R.id.phantomPowerLayout);
        inputGainLayout =  findViewById(R.id.inputGainLayout);
        highPassLayout =  findViewById(R.id.highPassLayout);
        bluetoothUsbImagesLayout = findViewById(R.id.bluetoothUsbImagesLayout);

        phantomPowerButton = findViewById(R.id.phantomPowerButton);
        // The 4 is only a capacity hint. Both lists stay empty until the loop below adds one entry
        // per band.
        eqValueTextViewsArray = new ArrayList<TextView>(4);
        eqLabelTextViewsArray = new ArrayList<TextView>(4);
        panControlView.setTouchEnabled(true);
        panControlView.setColours(getResources().getColor(R.color.white),
                getResources().getColor(R.color.grey3),
                getResources().getColor(R.color.black));

        gainTextView = findViewById(R.id.gainTextView);
        highPassTextView = findViewById(R.id.highPassTextView);
        compressorTextView = findViewById(R.id.compressorTextView);


        // Both buses come from the launching intent, and initialize branches on inputBus straight
        // away, so they are read before it runs.
        outputBus = (XAIRClient.OutputBus) getIntent().getSerializableExtra(OUTPUT_BUS);
        inputBus = (XAIRClient.InputBus) getIntent().getSerializableExtra(INPUT_BUS);

        // Init EQ
        for (int i = 0; i < 4; i++) {
            // Ids are looked up by name, so position i in both lists is the same band index that
            // eqGraph and XAIRClient.getPeqId use.
            eqValueTextViewsArray.add(findViewById(Helpers.getResId("eqValueTextView" + i, R.id.class)));
            eqLabelTextViewsArray.add(findViewById(Helpers.getResId("eqLabelTextView" + i, R.id.class)));
        }

        initialize();
    }
    @Override
    protected void onResume() {
        // The listener is active only while the activity is resumed: it is added here and removed
        // in onPause.
        super.onResume();

        // Register the event listeners
        XAIRController.getInstance().addListener(bluetoothEventListener);
        // updateMixerState is called after the listener is added, so any mixer-state command that
        // follows reaches the listener and runs initValues and setLabel.
        XAIRController.getInstance().updateMixerState();

        // If the channel is off, show the input popover
        if(!XAIRClient.getInstance().getChannelIsOn(inputBus.getChannelId())){
            // When the channel is off, the popover opens at once. The gray view then blocks every
            // other control; only the bus name layout stays tappable, and tapping it opens the
            // popover again.
            inputPopover.show(null);
        }
    }

    @Override
    protected void onPause() {
        // Removing the listener added in onResume stops commands from updating views while the
        // activity is paused.
        super.onPause();

        // Unregister the event listeners
        XAIRController.getInstance().removeListener(bluetoothEventListener);
    }

    @Override
    protected void onDestroy() {
        // Removes the same listener object again. It was created once in initialize.
        super.onDestroy();

        // Unregister the event listeners
        XAIRController.getInstance().removeListener(bluetoothEventListener);
    }

    // Go back
    public void backButtonPressed(View view){
        finish();
    }



    /* EQ Methods */

    @Override
    public void eqValueChanged(int index, float value) {
        // Called by eqGraph drags and by the simple EQ overlay with a band index 0..3, which
        // XAIRClient.getPeqId converts to a PEQ id. While canSendValues is false, neither the text
        // nor the mixer is updated.
        if (XAIRController.getInstance().canSendValues()) {
            eqValueTextViewsArray.get(index).setText(Helpers.dbValueString(value, this));
            XAIRController.getInstance().updatePeqGaindB(inputBus.getChannelId(), XAIRClient.getPeqId(index), value);
        }
    }

    @Override
    public void eqColumnStoppedDragging(int column) {
    }

    @Override
    public void eqTappedAtColumn(int column) {
        // A tap opens one of two overlays, chosen by Helpers.getEQFullParametric. peqOverlayView
        // edits gain, width and frequency for the band; overlayView edits the band's gain only.
        if (XAIRController.getInstance().canSendValues()) {
            if (Helpers.getEQFullParametric(this))
            {
                openEQOverlayViewForEQ(column);
            } else
            {
                openOverlayViewForEQ(column);
            }
        }
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        // Set the output bus, refresh the mixer state and request the channel states
        XAIRController.getInstance().setOutputChannelId(outputBus.getChannelId());
        XAIRController.getInstance().updateMixerState();
        XAIRController.getInstance().sendGetSettingCommand(XAIRClient.SettingChannelStates());
    }

    @Override
    protected void onDisconnected() {
        super.onDisconnected();

        // Only the shared overlayView is closed on disconnect; peqOverlayView is left as it is.
        overlayView.closeOverlayView();
    }

    /** Full Parametric EQs Stuff **/
    @Override
    public void eqOverlayViewGainChanged(float gain, int eqId) {
        // The full parametric overlay reports PEQ ids directly, set through setEqId in
        // openEQOverlayViewForEQ, so no index conversion is needed here, unlike in eqValueChanged.
        XAIRController.getInstance().updatePeqGaindB(inputBus.getChannelId(), eqId, gain);
    }

    @Override
    public void eqOverlayViewWidthChanged(float width, int eqId){
        XAIRController.getInstance().updatePeqQValue(inputBus.getChannelId(), eqId, width);
    }

    @Override
    public void eqOverlayViewFrequencyChanged(float frequency, int eqId) {
        // The full-range flag is stored per channel and PEQ id. When the flag is off, the
        // frequency is on the linear scale, so the flag is inverted before the controller converts
        // the value.
        boolean frequencyIsLinearScale = !Helpers.getEQFullRange(this, false, inputBus.getChannelId(), eqId);
        XAIRController.getInstance().updateLinearScalePeqFrequency(inputBus.getChannelId(), eqId, frequency, frequencyIsLinearScale);
    }

    @Override
    public void resetBandClicked(int eqId)
    {
        // Resets one band by PEQ id. resetEQClicked below uses the overload without an id for the
        // whole channel.
        XAIRController.getInstance().resetPEQ(inputBus.getChannelId(), eqId);
    }

    @Override
    public void resetEQClicked(){
        XAIRController.getInstance().resetPEQ(inputBus.getChannelId());
    }

    @Override
    public void fullRangeClicked(int eqId)
    {
        // Only the stored flag is toggled here. Later calls to eqOverlayViewFrequencyChanged and
        // updatePEQOverlayViewValues read the new value.
        boolean fullRange = Helpers.getEQFullRange(this, false, inputBus.getChannelId(), eqId);
        Helpers.putEQFullRange(this, false, inputBus.getChannelId(), eqId, !fullRange);
    }

    @Override
    public void eqOverlayViewFinished() {

    }

    private void setLabel(){
        // Set the label / icon
        labelTextView.setText(XAIRClient.getInstance().getChannelLabel(inputBus.getChannelId()));
        int iconId = Helpers.getInputIconResource(XAIRClient.getInstance().getChannelIconId(inputBus.getChannelId()));
        if(iconId > 0) {
            iconImageView.setImageResource(iconId);
        }
    }

    private void initOverlayViewPanMode() {
        // Seeds the overlay's pan side with the channel's current pan and its per-channel bounds.
        // It is called after each showView and again by the level overlay's mirror runnable, so a
        // pan command updates that open overlay.
        if(XAIRController.getInstance().canSendValues()) {
            int busId = inputBus.getChannelId();
            overlayView.initPanMode(XAIRClient.getInstance().getChannelPandB(busId),
                    XAIRClient.MinPandB(busId),
                    XAIRClient.MaxPandB(busId));
        }
    }

    /** UI **/
    private void initialize() {

        // If this is the bluetooth channel, do other initialization stuff
        if(inputBus == XAIRClient.InputBus.BUS_BTUSB){
            // The bluetooth/USB input gets its gain, low cut and compressor labels greyed and the
            // knobs disabled. The delegate setup further down skips these three knobs for this
            // bus.
            gainTextView.setTextColor(getResources().getColor(R.color.fxInnerContainerInactive));
            highPassTextView.setTextColor(getResources().getColor(R.color.fxInnerContainerInactive));
            compressorTextView.setTextColor(getResources().getColor(R.color.fxInnerContainerInactive));
            inputGainControlView.setEnabled(false);
            highPassControlView.setEnabled(false);
            compressorControlView.setEnabled(false);
            busIndexTextView.setVisibility(View.GONE);
            labelTextView.setBackgroundResource(R.color.paletteColourBluetoothBlue);
            labelTextView.setTextColor(ContextCompat.getColor(this, R.color.white));

            bluetoothUsbImagesLayout.setVisibility(View.VISIBLE);
            iconImageView.setVisibility(View.INVISIBLE);
        }
        else
        {
            // Other inputs get gain-reduction bounds for the compressor knob, which
            // onMetersUpdated then feeds on every meter update.
            compressorControlView.setGainReductionValueBounds(XAIRClient.MinGainReduction(), XAIRClient.MaxGainReduction());
        }

        // Gray View
        updateGrayView();
        // Gray view visibility follows the channel's on state now and on every setting command.
        // The touch filter is installed only once, here.
        initializeGrayView();

        panControlView.setShouldShowTooltip(true);

        // Init EQ
        eqGraph.initEQ(4, this);
        // Four bands are set up with this activity as the value listener. The graph curve is drawn
        // only when full parametric editing is off.
        eqGraph.setRenderGraph(!Helpers.getEQFullParametric(this));

        // Init event listener
        bluetoothEventListener = new XAIRController.EventListener() {
            @Override
            public void onMetersUpdated() {
                // Unlike commandReceived, this method does not post to the UI thread, so its view
                // updates run on whatever thread the controller calls it from.
                XAIRClient xairClient = XAIRClient.getInstance();
                // The meter shows the left channel meter in linear scale, matching the meter
                // bounds that initValues sets on volumeControlView.
                volumeControlView.setMeterValue(xairClient.getChannelLinearScaleLeftMeterdB(inputBus.getChannelId()));
                compressorControlView.setGainReductionValue(xairClient.getChannelGainReduction(inputBus.getChannelId()));

                if(updateOverlayViewGainReductionRunnable != null) {
                    updateOverlayViewGainReductionRunnable.run();
                }
            }

            @Override
            public void commandReceived(final XAIRCommand command) {
                // Each command is handled on the UI thread, because every branch touches views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        XAIRClient xairClient = XAIRClient.getInstance();
                        // Setting and mixer-state commands are handled for any channel. A
                        // mixer-state command reloads every control through initValues.
                        if(command.getCommandType()==XAIRClient.CommandTypeSetting()){
                            updateGrayView();
                        }else if(command.getCommandType()==XAIRClient.CommandTypeMixerState()){
                            initValues();
                            setLabel();
                        }

                        // All command types below are applied only when the command's channel is
                        // this input.
                        if (command.getChannelId() == inputBus.getChannelId()) {
                            if (command.getCommandType() == XAIRClient.CommandTypeChannelMaster()) {
                                // A channel master command carries a destination. Only one aimed
                                // at this screen's output bus changes the level knob, because the
                                // knob shows this input's level on that bus.
                                if(command.getDestinationChannelId() == outputBus.getChannelId()) {
                                    // The mirror runnable belongs to whichever overlay is open, so
                                    // a level command may refresh, say, the gain overlay. Each
                                    // runnable re-reads its own control's current value.
                                    volumeControlView.setValue(xairClient.getChannelLinearScaleVolumeForInputChannelId(outputBus.getChannelId(), inputBus.getChannelId()), false);
                                    if(updateOverlayViewValueRunnable != null) {
                                        updateOverlayViewValueRunnable.run();
                                    }
                                }
                            }else if(command.getCommandType() == XAIRClient.CommandTypeChannelPan()){
                                panControlView.setPanValue(xairClient.getChannelPandB(inputBus.getChannelId()), false);
                                if(updateOverlayViewValueRunnable != null) {
                                    updateOverlayViewValueRunnable.run();
                                }
                            }else if(command.getCommandType() == XAIRClient.CommandTypeChannelHPF()){
                                highPassControlView.setValue(xairClient.getChannelHPFFrequency(inputBus.getChannelId()), false);
                                if(updateOverlayViewValueRunnable != null) {
                                    updateOverlayViewValueRunnable.run();
                                }
                            }else if(command.getCommandType() == XAIRClient.CommandTypeChannelGain()){
                                inputGainControlView.setValue(xairClient.getChannelGaindB(inputBus.getChannelId()), false);
                                if(updateOverlayViewValueRunnable != null) {
                                    updateOverlayViewValueRunnable.run();
                                }
                            }else if(command.getCommandType() == XAIRClient.CommandTypeChannelCompressor()){
                                compressorControlView.setValue(xairClient.getChannelCompressordB(inputBus.getChannelId()), false);
                                if(updateOverlayViewValueRunnable != null) {
                                    updateOverlayViewValueRunnable.run();
                                }
                            }else if(command.getCommandType() == XAIRClient.CommandTypeChannelPhantomPower()){
                                // Passing false updates the button and the flag without sending
                                // the state back to the mixer. No overlay shows phantom power, so
                                // no runnable is run.
                                setPhantomPowerButtonOn(xairClient.getChannelIsPhantomPowerOn(inputBus.getChannelId()), false);
                            }else if(command.getCommandType() == XAIRClient.CommandTypeChannelMute()){
                                setIsMute(xairClient.getChannelIsMuted(inputBus.getChannelId()), false);
                                if(updateOverlayViewValueRunnable != null) {
                                    updateOverlayViewValueRunnable.run();
                                }
                            }else if(command.getCommandType() == XAIRClient.CommandTypeChannelSolo()){
                                setIsSolo(xairClient.getChannelIsSolo(inputBus.getChannelId()), false);
                                if(updateOverlayViewValueRunnable != null) {
                                    updateOverlayViewValueRunnable.run();
                                }
                            }else if(command.getCommandType() == XAIRClient.CommandTypeChannelPEQ()){
                                // The command carries a PEQ id, which getPeqIndex turns into the
                                // 0..3 band index that the graph and text lists use. The PEQ
                                // overlay is refreshed for its own band, which may be a different
                                // one.
                                int eqIndex = XAIRClient.getPeqIndex(command.getPeqId());
                                updateEQViewValues(eqIndex);
                                updatePEQOverlayViewValues();
                            }
                            else if(command.getCommandType() == XAIRClient.CommandTypeChannelLabel()){
                                // The label and icon are set now, and a mixer-state refresh is
                                // requested as well.
                                setLabel();
                                XAIRController.getInstance().updateMixerState();
                            }
                            else if(command.getCommandType() == XAIRClient.CommandTypeInputChannelState())
                            {
                                // A preset counts as selected when the popover's presetName is a
                                // key of eqGraphFreqDict; for example, "Bass Drum" maps to 50,
                                // 200, 500 and 3000 Hz. A null name is accepted by
                                // HashMap.containsKey and yields false here. All bands and the PEQ
                                // overlay are then redrawn.
                                isPresetSelected = false;
                                if (eqGraphFreqDict.containsKey(inputPopover.presetName)){
                                    isPresetSelected = true;
                                }
                                updateEQViewValues();
                                updatePEQOverlayViewValues();


                            }
                        }
                    }
                });
            }
        };

        // Init pan control view
        panControlView.setDelegate(new BusPanView.BusPanViewDelegate() {
            @Override
            public void busPanViewValueChanged(float value) {
                // Dragging the pan knob sends a balance command for this channel while sending is
                // allowed.
                if(XAIRController.getInstance().canSendValues()) {
                    XAIRController.getInstance().sendChannelBalanceCommand(inputBus.getChannelId(), value);
                }
            }

            @Override
            public void busPanViewTapped()
            {
                // Tapping the pan knob opens the level overlay in rotary mode with its pan side
                // switched on. The rotary changes this input's level on outputBus, and the
                // overlay's pan control goes through SimpleOverlayViewDelegate.
                if(XAIRController.getInstance().canSendValues()) {
                    overlayView.showView(OverlayView.OverlayViewMode.ROTARY,
                            getString(R.string.level),
                            getResources().getColor(R.color.white),
                            volumeControlView.getValue(),
                            XAIRClient.MinLinearScaleValue(),
                            XAIRClient.MaxLinearScaleValue(),
                            XAIRClient.getInstance().getChannelIsMuted(inputBus.getChannelId()),
                            XAIRClient.getInstance().getChannelIsSolo(inputBus.getChannelId()),
                            true,
                            true,
                            new SimpleOverlayViewDelegate()
                            {
                                @Override
                                public void overlayViewValueChanged(float value) {
                                    // The rotary overlay controls the channel level on the output bus
                                    XAIRController.getInstance().sendChannelMasterControlCommand(inputBus.getChannelId(), outputBus.getChannelId(), value);
                                    // The knob is updated locally so the mirror runnable and later
                                    // taps read the new level.
                                    volumeControlView.setValue(value, false);
                                }
                            });
                    // The pan value and bounds are seeded first, then pan mode is switched on for
                    // this overlay.
                    initOverlayViewPanMode();
                    overlayView.setPanMode(true);

                    // While this overlay is open, incoming commands copy the level, the pan value
                    // and the current mute and solo state into it, each to its own side.
                    updateOverlayViewValueRunnable = new Runnable()
                    {
                        @Override
                        public void run() {
                            overlayView.setValue(volumeControlView.getValue());
                            // Pan is re-read from the client rather than taken from
                            // panControlView.
                            initOverlayViewPanMode();
                            overlayView.setMuted(isMute);
                            overlayView.setSolo(isSolo);
                        }
                    };

                    // This overlay has no gain-reduction mirror, so onMetersUpdated no longer
                    // writes into it.
                    updateOverlayViewGainReductionRunnable = null;
                }
            }

            @Override
            public void busPanViewStoppedDragging() {

            }
        });

        // Init volume control view
        volumeControlView.setDelegate(new CircularControlView.CircularControlViewDelegate() {
            @Override
            public void circularControlViewValueChanged(float value) {
                if(XAIRController.getInstance().canSendValues()) {
                    // Sends the knob's linear-scale value as this input's level on outputBus.
                    XAIRController.getInstance().sendChannelMasterControlCommand(inputBus.getChannelId(), outputBus.getChannelId(), value);
                }
            }

            @Override
            public void circularControlViewTapped()
            {
                if(XAIRController.getInstance().canSendValues()) {
                    // Opens the same level overlay as a pan tap, but without the setPanMode(true)
                    // call.
                    overlayView.showView(OverlayView.OverlayViewMode.ROTARY, getString(R.string.level), getResources().getColor(R.color.white), volumeControlView.getValue(), XAIRClient.MinLinearScaleValue(), XAIRClient.MaxLinearScaleValue(), XAIRClient.getInstance().getChannelIsMuted(inputBus.getChannelId()), XAIRClient.getInstance().getChannelIsSolo(inputBus.getChannelId()), true, true, new SimpleOverlayViewDelegate() {
                        @Override
                        public void overlayViewValueChanged(float value) {
                            // Reuses this delegate's own send path, so overlay drags pass the same
                            // canSendValues check as knob drags.
                            circularControlViewValueChanged(value);
                            volumeControlView.setValue(value, false);
                        }
                    });
                    initOverlayViewPanMode();

                    updateOverlayViewValueRunnable = new Runnable() {
                        @Override
                        public void run() {
                            overlayView.setValue(volumeControlView.getValue());
                            overlayView.setMuted(isMute);
                            overlayView.setSolo(isSolo);
                        }
                    };

                    updateOverlayViewGainReductionRunnable = null;
                }
            }

            @Override
            public String circularControlViewValueString(float value) {
                // The knob holds a linear-scale value, which is converted to dB only for display.
                return Helpers.dbValueString(XAIRClient.getInstance().LinearScaleVolumeTodB(value), InputActivity.this);
            }

            @Override
            public void circularControlViewStoppedDragging() {

            }
        });
        // The compressor, gain and low cut delegates are installed only for inputs other than
        // bluetooth/USB.
        if(inputBus != XAIRClient.InputBus.BUS_BTUSB) {
            // Init compressor control view
            compressorControlView.setDelegate(new CircularControlView.CircularControlViewDelegate() {
                @Override
                public void circularControlViewValueChanged(float value) {
                    if(XAIRController.getInstance().canSendValues()) {
                        XAIRController.getInstance().sendChannelCompressorCommand(inputBus.getChannelId(), value);
                    }
                }

                @Override
                public void circularControlViewTapped() {
                    if(XAIRController.getInstance().canSendValues()) {
                        overlayView.showView(OverlayView.OverlayViewMode.ROTARY, getString(R.string.compressor), getResources().getColor(R.color.white), compressorControlView.getValue(), XAIRClient.MinCompressordB(inputBus.getChannelId()), XAIRClient.MaxCompressordB(inputBus.getChannelId()), XAIRClient.getInstance().getChannelIsMuted(inputBus.getChannelId()), XAIRClient.getInstance().getChannelIsSolo(inputBus.getChannelId()), true, new SimpleOverlayViewDelegate() {
                            @Override
                            public void overlayViewValueChanged(float value) {
                                circularControlViewValueChanged(value);
                                compressorControlView.setValue(value, false);
                            }
                        });
                        // The compressor overlay shows percent, matching the knob text that
                        // percentValueString produces.
                        overlayView.setShowPercent(true);
                        overlayView.setMultiplyPercent(true);
                        initOverlayViewPanMode();
                        overlayView.setMode(OverlayView.OverlayViewMode.ROTARY);

                        updateOverlayViewValueRunnable = new Runnable() {
                            @Override
                            public void run() {
                                overlayView.setValue(compressorControlView.getValue());
                                overlayView.setMuted(isMute);
                                overlayView.setSolo(isSolo);
                            }
                        };

                        // Gain reduction is refreshed from the meter updates
                        updateOverlayViewGainReductionRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // Reads the value that onMetersUpdated just gave
                                // compressorControlView, so the overlay and the knob show the same
                                // gain reduction.
                                overlayView.setGainReductionValue(compressorControlView.getGainReductionValue());
                            }
                        };
                    }
                }

                @Override
                public String circularControlViewValueString(float value) {
                    // The knob text is a percent string from Helpers.percentValueString, called
                    // with its flag set to true.
                    return Helpers.percentValueString(value, InputActivity.this, true);
                }

                @Override
                public void circularControlViewStoppedDragging() {

                }
            });

            // Init input gain control view
            inputGainControlView.setDelegate(new CircularControlView.CircularControlViewDelegate() {
                @Override
                public void circularControlViewValueChanged(float value) {
                    if(XAIRController.getInstance().canSendValues()) {
                        // Gain is truncated to int before sending, so 12.7 sends 12, while the
                        // knob keeps the float.
                        XAIRController.getInstance().sendChannelGainControlCommand(inputBus.getChannelId(), (int) value);
                    }
                }

                @Override
                public void circularControlViewTapped()
                {
                    if(XAIRController.getInstance().canSendValues()) {
                        overlayView.showView(OverlayView.OverlayViewMode.ROTARY, getString(R.string.gain), getResources().getColor(R.color.white), inputGainControlView.getValue(), XAIRClient.MinGaindB(inputBus.getChannelId()), XAIRClient.MaxGaindB(inputBus.getChannelId()), XAIRClient.getInstance().getChannelIsMuted(inputBus.getChannelId()), XAIRClient.getInstance().getChannelIsSolo(inputBus.getChannelId()), true, new SimpleOverlayViewDelegate() {
                            @Override
                            public void overlayViewValueChanged(float value) {
                                circularControlViewValueChanged(value);
                                inputGainControlView.setValue(value, false);
                            }
                        });
                        initOverlayViewPanMode();

                        // This is so we can access value while the event is active
                        updateOverlayViewValueRunnable = new Runnable() {
                            @Override
                            public void run() {
                                overlayView.setValue(inputGainControlView.getValue());
                                overlayView.setMuted(isMute);
                                overlayView.setSolo(isSolo);
                            }
                        };

                        updateOverlayViewGainReductionRunnable = null;
                    }
                }

                @Override
                public String circularControlViewValueString(float value) {
                    return Helpers.dbValueString(value, InputActivity.this);
                }

                @Override
                public void circularControlViewStoppedDragging() {

                }
            });

            // Init high pass / low cut control view
            highPassControlView.setDelegate(new CircularControlView.CircularControlViewDelegate() {
                @Override
                public void circularControlViewValueChanged(float value) {
                    if(XAIRController.getInstance().canSendValues()) {
                        // Low cut is sent as an int frequency with the flag true; for example,
                        // 85.9 sends 85.
                        XAIRController.getInstance().sendChannelHPFControlCommand(inputBus.getChannelId(), true, (int) value);
                    }
                }

                @Override
                public void circularControlViewTapped()
                {
                    if(XAIRController.getInstance().canSendValues()) {
                        overlayView.showView(OverlayView.OverlayViewMode.ROTARY, getString(R.string.low_cut), getResources().getColor(R.color.white), highPassControlView.getValue(), XAIRClient.MinHPFFrequency(inputBus.getChannelId()), XAIRClient.MaxHPFFrequency(inputBus.getChannelId()), XAIRClient.getInstance().getChannelIsMuted(inputBus.getChannelId()), XAIRClient.getInstance().getChannelIsSolo(inputBus.getChannelId()), true, new SimpleOverlayViewDelegate() {
                            @Override
                            public void overlayViewValueChanged(float value) {
                                circularControlViewValueChanged(value);
                                highPassControlView.setValue(value, false);
                            }
                        });
                        // This overlay shows its value in hertz.
                        overlayView.setShowHertz(true);
                        initOverlayViewPanMode();
                        overlayView.setMode(OverlayView.OverlayViewMode.ROTARY);

                        // This is so we can access value while the event is active
                        updateOverlayViewValueRunnable = new Runnable() {
                            @Override
                            public void run() {
                                overlayView.setValue(highPassControlView.getValue());
                                overlayView.setMuted(isMute);
                                overlayView.setSolo(isSolo);
                            }
                        };

                        updateOverlayViewGainReductionRunnable = null;
                    }
                }

                @Override
                public String circularControlViewValueString(float value) {
                    // The text uses the absolute value, so a value of -80 would read the same as
                    // 80.
                    return Helpers.frequencyValueString(Math.abs(value), InputActivity.this);
                }

                @Override
                public void circularControlViewStoppedDragging() {

                }
            });

        }
        // Init phantom power button
        phantomPowerButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Phantom power toggles only on a long press; no short-click listener is set on
                // this button.
                if(XAIRController.getInstance().canSendValues()) {
                    // Flips the local flag, sends the new state and restyles the button in one
                    // call.
                    setPhantomPowerButtonOn(!isPhantomPowerOn, true);
                }
                // Returns true even when nothing was sent, so the long press is always consumed.
                return true;
            }
        });

        // Init mute button
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(XAIRController.getInstance().canSendValues()) {
                    // Toggles from the local flag. setIsMute with true sends the new state and
                    // restyles the button.
                    setIsMute(!isMute, true);
                }
            }
        });

        // Init solo button
        soloButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(XAIRController.getInstance().canSendValues()) {
                    setIsSolo(!isSolo, true);
                }
            }
        });

        // Init bus name layout
        busNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(XAIRController.getInstance().canSendValues()) {
                    // The bus name stays tappable even under the gray view, whose touch filter
                    // lets touches through only over this layout.
                    inputPopover.show(null);
                }
            }
        });

        // Init popover
        inputPopover = new InputPopover(this,
                inputBus,
                busNameLayout);

        // Set up the PEQ overlay
        peqOverlayView.setDelegate(this);
        // The PEQ overlay is bound to this channel once; the band is chosen on each tap in
        // openEQOverlayViewForEQ. Its frequency bounds use the same linear-scale range as the
        // level knob, and the controller converts that range to hertz.
        peqOverlayView.setChannelId(inputBus.getChannelId());
        peqOverlayView.setGainBounds(XAIRClient.MinPEQdB(), XAIRClient.MaxPEQdB());
        peqOverlayView.setWidthBounds(XAIRClient.MinPEQQValue(), XAIRClient.MaxPEQQValue());
        peqOverlayView.setFrequencyBounds(XAIRClient.MinLinearScaleValue(), XAIRClient.MaxLinearScaleValue());

        // Values are loaded after every delegate exists. setEQFrequency runs last, and
        // updateEQViewValues inside initValues does not read the map yet, because isPresetSelected
        // is still false at that point.
        initValues();
        setEQFrequency();
    }

    private void initValues(){
        XAIRClient xairClient = XAIRController.getInstance().getXairClient();

        // Set index text view
        if(inputBus == XAIRClient.InputBus.BUS_5){
            // Stereo-pair buses show two input numbers: BUS_5 shows 5 over 6 and BUS_6 shows 7
            // over 8. Bluetooth/USB shows no number, and any other bus shows its getIndexString().
            busIndexTextView.setVisibility(View.GONE);
            busIndexSplitLayout.setVisibility(View.VISIBLE);
            busIndexTopTextView.setText("5");
            busIndexBottomTextView.setText("6");
        }else if(inputBus == XAIRClient.InputBus.BUS_6){
            busIndexTextView.setVisibility(View.GONE);
            busIndexSplitLayout.setVisibility(View.VISIBLE);
            busIndexTopTextView.setText("7");
            busIndexBottomTextView.setText("8");
        }else if(inputBus == XAIRClient.InputBus.BUS_BTUSB){
            busIndexTextView.setVisibility(View.GONE);
            busIndexSplitLayout.setVisibility(View.GONE);
        }
        else{
            busIndexTextView.setVisibility(View.VISIBLE);
            busIndexSplitLayout.setVisibility(View.GONE);
            busIndexTextView.setText(inputBus.getIndexString());
        }

        // Set bounds for number control views
        volumeControlView.setValueBounds(XAIRClient.MinLinearScaleValue(), XAIRClient.MaxLinearScaleValue());
        volumeControlView.setMeterValueBounds(XAIRClient.MinLinearScaleValue(), XAIRClient.MaxLinearScaleValue());
        panControlView.setValueBounds(XAIRClient.MinPandB(inputBus.getChannelId()), XAIRClient.MaxPandB(inputBus.getChannelId()));
        inputGainControlView.setValueBounds(XAIRClient.MinGaindB(inputBus.getChannelId()), XAIRClient.MaxGaindB(inputBus.getChannelId()));
        highPassControlView.setValueBounds(XAIRClient.MinHPFFrequency(inputBus.getChannelId()), XAIRClient.MaxHPFFrequency(inputBus.getChannelId()));
        compressorControlView.setValueBounds(XAIRClient.MinCompressordB(inputBus.getChannelId()), XAIRClient.MaxCompressordB(inputBus.getChannelId()));
        eqGraph.setValueBounds(XAIRClient.MinPEQdB(), XAIRClient.MaxPEQdB());

        // Set control values
        volumeControlView.setValue(xairClient.getChannelLinearScaleVolumeForInputChannelId(outputBus.getChannelId(), inputBus.getChannelId()), false);
        // setIsMute, setIsSolo and setPhantomPowerButtonOn are called with false here, so loading
        // the state only updates the UI and sends nothing back.
        panControlView.setPanValue(xairClient.getChannelPandB(inputBus.getChannelId()), false);
        inputGainControlView.setValue(xairClient.getChannelGaindB(inputBus.getChannelId()), false);
        highPassControlView.setValue(xairClient.getChannelHPFFrequency(inputBus.getChannelId()), false);
        compressorControlView.setValue(xairClient.getChannelCompressordB(inputBus.getChannelId()), false);
        setIsMute(xairClient.getChannelIsMuted(inputBus.getChannelId()), false);
        setIsSolo(xairClient.getChannelIsSolo(inputBus.getChannelId()), false);
        // When the channel has no phantom power, the layout is set to INVISIBLE rather than GONE,
        // so it keeps its space in the layout.
        if(xairClient.getChannelHasPhantomPower(inputBus.getChannelId())){
            phantomPowerLayout.setVisibility(View.VISIBLE);
            setPhantomPowerButtonOn(xairClient.getChannelIsPhantomPowerOn(inputBus.getChannelId()), false);
        }else{
            phantomPowerLayout.setVisibility(View.INVISIBLE);
        }

        // Set other stuff
        setLabel();

        // EQ
        updateEQViewValues();
    }

    private void setPhantomPowerButtonOn(boolean isPhantomPowerOn, boolean sendCommand){
        // Single path for phantom state: the flag is always stored, the command is sent only when
        // sendCommand is true, and the button style follows the flag. The text is the same in both
        // states; only the colour and background change.
        this.isPhantomPowerOn = isPhantomPowerOn;
        if(sendCommand){XAIRController.getInstance().sendChannelPhantomPowerCommand(inputBus.getChannelId(), isPhantomPowerOn);}

        if(isPhantomPowerOn){
            phantomPowerButton.setText(R.string.phantom_48V);
            phantomPowerButton.setTextColor(ContextCompat.getColor(this, R.color.black));
            phantomPowerButton.setBackground(ContextCompat.getDrawable(this, R.drawable.background_bordered_phantom_button));
        }else{
            phantomPowerButton.setText(R.string.phantom_48V);
            phantomPowerButton.setTextColor(ContextCompat.getColor(this, R.color.buttonInactive));
            phantomPowerButton.setBackground(ContextCompat.getDrawable(this, R.drawable.background_bordered_button_inactive));
        }
    }
    private void setIsMute(boolean isMute, boolean sendCommand){
        // Same pattern as phantom power: store the flag, send only when asked, then pick the
        // active or inactive style.
        this.isMute = isMute;
        if(sendCommand){XAIRController.getInstance().sendChannelMuteCommand(inputBus.getChannelId(), isMute);}

        if(isMute){
            muteButton.setBackground(ContextCompat.getDrawable(this, R.drawable.background_bordered_mute_button));
            muteButton.setTextColor(ContextCompat.getColor(this, R.color.black));
        }else{
            muteButton.setBackground(ContextCompat.getDrawable(this, R.drawable.background_bordered_button_inactive));
            muteButton.setTextColor(ContextCompat.getColor(this, R.color.buttonInactive));
        }
    }
    private void setIsSolo(boolean isSolo, boolean sendCommand){
        // Same pattern as mute, with the solo drawable for the active style.
        this.isSolo = isSolo;
        if(sendCommand){XAIRController.getInstance().sendChannelSoloCommand(inputBus.getChannelId(), isSolo);}

        if(isSolo){
            soloButton.setBackground(ContextCompat.getDrawable(this, R.drawable.background_bordered_solo_button));
            soloButton.setTextColor(ContextCompat.getColor(this, R.color.black));
        }else{
            soloButton.setBackground(ContextCompat.getDrawable(this, R.drawable.background_bordered_button_inactive));
            soloButton.setTextColor(ContextCompat.getColor(this, R.color.buttonInactive));
        }
    }

    // Make sure channel is on - if not, the rest of the UI should be covered up
    private void updateGrayView(){
        // A channel that is switched off is covered by the gray view. Every setting command and
        // each onCreate pass this way.
        if(XAIRClient.getInstance().getChannelIsOn(inputBus.getChannelId())){
            grayView.setVisibility(View.INVISIBLE);
        }else{
            grayView.setVisibility(View.VISIBLE);
        }
    }

    private void initializeGrayView(){
        // Returning true consumes a touch on the gray view so the controls beneath get nothing.
        // Returning false leaves the touch unhandled by this listener.
        grayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Consume the touch unless it falls on the bus name layout
                Rect viewRect = new Rect();
                v.getGlobalVisibleRect(viewRect);
                Rect busNameRect = new Rect();
                busNameLayout.getGlobalVisibleRect(busNameRect);

                // Event coordinates are relative to the gray view, so its global left and top are
                // added. For example, a gray view at (0, 200) and a touch at (40, 30) tests the
                // point (40, 230) against the bus name layout's global rectangle.
                return !busNameRect.contains(viewRect.left + (int)event.getX(), viewRect.top + (int)event.getY());
            }
        });
    }

    private void updateEQViewValues() {

        // Loops over XAIRClient.getPeqCount() bands. Without a preset, each band is read from the
        // client. With a preset, the preset routine redraws all four bands using the frequencies
        // in eqGraphFreqDict.
        for (int i = 0;  i < XAIRClient.getPeqCount(); i++){
            if (!isPresetSelected){
                updateEQViewValues(i);
            } else {

                updateEQViewFromLocalValues(inputPopover.presetName);

            }
        }
    }
    private void updateEQViewValues(int eqIndex) {

        // Takes a band index and reads every value for that band by its PEQ id.
        int peqId = XAIRClient.getPeqId(eqIndex);

        // Gain is truncated to whole dB for both the graph and the text, so -3.6 becomes -3.
        int gain = (int) XAIRClient.getInstance().getChannelGaindBForPEQId(inputBus.getChannelId(), peqId);
        eqGraph.setValue(eqIndex, gain);
        eqValueTextViewsArray.get(eqIndex).setText(Helpers.dbValueString(gain, this));
        eqLabelTextViewsArray.get(eqIndex).setText(Helpers.frequencyValueString(XAIRClient.getInstance().getChannelFrequencyForPEQId(inputBus.getChannelId(), peqId), this));

        boolean inactive = false;
        if(XAIRClient.getInstance().isDefaultChannelFrequencyForPEQId(inputBus.getChannelId(), peqId) &&
                XAIRClient.getInstance().isDefaultChannelQValueForPEQId(inputBus.getChannelId(), peqId))
        {
            inactive = true;
        }

        eqLabelTextViewsArray.get(eqIndex).setTextColor(ContextCompat.getColor(this, R.color.white));

        // The graph's end points are centred when the low or high band has a nonzero Q value.
        // These are read by the fixed PEQIDLow and PEQIDHigh ids, so they refresh on any band
        // update.
        eqGraph.setLeftPointCentered(XAIRClient.getInstance().getChannelQValueForPEQId(inputBus.getChannelId(), XAIRClient.PEQIDLow()) != 0);

        eqGraph.setRightPointCentered(XAIRClient.getInstance().getChannelQValueForPEQId(inputBus.getChannelId(), XAIRClient.PEQIDHigh()) != 0);
    }

    private void updateEQViewFromLocalValues(String presetName)
    {
        // Acts only when the name equals the popover's current preset name.
        if (inputPopover.presetName.equals(presetName)){
            for (int i = 0; i < eqLabelTextViewsArray.size(); i++){
                int gain = (int) XAIRClient.getInstance().getChannelGaindBForPEQId(inputBus.getChannelId(), XAIRClient.getPeqId(i));
                eqGraph.setValue(i, gain);
                eqValueTextViewsArray.get(i).setText(Helpers.dbValueString(gain, this));
                // Passes the preset's frequency for band i to XAIRClient.setChannelPEQFrequency,
                // then calls setQValuePEQId for that id. The label shows the raw number plus "
                // Hz", so band 3 of "Keyboard" reads "12000 Hz".
                XAIRClient.getInstance().setChannelPEQFrequency(inputBus.getChannelId(), XAIRClient.getPeqId(i), eqGraphFreqDict.get(presetName).get(i));
                XAIRClient.getInstance().setQValuePEQId(XAIRClient.getPeqId(i));
                eqLabelTextViewsArray.get(i).setText(eqGraphFreqDict.get(presetName).get(i).toString() + " Hz");
            }
        }
    }


    public void setEQFrequency() {
        // Each preset gives four frequencies in Hz in band order 0..3. A key must equal the
        // popover's presetName exactly, including case.
        HashMap<String, List<Integer>> frequency = new HashMap<String,List<Integer>>();

        frequency.put("Vocal mic", Arrays.asList(200, 2000, 5000, 8000));
        frequency.put("Bass Drum", Arrays.asList(50, 200, 500, 3000));
        frequency.put("Snare Drum", Arrays.asList(100, 500, 2000, 8000));
        frequency.put("Condenser Mic", Arrays.asList(100, 500, 2000, 10000));
        frequency.put("Keyboard", Arrays.asList(100, 500, 2000, 12000));
        frequency.put("Acoustic Guitar", Arrays.asList(100, 800, 2000, 10000));
        // put on an existing key replaces its list, so "Acoustic Guitar" ends up mapped to 100,
        // 800, 2000 and 8000.
        frequency.put("Acoustic Guitar", Arrays.asList(100, 200, 2000, 8000));
        frequency.put("Acoustic Guitar", Arrays.asList(100, 800, 2000, 8000));

        eqGraphFreqDict = frequency;
    }


    private void updatePEQOverlayViewValues()
    {
        // Refreshes the overlay for whichever PEQ id it was last given, even when the overlay is
        // hidden. The frequency uses the same inverted full-range flag as
        // eqOverlayViewFrequencyChanged, so reading and writing use one scale.
        boolean frequencyIsLinearScale = !Helpers.getEQFullRange(this, false, inputBus.getChannelId(), peqOverlayView.getEqId());

        peqOverlayView.setGain(XAIRClient.getInstance().getChannelGaindBForPEQId(inputBus.getChannelId(), peqOverlayView.getEqId()));
        peqOverlayView.setWidth(XAIRClient.getInstance().getChannelQValueForPEQId(inputBus.getChannelId(), peqOverlayView.getEqId()));
        peqOverlayView.setFrequency(XAIRClient.getInstance().getChannelLinearScaleFrequencyForPEQId(inputBus.getChannelId(), peqOverlayView.getEqId(), frequencyIsLinearScale));
    }


    private void openOverlayViewForEQ(final int column) {
        // The header comes from Constants.PEQ_HEADERS by band index, and the starting value is the
        // graph's current gain. Drags go through eqValueChanged, so they update the text and send
        // just like a graph drag.
        overlayView.showView(OverlayView.OverlayViewMode.EQ, getString(Constants.PEQ_HEADERS[column]), getResources().getColor(R.color.white), eqGraph.getValue(column), XAIRClient.MinPEQdB(), XAIRClient.MaxPEQdB(), XAIRClient.getInstance().getChannelIsMuted(inputBus.getChannelId()), XAIRClient.getInstance().getChannelIsSolo(inputBus.getChannelId()), true, new SimpleOverlayViewDelegate() {
            @Override
            public void overlayViewValueChanged(float value) {
                eqValueChanged(column, value);
            }
        });
        // An EQ overlay has no mirror runnable. The runnables left by earlier overlays are dropped
        // when it opens, so channel commands do not write control values into it.
        updateOverlayViewValueRunnable = null;
        updateOverlayViewGainReductionRunnable = null;
        // The pan side is still seeded, as it is for every overlay opened on this screen.
        initOverlayViewPanMode();
    }

    private void openEQOverlayViewForEQ(int column)
    {
        // The band index becomes a PEQ id before the overlay is bound, because all of its
        // callbacks report ids.
        int peqId = XAIRClient.getPeqId(column);
        peqOverlayView.setEqId(peqId);
        peqOverlayView.setIsPEQ(true);
        // Full range is read per channel and PEQ id before the values are loaded, so the frequency
        // is shown on the matching scale.
        peqOverlayView.setFullRange(Helpers.getEQFullRange(this, false, inputBus.getChannelId(), peqId));

        // Values are loaded before the overlay is shown, so it opens on the current band's gain,
        // width and frequency.
        updatePEQOverlayViewValues();
        peqOverlayView.showOverlayView();

    }

    /**
     * Shared base for every overlay opened on this screen. The overlay's pan, mute and solo
     * controls send straight to the mixer for this input, each behind canSendValues. The local
     * mute and solo flags and buttons change only if a matching command later arrives through the
     * listener.
     */
    private class SimpleOverlayViewDelegate extends OverlayView.SimpleOverlayViewDelegate
    {
        @Override
        public void overlayViewPanValueChanged(float panValue) {
            if(XAIRController.getInstance().canSendValues()) {
                XAIRController.getInstance().sendChannelBalanceCommand(inputBus.getChannelId(), panValue);
            }
        }

        @Override
        public void overlayViewMuteButtonPressed(boolean isMute) {
            if(XAIRController.getInstance().canSendValues()) {
                XAIRController.getInstance().sendChannelMuteCommand(inputBus.getChannelId(), isMute);
            }
        }

        @Override
        public void overlayViewSoloButtonPressed(boolean isSolo) {
            if(XAIRController.getInstance().canSendValues()) {
                XAIRController.getInstance().sendChannelSoloCommand(inputBus.getChannelId(), isSolo);
            }
        }

        @Override
        public void overlayViewEditButtonPressed() {

        }
    }
}
