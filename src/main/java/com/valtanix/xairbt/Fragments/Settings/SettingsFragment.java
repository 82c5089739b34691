/*
 * Shows the app's settings screen: local display options are kept in default shared preferences,
 * and mixer options are kept in step with XAIRController and XAIRClient. onCreateView binds the
 * views, loads stored preferences into the checkboxes and builds the controller event listener.
 * onResume registers that listener, asks the mixer for three settings and refreshes the radio
 * groups, pad checkboxes and delay text from XAIRClient state; onPause unregisters the listener.
 * User changes on the radio groups and pad checkboxes send commands to the mixer, while refreshes
 * from XAIRClient detach the matching listener so nothing is sent back. A delegate handles the
 * start page button, and the host activity receives the Bluetooth status image and connect button.
 */
package com.valtanix.xairbt.Fragments.Settings;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtanix.xairbt.Activities.BluetoothBaseActivity;
import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.Global.Helpers;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.NativeModels.XAIRCommand;
import com.valtanix.xairbt.R;

/**
 * Fragment whose UI is built in onCreateView, which must run before onResume because onResume uses
 * eventListener and the views created there.
 */
public class SettingsFragment extends Fragment {

    private static final String TAG = SettingsFragment.class.getSimpleName();
    private RelativeLayout rootView;
    private CheckBox displayDecibelCheckbox, finerSlidersCheckbox, appStateCheckbox;
    private CheckBox fullParametricCheckbox, showMuteCheckbox;
    private CheckBox outputPadMainCheckbox, outputPadMonCheckbox;
    private RadioGroup footSwitchRadioGroup;
    private RadioGroup mixerAppLinkRadioGroup;
    private RadioGroup rotaryGestureRadioGroup;
    private Button bluetoothConnectButton;
    private Button midiDumpButton;
    private ImageView bluetoothStatusImageView;
    private TextView mainOutDelayTextView;

    /**
     * Optional receiver of start page button presses; a null value means presses are ignored.
     */
    private SettingsFragmentDelegate delegate;
    /**
     * Created in onCreateView and registered only between onResume and onPause, so mixer events
     * update the UI only while the fragment is resumed.
     */
    private XAIRController.EventListener eventListener;

