/*
 * Lays out seven InputBusView strips side by side: six numbered inputs and one BT/USB input. Each
 * strip shows an input's send level to one output bus, along with its meter, pan, mute, label and
 * icon. initialize() creates the strips and indexes them in a SparseArray by XAIRClient
 * input-channel id. setOutputBusAndColour picks a fader handle for the bus, hands it to every
 * strip, and then pulls current values from the XAIRClient singleton through initValues(). Strip
 * events arrive through InputBusViewDelegate and go on to MixerViewDelegate, except a click, which
 * opens InputActivity. The public set* methods push live updates to a strip by channel id.
 */
package com.valtanix.xairbt.CustomUI;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import com.valtanix.xairbt.Activities.InputActivity;
import com.valtanix.xairbt.Global.Helpers;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.R;

public class MixerView extends LinearLayout implements InputBusView.InputBusViewDelegate {

    public interface MixerViewDelegate {
        void mixerViewOpenOverlayView(XAIRClient.InputBus inputBus, boolean openPanMode);
        void mixerViewVolumeChanged(XAIRClient.InputBus inputBus, float level);
        void mixerViewDragStopped(XAIRClient.InputBus inputBus);
    }

    /**
     * Keyed by XAIRClient input-channel id rather than child position, so updates can name a
     * channel directly.
     */
    private SparseArray<InputBusView> inputBusViewSparseArray;
    /**
     * Null until setOutputBusAndColour runs. initValues reads outputBus.getChannelId(), so it must
     * not run before that.
     */
    private XAIRClient.OutputBus outputBus;
    private int outputBusColour;
    private MixerViewDelegate delegate;

    public MixerView(Context context) {
        super(context);
        initialize();
    }

    public MixerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public MixerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public void setDelegate(MixerViewDelegate delegate) {
        this.delegate = delegate;
    }

