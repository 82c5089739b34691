/*
 * Shows and edits one FX bus of the mixer. The bus comes from an intent extra, and any bus other
 * than FX1 or FX2 closes the screen. User actions are sent through the XAIRController singleton:
 * preset buttons, the rotary control and its overlay, the two option labels, tap tempo and mute.
 * Each is gated by canSendValues, except value changes made inside an already open overlay. Mixer
 * replies reach eventListener, which is registered only between onResume and onPause and re-reads
 * state from the XAIRClient singleton on the UI thread. updatePreset redraws labels and bounds and
 * then calls updateValues; their modifyMixer arguments of false keep these redraws from being sent
 * back to the mixer.
 */
package com.valtanix.xairbt.Activities;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.CustomUI.CircularControlView;
import com.valtanix.xairbt.CustomUI.FXRadioButton;
import com.valtanix.xairbt.CustomUI.OverlayView;
import com.valtanix.xairbt.Global.Helpers;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.NativeModels.XAIRCommand;
import com.valtanix.xairbt.R;

import java.util.ArrayList;

public class FxActivity extends BluetoothBaseActivity implements FXRadioButton.FXRadioButtonDelegate {
    /**
     * Intent extra key; its value must be a serializable XAIRClient.OutputBus, since it is cast
     * without a check.
     */
    public static final String OUTPUT_BUS = "OUTPUT_BUS";
    /**
     * Half a minute in milliseconds; divided by a tempo in BPM it gives half a beat, e.g. 30000 /
     * 120 = 250 ms.
     */
    private static final int ANIMATION_TIME = 30000;
    /**
     * Subtracted from each flash step to make up for the 1 ms animation duration set in
     * initialize.
     */
    private static final int ANIMATION_SWTICH_OFFSET = 1;

    /**
     * Last known mute state of the bus; the mute button toggles it and mixer updates overwrite it.
     */
    private boolean isMute;
    private XAIRController.EventListener eventListener;
    private XAIRClient.OutputBus outputBus;

    private Animation flashingAnimation;
    private ArrayList<FXRadioButton> fxRadioButtonsArray;