    /**
     * Creates the fragment with an empty argument bundle; nothing here reads any arguments.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_settings, container, false);

        displayDecibelCheckbox = rootView.findViewById(R.id.displayDecibelCheckbox);
        finerSlidersCheckbox = rootView.findViewById(R.id.finerSlidersCheckbox);
        appStateCheckbox = rootView.findViewById(R.id.appStateCheckbox);
        outputPadMainCheckbox = rootView.findViewById(R.id.outputPadMainCheckbox);
        outputPadMonCheckbox = rootView.findViewById(R.id.outputPadMonCheckbox);
        mixerAppLinkRadioGroup = rootView.findViewById(R.id.mixerAppLinkRadioGroup);
        footSwitchRadioGroup = rootView.findViewById(R.id.footSwitchRadioGroup);
        rotaryGestureRadioGroup = rootView.findViewById(R.id.rotaryControlGestureGroup);
        // The listener is attached before the stored rotary preference is applied below, but it
        // acts only on pressed buttons, so that programmatic check does not save anything.
        rotaryGestureRadioGroup.setOnCheckedChangeListener(rotarySwitchChanged);
        bluetoothStatusImageView = rootView.findViewById(R.id.bluetoothStatusImageView);
        bluetoothConnectButton = rootView.findViewById(R.id.bluetoothConnectButton);
        midiDumpButton = rootView.findViewById(R.id.midiDumpButton);
        mainOutDelayTextView = rootView.findViewById(R.id.mainOutDelayTextView);
        fullParametricCheckbox = rootView.findViewById(R.id.fullParametricCheckbox);
        showMuteCheckbox = rootView.findViewById(R.id.muteOn);
        final View startPageButton = rootView.findViewById(R.id.startPageButton);

        // Each checkbox gets its stored value before its listener is attached, so loading the
        // state does not trigger a save.
        displayDecibelCheckbox.setChecked(Helpers.getDisplayDecibel(getContext()));
        displayDecibelCheckbox.setOnCheckedChangeListener(savePreferencesOnCheckedChangeListener);
        finerSlidersCheckbox.setChecked(Helpers.getFinerSlider(getContext()));
        finerSlidersCheckbox.setOnCheckedChangeListener(savePreferencesOnCheckedChangeListener);
        appStateCheckbox.setChecked(Helpers.getAlwaysOn(getContext()));
        appStateCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is saved before the always-on state is applied to the window;
                // when the fragment is detached, only the save happens.
                savePreferences();
                if (getActivity() != null)
                    Helpers.SetAlwaysOn(getActivity().getWindow());
            }
        });
        fullParametricCheckbox.setChecked(Helpers.getEQFullParametric(getContext()));
        fullParametricCheckbox.setOnCheckedChangeListener(savePreferencesOnCheckedChangeListener);

        // This listener is attached before the stored value is set below, so the setChecked call
        // may fire it; it then stores the value that was just loaded.
        showMuteCheckbox.setOnCheckedChangeListener(saveMuteOnCheckedChangeListener);

        // These pad listeners send to the mixer on every change, including programmatic ones,
        // which is why updateOutputPad removes them while it writes XAIRClient state into the
        // boxes.
        outputPadMainCheckbox.setOnCheckedChangeListener(mainOutputPadChanged);
        outputPadMonCheckbox.setOnCheckedChangeListener(monOutputPadChanged);
        showMuteCheckbox.setChecked(Helpers.getMutePreference(getContext()));
        // Only the true case checks a button (the group's first child); when the preference is
        // false, the group keeps the checked state from its layout.
        if (Helpers.getRotaryPreference(getContext()))
            rotaryGestureRadioGroup.check(rotaryGestureRadioGroup.getChildAt(0).getId());

        startPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null)
                    delegate.startPageButtonPressed();
            }
        });

        midiDumpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The MIDI dump command is sent only after the user confirms; the negative button
                // does nothing beyond closing the dialog.
                AlertDialog alert = new AlertDialog.Builder(getContext(), R.style.CustomAlertDialogTheme)
                        .setTitle(R.string.midi_dump)
                        .setMessage(R.string.midi_dump_message)
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        })
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                XAIRController.getInstance().sendMidiDumpCommand();
                            }
                        }).create();

                alert.show();
            }
        });

        mixerAppLinkRadioGroup.setOnCheckedChangeListener(mixerAppLinkChanged);
        footSwitchRadioGroup.setOnCheckedChangeListener(footSwitchChanged);

        // Reacts to mixer traffic from XAIRController; the update methods it calls post their work
        // through runOnUiThread, so they do not depend on the thread that delivers the callback.
        eventListener = new XAIRController.EventListener()
        {
            @Override
            public void commandReceived(XAIRCommand command)
            {
                // Any setting command refreshes both the foot switch and the mixer link groups
                // from XAIRClient, whichever setting it carried.
                if (command.getCommandType() == XAIRClient.CommandTypeSetting())
                {
                    updateFootSwitch();
                    updateMixerAppLinkSwitch();
                }
                else if (command.getCommandType() == XAIRClient.CommandTypeChannelDelay())
                {
                    // Any channel delay command refreshes the text, which always shows the LR bus
                    // delay no matter which channel the command was for.
                    updateMainOutDelayTextView();
                }
            }

            @Override
            public void onConnected()
            {
                // On a new connection the same three settings that onResume requests are asked for
                // again, so the replies can bring the widgets up to date.
                XAIRController.getInstance().sendGetSettingCommand(XAIRClient.SettingFootSwitchMode());
                XAIRController.getInstance().sendGetSettingCommand(XAIRClient.SettingPhonesOnly());
                XAIRController.getInstance().sendGetSettingCommand(XAIRClient.SettingClientLinkedWithMixerSetting());
            }
        };

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The listener is added before the requests go out, so replies reach it. The update calls
        // that follow then show whatever XAIRClient already holds while those replies are pending.
        XAIRController.getInstance().addListener(eventListener);
        XAIRController.getInstance().sendGetSettingCommand(XAIRClient.SettingFootSwitchMode());
        XAIRController.getInstance().sendGetSettingCommand(XAIRClient.SettingPhonesOnly());
        XAIRController.getInstance().sendGetSettingCommand(XAIRClient.SettingClientLinkedWithMixerSetting());
        updateFootSwitch();
        updateMixerAppLinkSwitch();
        updateOutputPad();
        updateMainOutDelayTextView();
        // The page on screen hands over its icon and button now that its view exists.
        if (getUserVisibleHint())
        {
            onVisibleToUser();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Removing the listener stops commandReceived from touching the views after the fragment
        // leaves the foreground.
        XAIRController.getInstance().removeListener(eventListener);
    }

    public void setDelegate(SettingsFragmentDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Implemented by the owner to handle the start page button; set through setDelegate.
     */
    public interface SettingsFragmentDelegate
    {
        void startPageButtonPressed();
    }