    public void setOutputBusAndColour(XAIRClient.OutputBus outputBus, int outputBusColour) {
        this.outputBusColour = outputBusColour;
        this.outputBus = outputBus;

        // MAIN keeps fader_handle, MON1 and MON2 get the monitor handle, and every other bus gets
        // the fx handle.
        int handleResource = R.drawable.fader_handle;
        if (outputBus.equals(XAIRClient.OutputBus.MAIN)) {
            handleResource = R.drawable.fader_handle;
        } else if (outputBus.equals(XAIRClient.OutputBus.MON1) || outputBus.equals(XAIRClient.OutputBus.MON2)) {
            handleResource = R.drawable.fader_handle_monitor;
        } else {
            handleResource = R.drawable.fader_handle_fx;
        }

        // Walks the layout's children instead of the SparseArray and skips any child that isn't an
        // InputBusView.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof InputBusView) {
                InputBusView inputBusView = (InputBusView) view;
                inputBusView.setOutputBusAndColour(outputBus, outputBusColour, handleResource);
            }
        }

        // Values are re-read because the control volume depends on which output bus is selected.
        initValues();
    }

    public void initValues() {
        XAIRClient xairClient = XAIRClient.getInstance();

        // Only the control volume uses both the output bus's channel id and the input id. The
        // meter, pan, mute, label and icon depend on the input alone.
        for (int i = 0; i< inputBusViewSparseArray.size(); i++) {
            int inputChannelId = inputBusViewSparseArray.keyAt(i);
            InputBusView inputBusView = inputBusViewSparseArray.get(inputChannelId);

            inputBusView.setControlVolume(xairClient.getChannelLinearScaleVolumeForInputChannelId(outputBus.getChannelId(), inputChannelId));
            inputBusView.setMeterVolume(xairClient.getChannelLinearScaleLeftMeterdB(inputChannelId));
            inputBusView.setPan(xairClient.getChannelPandB(inputChannelId));
            inputBusView.setMute(xairClient.getChannelIsMuted(inputChannelId));
            inputBusView.setLabel(xairClient.getChannelLabel(inputChannelId));

            inputBusView.setIcon(xairClient.getChannelIconId(inputChannelId));
        }

        setChannelOnState();
    }


    /////////////////////////////////////
    // InputBusView Delegate Methods
    /////////////////////////////////////

    @Override
    public void inputBusViewOpenOverlayView(XAIRClient.InputBus inputBus, boolean openPanMode) {
        // Forward to delegate
        if (delegate != null) {
            delegate.mixerViewOpenOverlayView(inputBus, openPanMode);
        }
    }

    @Override
    public void inputBusViewVolumeChanged(XAIRClient.InputBus inputBus, float level) {
        // Forward to delegate
        if (delegate != null) {
            delegate.mixerViewVolumeChanged(inputBus, level);
        }

    }

    @Override
    public void inputBusClicked(XAIRClient.InputBus inputBus) {
        // Opens InputActivity with both the clicked input bus and the current output bus as
        // extras.
        Intent intent = new Intent(getContext(), InputActivity.class);
        intent.putExtra("INPUT_BUS", inputBus);
        intent.putExtra("OUTPUT_BUS", outputBus);
        getContext().startActivity(intent);
    }

    @Override
    public void inputBusDragStopped(XAIRClient.InputBus inputBus) {
        if (delegate != null) {
            delegate.mixerViewDragStopped(inputBus);
        }
    }


    ////////////////////////////////////
    // EXTERNAL INTERFACE
    ////////////////////////////////////

    public void setInputBusControlVolume(int inputBusId, float controlVolume) {
        // Ids with no strip are ignored. The same check guards every setter below.
        if (inputBusViewSparseArray.get(inputBusId) != null) {
            inputBusViewSparseArray.get(inputBusId).setControlVolume(controlVolume);
        }
    }

    public void setInputBusMeterVolume(int inputBusId, float meterVolume) {
        if (inputBusViewSparseArray.get(inputBusId) != null) {
            inputBusViewSparseArray.get(inputBusId).setMeterVolume(meterVolume);
        }
    }

    /**
     * The value is passed to the strip unchanged.
     */
    public void setInputBusGainReduction(int inputBusId, int gainReductionQuarterDb) {
        if (inputBusViewSparseArray.get(inputBusId) != null) {
            inputBusViewSparseArray.get(inputBusId).setGainReduction(gainReductionQuarterDb);
        }
    }

    public void setInputBusPan(int inputBusId, float pan) {
        if (inputBusViewSparseArray.get(inputBusId) != null) {
            inputBusViewSparseArray.get(inputBusId).setPan(pan);
        }
    }

    public void setInputBusLabel(int inputBusId, String label) {
        if (inputBusViewSparseArray.get(inputBusId) != null) {
            inputBusViewSparseArray.get(inputBusId).setLabel(label);
        }
    }

    public void setInputBusIcon(int inputBusId, int iconId) {
        if (inputBusViewSparseArray.get(inputBusId) != null) {
            inputBusViewSparseArray.get(inputBusId).setIcon(XAIRClient.getInstance().getChannelIconId(inputBusId));
        }
    }

    public void setInputBusMute(int inputBusId, boolean mute) {
        if (inputBusViewSparseArray.get(inputBusId) != null) {
            inputBusViewSparseArray.get(inputBusId).setMute(mute);
        }
    }

    public void setInputBusIsSolo(int inputBusId, boolean isSoloed) {
        if (inputBusViewSparseArray.get(inputBusId) != null) {
            inputBusViewSparseArray.get(inputBusId).setIsSolo(isSoloed);
        }
    }

    public void setChannelOnState() {
        XAIRClient xairClient = XAIRClient.getInstance();

        for (int i = 0; i < inputBusViewSparseArray.size(); i++) {
            int inputChannelId  = inputBusViewSparseArray.keyAt(i);
            // Each strip's on state is read fresh from XAIRClient for its channel id.
            inputBusViewSparseArray.get(inputChannelId).setIsOn(xairClient.getChannelIsOn(inputChannelId));
        }
    }

    public void setMuteOnState() {
        // Whether mute controls are visible follows the preference read through Helpers, applied
        // to every strip.
        boolean isMuteMode = Helpers.getMutePreference(getContext());

        for (int i = 0; i < inputBusViewSparseArray.size(); i++) {
            int inputChannelId  = inputBusViewSparseArray.keyAt(i);
            inputBusViewSparseArray.get(inputChannelId).setMuteVisible(isMuteMode);
        }
    }


    ////////////
    // PRIVATE
    ////////////

    private void initialize() {
        // Initialise SparseArray that holds InputBusViews
        inputBusViewSparseArray = new SparseArray<>();

        // Add InputBusViews
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            0,
            LayoutParams.MATCH_PARENT
        );
        // A width of 0 with weight 1 gives each strip an equal share of the width. One params
        // object is reused for all seven addView calls.
        params.weight = 1;

        InputBusView inputBus1View = new InputBusView(getContext(), this, XAIRClient.InputBus.BUS_1);
        addView(inputBus1View, params);
        // SparseArray.append is fine even if the channel ids aren't ascending, because it falls
        // back to a sorted insert.
        inputBusViewSparseArray.append(XAIRClient.InputChannel1Id(), inputBus1View);

        InputBusView inputBus2View = new InputBusView(getContext(), this, XAIRClient.InputBus.BUS_2);
        addView(inputBus2View, params);
        inputBusViewSparseArray.append(XAIRClient.InputChannel2Id(), inputBus2View);

        InputBusView inputBus3View = new InputBusView(getContext(), this, XAIRClient.InputBus.BUS_3);
        addView(inputBus3View, params);
        inputBusViewSparseArray.append(XAIRClient.InputChannel3Id(), inputBus3View);

        InputBusView inputBus4View = new InputBusView(getContext(), this, XAIRClient.InputBus.BUS_4);
        addView(inputBus4View, params);
        inputBusViewSparseArray.append(XAIRClient.InputChannel4Id(), inputBus4View);

        InputBusView inputBus5View = new InputBusView(getContext(), this, XAIRClient.InputBus.BUS_5);
        addView(inputBus5View, params);
        inputBusViewSparseArray.append(XAIRClient.InputChannel5Id(), inputBus5View);

        InputBusView inputBus6View = new InputBusView(getContext(), this, XAIRClient.InputBus.BUS_6);
        addView(inputBus6View, params);
        inputBusViewSparseArray.append(XAIRClient.InputChannel6Id(), inputBus6View);

        InputBusView inputBusBTUSBView = new InputBusView(getContext(), this, XAIRClient.InputBus.BUS_BTUSB);
        addView(inputBusBTUSBView, params);
        inputBusViewSparseArray.append(XAIRClient.InputChannelBTUSBId(), inputBusBTUSBView);
    }
}