    private View leftLayout;
    private View rightLayout;
    private View tapFlashView;
    private TextView parameter2Option0TextView;
    private TextView parameter2Option1TextView;
    private Button muteButton;
    private TextView nameTextView;
    private TextView control1TextView;
    private TextView tapTempoButton;
    private CircularControlView control1View;
    private OverlayView overlayView;
    private RelativeLayout tempoContainerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fx);

        this.leftLayout = findViewById(R.id.leftLayout);
        this.rightLayout = findViewById(R.id.rightLayout);
        this.tapFlashView = findViewById(R.id.tapFlashView);
        this.parameter2Option0TextView = findViewById(R.id.parameter2Option0TextView);
        this.parameter2Option1TextView = findViewById(R.id.parameter2Option1TextView);
        this.muteButton = findViewById(R.id.muteButton);
        this.nameTextView = findViewById(R.id.nameTextView);
        this.control1TextView = findViewById(R.id.control1TextView);
        this.tapTempoButton = findViewById(R.id.tapTempoButton);
        this.control1View = findViewById(R.id.control1View);
        this.overlayView = findViewById(R.id.overlayView);
        this.tempoContainerView = findViewById(R.id.tempoContainerView);

        this.outputBus = (XAIRClient.OutputBus)getIntent().getSerializableExtra(OUTPUT_BUS);
        // FX1 starts with the tempo controls hidden and FX2 with them shown, but updatePreset, run
        // from initialize, then sets their visibility from whether the selected preset supports
        // tempo.
        switch (outputBus) {
            case FX1: {
                this.tempoContainerView.setVisibility(View.INVISIBLE);
                this.nameTextView.setText(R.string.fx_1);
                break;
            }
            case FX2: {
                this.tempoContainerView.setVisibility(View.VISIBLE);
                this.nameTextView.setText(R.string.fx_2);
                break;
            }
            default: {
                // Any other bus has no FX screen, so the activity closes before initialize can use
                // outputBus.
                finish();
                return;
            }
        }

        this.fxRadioButtonsArray = new ArrayList<>();
        int numberOfPresets = XAIRClient.NumberOfFXPresets(outputBus.getChannelId());
        for (int i=0; i<numberOfPresets; i++) {
            // Preset buttons are looked up by the resource names fxRadioButton0 up to one less
            // than the preset count, so the layout needs one such view for each preset of this
            // bus.
            final FXRadioButton radioButton = findViewById(Helpers.getResId("fxRadioButton" + i, R.id.class));
            radioButton.initView(this, outputBus, i, getResources().getColor(R.color.fx1));
            this.fxRadioButtonsArray.add(radioButton);
        }

        // Runs last because it reads outputBus and the views found above.
        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is undone in onPause, so commands update this screen only while it is
        // resumed.
        XAIRController.getInstance().addListener(this.eventListener);
        XAIRController.getInstance().updateMixerState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        XAIRController.getInstance().removeListener(this.eventListener);
    }


    public void tapTempoClicked(View view) {
        if (XAIRController.getInstance().canSendValues()) {
            // The shown tempo is not changed here; it is redrawn when an FX tempo command arrives
            // through eventListener.
            XAIRController.getInstance().recordTempoTap();
        }
    }

    /**
     * The option labels set value 2 of the bus setup: 0 for the first label, 1 for the second.
     * Their selected look is redrawn later, in updateValues, from the mixer's value.
     */
    public void parameter2Option0CLicked(View view) {
        if (XAIRController.getInstance().canSendValues()) {
            XAIRController.getInstance().sendFXSetupCommandForValue2(this.outputBus.getChannelId(), 0);
        }
    }

    public void parameter2Option1CLicked(View view) {
        if (XAIRController.getInstance().canSendValues()) {
            XAIRController.getInstance().sendFXSetupCommandForValue2(this.outputBus.getChannelId(), 1);
        }
    }

    // Private Methods

    private void initialize() {
        // Fades the flash view from transparent to opaque and back without end. With a 1 ms
        // duration each fade is an almost instant switch, and updateFlashView sets the wait
        // between switches as the start offset.
        this.flashingAnimation = new AlphaAnimation(0.0f, 1.0f);
        this.flashingAnimation.setRepeatMode(Animation.REVERSE);
        this.flashingAnimation.setRepeatCount(Animation.INFINITE);
        this.flashingAnimation.setDuration(1);

        int mainColour = getResources().getColor(this.outputBus.getPrimaryColourResourceId());
        this.nameTextView.setTextColor(mainColour);

        this.control1View.setFillColour(mainColour);
        this.control1View.setDelegate(new CircularControlView.CircularControlViewDelegate() {
            @Override
            public void circularControlViewValueChanged(float value) {
                if (XAIRController.getInstance().canSendValues()) {
                    // The rotary value is truncated to int before it is sent as value 1 of the bus
                    // setup.
                    XAIRController.getInstance().sendFXSetupCommandForValue1(outputBus.getChannelId(), (int)value);
                }
            }

            @Override
            public void circularControlViewStoppedDragging() {
            }

            @Override
            public void circularControlViewTapped() {
                if (XAIRController.getInstance().canSendValues()) {
                    int channelId = outputBus.getChannelId();
                    int index = XAIRClient.getInstance().getFXChannelSelectedPreset(channelId);
                    // Opens the rotary overlay with the preset's first parameter name, the bus
                    // colour, the current value 1 and its bounds; changes made in it are sent as
                    // value 1 without a further canSendValues check.
                    overlayView.showView(OverlayView.OverlayViewMode.ROTARY, XAIRClient.getInstance().fXPresetParameterName(channelId, index, 0), getResources().getColor(outputBus.getPrimaryColourResourceId()), XAIRClient.getInstance().getFXChannelParameter1(channelId), XAIRClient.MinFXValue1(channelId), XAIRClient.MaxFXValue1(channelId), false, false, false, new OverlayView.SimpleOverlayViewDelegate() {
                        @Override
                        public void overlayViewValueChanged(float value) {
                            XAIRController.getInstance().sendFXSetupCommandForValue1(outputBus.getChannelId(), (int)value);
                        }
                    });
                    overlayView.setShowPercent(true);
                    overlayView.setMode(OverlayView.OverlayViewMode.ROTARY);
                }
            }

            @Override
            public String circularControlViewValueString(float value) {
                // The control's label shows the value as a percent string built by Helpers.
                return Helpers.percentValueString(value, FxActivity.this, false);
            }
        });

        this.muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (XAIRController.getInstance().canSendValues()) {
                    // Passes true, so the toggled state is also sent to the mixer.
                    setIsMute(!FxActivity.this.isMute, true);
                }
            }
        });

        this.eventListener = new XAIRController.EventListener() {
            @Override
            public void commandReceived(final XAIRCommand command) {
                // Commands may arrive off the UI thread, so all view updates are posted to it.
                FxActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Mixer-state and tempo commands are handled whatever their channel;
                        // getFXTempo takes no channel, so only the tempo display is redrawn.
                        if (command.getCommandType() == XAIRClient.CommandTypeMixerState()) {
                            updatePreset();
                        } else if (command.getCommandType() == XAIRClient.CommandTypeFXTempo()) {
                            updateFXTempo();
                        }
                        // Preset-load, setup and mute commands are acted on only when they are for
                        // this bus's channel.
                        if (command.getChannelId() == FxActivity.this.outputBus.getChannelId()) {
                            if (command.getCommandType() == XAIRClient.CommandTypeFXLoadPreset()) {
                                updatePreset();
                            } else if (command.getCommandType() == XAIRClient.CommandTypeFXSetup()) {
                                updateValues();
                            } else if (command.getCommandType() == XAIRClient.CommandTypeChannelMute()) {
                                setIsMute(XAIRClient.getInstance().getChannelIsMuted(FxActivity.this.outputBus.getChannelId()), false);
                            }
                        }
                    }
                });
            }
        };

        updatePreset();
    }

    /**
     * Re-reads value 1, value 2, tempo and mute from the client and redraws them without sending
     * anything to the mixer.
     */
    private void updateValues() {
        int channelId = this.outputBus.getChannelId();
        float parameter1 = XAIRClient.getInstance().getFXChannelParameter1(channelId);
        this.control1View.setValue(parameter1, false);

        // The overlay is updated only while it is shown, so an open rotary overlay follows changes
        // from the mixer.
        if (this.overlayView.getVisibility() == View.VISIBLE) {
            overlayView.setValue(parameter1);
        }

        // A value 2 of 0 selects the first option; any other value selects the second.
        boolean isOption0 = (0 == XAIRClient.getInstance().getFXChannelParameter2(channelId));
        this.parameter2Option0TextView.setSelected(isOption0);
        this.parameter2Option1TextView.setSelected(!isOption0);

        updateFXTempo();

        // False, so the mute state read from the client is not sent back to the mixer.
        this.setIsMute(XAIRClient.getInstance().getChannelIsMuted(channelId), false);
    }

    private void updateFXTempo() {
        this.tapTempoButton.setText(this.getString(R.string.bpmFormatString, XAIRClient.getInstance().getFXTempo()));
        updateFlashView();
    }

    /**
     * Redraws what depends on the selected preset, then the values through updateValues. Runs at
     * startup and on mixer-state and preset-load commands.
     */
    private void updatePreset() {
        int channelId = this.outputBus.getChannelId();
        int index = XAIRClient.getInstance().getFXChannelSelectedPreset(channelId);
        // Passes false, so the preset read from the mixer is only shown and not reloaded; this
        // call changes nothing while canSendValues is false.
        fxRadioButtonSelected(index, false);

        this.control1TextView.setText(XAIRClient.getInstance().fXPresetParameterName(channelId, index, 0));
        // The bounds are set before updateValues sets the value, so that value lands on the new
        // preset's range.
        this.control1View.setValueBounds(XAIRClient.MinFXValue1(channelId), XAIRClient.MaxFXValue1(channelId));

        this.updateValues();

        // The two labels get the preset's parameter 1 value names, false for option 0 and true for
        // option 1.
        this.parameter2Option0TextView.setText(XAIRClient.getInstance().fXPresetParameterValue(channelId, index, 1, false));
        this.parameter2Option1TextView.setText(XAIRClient.getInstance().fXPresetParameterValue(channelId, index, 1, true));

        if (XAIRClient.getInstance().fXPresetSupportsTempo(channelId, index)) {
            this.tempoContainerView.setVisibility(View.VISIBLE);
        } else {
            this.tempoContainerView.setVisibility(View.INVISIBLE);
        }
    }

    private void updateFlashView() {
        int tempoBPM = XAIRClient.getInstance().getFXTempo();
        // A tempo of 0 or less hides the flash. For example, 120 BPM gives a step of 30000 / 120 =
        // 250 ms and an offset of 249 ms. With the 1 ms duration, the view switches about every
        // 250 ms: on for half a beat and off for the other half.
        if (tempoBPM > 0) {
            this.tapFlashView.setVisibility(View.VISIBLE);
            long flashStep = (long)((float)ANIMATION_TIME / tempoBPM);
            this.flashingAnimation.setStartOffset(flashStep - ANIMATION_SWTICH_OFFSET);
            // Starting the animation again puts the new offset into effect.
            this.tapFlashView.startAnimation(this.flashingAnimation);
        } else {
            this.tapFlashView.setVisibility(View.INVISIBLE);
            this.tapFlashView.clearAnimation();
        }
    }

    /**
     * modifyMixer is true only for the user's mute button; refreshes from the mixer pass false so
     * no command echoes back.
     */
    private void setIsMute(boolean isMute, boolean modifyMixer) {
        this.isMute = isMute;

        if (modifyMixer) {
            XAIRController.getInstance().sendUpdateFXChannelMutesCommand(isMute);
        }

        if (isMute) {
            this.muteButton.setBackground(ContextCompat.getDrawable(this, R.drawable.background_bordered_mute_button));
            this.muteButton.setTextColor(ContextCompat.getColor(this, R.color.black));
        } else {
            this.muteButton.setBackground(ContextCompat.getDrawable(this, R.drawable.background_bordered_button_inactive));
            this.muteButton.setTextColor(ContextCompat.getColor(this, R.color.buttonInactive));
        }
    }

    public void backButtonPressed(View view) {
        finish();
    }

    // FXRadioButton Delegate

    @Override
    public boolean fxRadioButtonSelected(int index, boolean modifyMixer) {
        // Returns false and changes nothing while values can't be sent. Otherwise it deselects
        // every button except the one matching index; an index with no matching button leaves all
        // of them deselected.
        if (XAIRController.getInstance().canSendValues()) {
            for (FXRadioButton button : this.fxRadioButtonsArray) {
                if (button.getPresetIndex() != index) {
                    button.setSelected(false);
                } else {
                    // Only a user's pick passes true and sends a preset load; updatePreset passes
                    // false.
                    if (modifyMixer) {
                        XAIRController.getInstance().sendFXLoadPresetCommand(outputBus.getChannelId(), index);
                    }
                    button.setSelected(true);
                }
            }
            return true;
        }
        return false;
    }

    // Bluetooth Delegate

    @Override
    protected void onConnected() {
        super.onConnected();

        // Both sides' controls accept clicks only while connected; updateMixerState is then
        // called, as on resume.
        Helpers.SetViewClickable(this.leftLayout, true);
        Helpers.SetViewClickable(this.rightLayout, true);
        XAIRController.getInstance().updateMixerState();
    }

    @Override
    protected void onDisconnected() {
        super.onDisconnected();

        // Any open overlay is closed before the controls are disabled, so no edits can go on while
        // disconnected.
        this.overlayView.closeOverlayView();
        Helpers.SetViewClickable(this.leftLayout, false);
        Helpers.SetViewClickable(this.rightLayout, false);
    }
}