    /**
     * The host activity must be a BluetoothBaseActivity, or the cast throws. When the fragment has
     * no activity, nothing is handed over.
     */
    public void onVisibleToUser() {
        BluetoothBaseActivity bluetoothBaseActivity = ((BluetoothBaseActivity)getActivity());
        if (bluetoothBaseActivity != null) {
            bluetoothBaseActivity.setBluetoothStatusImageView(bluetoothStatusImageView);
            bluetoothBaseActivity.setBluetoothConnectButton(bluetoothConnectButton);
        }
    }

    /**
     * Maps the checked button to the link setting byte: independent sends 0, layers-follow sends
     * 1, and any other id also sends 0.
     */
    private RadioGroup.OnCheckedChangeListener mixerAppLinkChanged = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
            View radioButton = group.findViewById(checkedId);

            // Only user-initiated changes are sent to the mixer
            if (radioButton != null && radioButton.isPressed())
            {
                byte setting;

                if (checkedId == R.id.independentButton)
                {
                    setting = 0;
                }
                else if (checkedId == R.id.layersFollowButton)
                {
                    setting = 1;
                }
                else
                {
                    setting = 0;
                }

                XAIRController.getInstance().sendSettingCommand(XAIRClient.SettingClientLinkedWithMixerSetting(), setting);
            }
        }
    };

    /**
     * Selects the FX button unless XAIRClient reports foot switch mode true, in which case it
     * selects Snapshot. For example, if the mode is true while FX is shown, the listener is
     * removed, Snapshot is checked and the listener is restored, so no command is sent back. When
     * the group already matches, nothing changes.
     */
    private void updateFootSwitch()
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    int targetRadio = R.id.footSwitchFxButton;

                    if (XAIRClient.getInstance().getFootSwitchMode())
                    {
                        targetRadio = R.id.footSwitchSnapshotButton;
                    }

                    // The listener is detached as well as checked by isPressed, so a refresh from
                    // mixer state never becomes a setting command.
                    if (footSwitchRadioGroup.getCheckedRadioButtonId() != targetRadio)
                    {
                        footSwitchRadioGroup.setOnCheckedChangeListener(null);
                        footSwitchRadioGroup.check(targetRadio);
                        footSwitchRadioGroup.setOnCheckedChangeListener(footSwitchChanged);
                    }
                }
            });
        }
    }

    /**
     * Works like updateFootSwitch: independent is the default target, and layers-follow is chosen
     * when XAIRClient reports the client linked to the mixer's selected output channel.
     */
    private void updateMixerAppLinkSwitch()
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    int targetRadio = R.id.independentButton;

                    if (XAIRClient.getInstance().isClientLinkedWithMixerSelectedOutputChannelId())
                    {
                        targetRadio = R.id.layersFollowButton;
                    }

                    if (mixerAppLinkRadioGroup.getCheckedRadioButtonId() != targetRadio)
                    {
                        mixerAppLinkRadioGroup.setOnCheckedChangeListener(null);
                        mixerAppLinkRadioGroup.check(targetRadio);

                        mixerAppLinkRadioGroup.setOnCheckedChangeListener(mixerAppLinkChanged);
                    }
                }
            });
        }
    }

    /**
     * Sends the foot switch mode byte for user presses only: FX sends 0, Snapshot sends 1, and any
     * other id sends 0.
     */
    private RadioGroup.OnCheckedChangeListener footSwitchChanged = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
            View radioButton = group.findViewById(checkedId);

            if (radioButton != null && radioButton.isPressed())
            {
                byte setting;

                if (checkedId == R.id.footSwitchFxButton)
                {
                    setting = 0;
                }
                else if (checkedId == R.id.footSwitchSnapshotButton)
                {
                    setting = 1;
                }
                else
                {
                    setting = 0;
                }

                XAIRController.getInstance().sendSettingCommand(XAIRClient.SettingFootSwitchMode(), setting);
            }
        }
    };

    /**
     * Updates isCircular only for the circular or diagonal button and then saves it; any other id
     * leaves the previous value and saves that.
     */
    private RadioGroup.OnCheckedChangeListener rotarySwitchChanged = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            View radioButton = group.findViewById(checkedId);

            if (radioButton != null && radioButton.isPressed()) {
                if (checkedId == R.id.circularButton)
                {
                    isCircular = true;
                } else if (checkedId == R.id.diagonalButton)
                {
                    isCircular = false;
                }
                saveRotaryPreferences();
            }
        }
    };

    /**
     * Starts false and is not loaded from the stored preference, so it reflects only the last
     * button the user pressed since the fragment was created.
     */
    private boolean isCircular = false;

    /**
     * Forwards every change of the main pad checkbox straight to the controller, with no isPressed
     * check.
     */
    private final CompoundButton.OnCheckedChangeListener mainOutputPadChanged = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            XAIRController.getInstance().updateMain10dBVPad(isChecked);
        }
    };

    private final CompoundButton.OnCheckedChangeListener monOutputPadChanged = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            XAIRController.getInstance().updateMon10dBVPad(isChecked);
        }
    };

    /**
     * Copies both pad states from XAIRClient into the checkboxes with their listeners removed, so
     * updateMain10dBVPad and updateMon10dBVPad are not called for values that came from the mixer.
     */
    private void updateOutputPad()
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    outputPadMainCheckbox.setOnCheckedChangeListener(null);
                    outputPadMonCheckbox.setOnCheckedChangeListener(null);
                    outputPadMainCheckbox.setChecked(XAIRClient.getInstance().isMain10DBvPad());
                    outputPadMonCheckbox.setChecked(XAIRClient.getInstance().isMon10DBvPad());
                    outputPadMainCheckbox.setOnCheckedChangeListener(mainOutputPadChanged);
                    outputPadMonCheckbox.setOnCheckedChangeListener(monOutputPadChanged);
                }
            });
        }
    }

    /**
     * Formats the LR bus channel delay from XAIRClient into the main_out_delay string resource on
     * the UI thread, and only while an activity is attached.
     */
    private void updateMainOutDelayTextView() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainOutDelayTextView.setText(getString(R.string.main_out_delay,
                            XAIRClient.getInstance().getChannelDelay(XAIRClient.LRBusChannelId())));
                }
            });
        }
    }

    /**
     * Shared by the decibel, finer sliders and full parametric checkboxes; any of them rewrites
     * all four general preferences.
     */
    private final CompoundButton.OnCheckedChangeListener savePreferencesOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            savePreferences();
        }
    };

    private final CompoundButton.OnCheckedChangeListener saveMuteOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            saveMutePreferences();
        }
    };

    /**
     * Writes all four checkbox states in one editor. apply() updates the in-memory preferences at
     * once and writes them to disk in the background.
     */
    private void savePreferences() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        edit.putBoolean("DISPLAY_DECIBEL", displayDecibelCheckbox.isChecked());
        edit.putBoolean("FINER_SLIDER", finerSlidersCheckbox.isChecked());
        edit.putBoolean("ALWAYS_ON", appStateCheckbox.isChecked());
        edit.putBoolean("EQ_FULL_PARAMETRIC", fullParametricCheckbox.isChecked());
        edit.apply();
    }

    /**
     * The mute option is stored separately, so toggling it does not rewrite the other preferences.
     */
    private void saveMutePreferences() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        edit.putBoolean("MUTE_ON", showMuteCheckbox.isChecked());
        edit.apply();
    }

    /**
     * Stores isCircular as it stands when called; only rotarySwitchChanged calls this, after a
     * user press.
     */
    private void saveRotaryPreferences() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        edit.putBoolean("ROTARY_CIRCULAR", isCircular);
        edit.apply();
    }

}
