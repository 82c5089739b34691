/*
 * Fragment page that shows the mixer's routing and monitoring settings and sends the user's
 * changes back through the XAIRController singleton. Input goes from radio groups, checkboxes and
 * the recording/streaming buttons through listeners. Each listener acts only when its view is
 * pressed and then calls a controller update or setting command. Values flow back from the
 * XAIRClient singleton's cached state into the widgets through updateSettings, whose steps each
 * post a runnable to the UI thread. onCreateView must have run before onResume, which registers
 * the controller listener, requests two settings and repaints; onPause unregisters the listener,
 * so controller events refresh the page only while it is resumed.
 */
package com.valtanix.xairbt.Fragments.Settings;

import android.content.DialogInterface;
import android.os.Bundle;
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
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.NativeModels.XAIRCommand;
import com.valtanix.xairbt.R;

/**
 * Widget fields are found once in onCreateView, and every listener and update method dereferences
 * them, so none of them may run before the view exists.
 */
public class RoutingFragment extends Fragment {
    private static final String TAG = "RoutingFragment";

    /**
     * Set by the parent through setDelegate and may stay null, in which case the start page button
     * does nothing.
     */
    private SettingsFragment.SettingsFragmentDelegate delegate;
    private RelativeLayout rootView;
    private ImageView bluetoothStatusImageView;
    private Button bluetoothConnectButton;
    private View startPageButton;
    private ImageView infoButton;
    private Button switchRecordingButton;
    private Button switchStreamingButton;

    private RadioGroup phonesSourceRadioGroup;
    private RadioGroup phonesSplitRadioGroup;
    private RadioGroup btUsbRadioGroup;
    private RadioGroup monitorSourceRadioGroup;
    private CheckBox stereoLinkCheckBox;

    private CheckBox fx1ToMainCheckbox;
    private CheckBox fx2ToMainCheckbox;
    private CheckBox fx1ToMon1Checkbox;
    private CheckBox fx2ToMon1Checkbox;
    private CheckBox fx1ToMon2Checkbox;
    private CheckBox fx2ToMon2Checkbox;

    private CheckBox usb12ToChannelCheckBox;
    private CheckBox usb34ToChannelCheckBox;
    /**
     * These two are CheckBoxes that act as an exclusive pair, since usbToMonRoutingChanged drives
     * both from the single MON 1/2 routing value.
     */
    private CheckBox usb12ToMonRadioButton;
    private CheckBox usb34ToMonRadioButton;

    private TextView stereoPostFaderTextView;

    /**
     * Built in onCreateView, added to the controller in onResume and removed in onPause.
     */
    private XAIRController.EventListener eventListener;

    /**
     * Shared by both mode buttons, which it tells apart only by id: any view other than the
     * recording button counts as a request for streaming mode.
     */
    private final View.OnClickListener stateClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.switchRecordingButton) {
                // switch to recording mode
                XAIRController.getInstance().updateUSBStreamingMode(false);
            } else {
                // switch to streaming mode
                XAIRController.getInstance().updateUSBStreamingMode(true);
            }

            // Repaints the two-button toggle from the client's streaming flag, not from which
            // button was clicked.
            updateState();
        }
    };

    private final RadioGroup.OnCheckedChangeListener phonesSourceChanged = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // A cleared RadioGroup reports id -1, for which findViewById returns null. isPressed
            // is true only during a touch, so check calls made by updatePhonesSource are not sent
            // back to the mixer.
            View rb = group.findViewById(checkedId);
            if (null != rb && rb.isPressed()) {
                // The Mon button means headphones follow the monitor bus; any other checked id in
                // the group counts as main.
                boolean hpUseMon = checkedId == R.id.phonesSourceMonRadioButton;
                XAIRController.getInstance().updateHPUseMon(hpUseMon);
            }
        }
    };
    private final RadioGroup.OnCheckedChangeListener phonesSplitChanged = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            View rb = group.findViewById(checkedId);
            if (null != rb && rb.isPressed()) {
                // The Post button sends true; any other checked id in the group counts as pre and
                // sends false.
                boolean hpUsePost = checkedId == R.id.phonesSplitPostRadioButton;
                XAIRController.getInstance().updateHPUsePost(hpUsePost);
            }
        }
    };
    private final RadioGroup.OnCheckedChangeListener btUsbChanged = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            View rb = group.findViewById(checkedId);
            if (null != rb && rb.isPressed()) {
                // Phones-only sends 1, and the to-main-mix button or any other id sends 0; the
                // value goes out as a single byte after the cast.
                int state = checkedId == R.id.phonesOnlyButton ? 0x1 : 0x0;
                XAIRController.getInstance().sendSettingCommand(XAIRClient.SettingPhonesOnly(), (byte) state);
            }
        }
    };

    private final RadioGroup.OnCheckedChangeListener monitorChanged = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            View rb = group.findViewById(checkedId);
            if (null != rb && rb.isPressed()) {
                // Post maps to 1, while pre or any unexpected id falls through to 0. For example,
                // tapping the Pre button sends MonitorSetting with byte 0.
                int monSwitchMode = 0x0;
                switch (checkedId) {
                    case R.id.monitorSourcePostRadioButton:
                        monSwitchMode = 0x1;
                        break;
                    case R.id.monitorSourcePreRadioButton:
                    default:
                        monSwitchMode = 0x0;
                }

                XAIRController.getInstance().sendSettingCommand(XAIRClient.MonitorSetting(), (byte) monSwitchMode);
            }
        }
    };

    private final CompoundButton.OnCheckedChangeListener fxRoutingChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Each tap resends the whole row for one FX bus, built from the three boxes' current
            // states rather than only the tapped one. For example, ticking fx2ToMon2 while
            // fx2ToMain is on and fx2ToMon1 is off sends bus 2 with true, false, true.
            if (compoundButton.isPressed()) {
                switch (compoundButton.getId()) {
                    case R.id.fx1ToMainCheckbox:
                    case R.id.fx1ToMon1Checkbox:
                    case R.id.fx1ToMon2Checkbox:
                        XAIRController.getInstance().updateFXOutputRouting(XAIRClient.FXBusChannel1Id(), fx1ToMainCheckbox.isChecked(), fx1ToMon1Checkbox.isChecked(), fx1ToMon2Checkbox.isChecked());
                        break;
                    case R.id.fx2ToMainCheckbox:
                    case R.id.fx2ToMon1Checkbox:
                    case R.id.fx2ToMon2Checkbox:
                        XAIRController.getInstance().updateFXOutputRouting(XAIRClient.FXBusChannel2Id(), fx2ToMainCheckbox.isChecked(), fx2ToMon1Checkbox.isChecked(), fx2ToMon2Checkbox.isChecked());
                        break;
                }
            }
        }
    };

    private final CompoundButton.OnCheckedChangeListener usbToChannelRoutingChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (compoundButton.isPressed()) {
                // Each box sends its own new checked state to its own controller update; the two
                // USB pairs are independent of each other.
                switch (compoundButton.getId()) {
                    case R.id.usb12ToChannelCheckBox:
                        XAIRController.getInstance().updateChannel56USB12(compoundButton.isChecked());
                        break;
                    case R.id.usb34ToChannelCheckBox:
                        XAIRController.getInstance().updateChannel78USB34(compoundButton.isChecked());
                        break;
                }
            }
        }
    };

    private final CompoundButton.OnCheckedChangeListener usbToMonRoutingChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (compoundButton.isPressed()) {
                switch (compoundButton.getId()) {
                    case R.id.usb12ToMonRadioButton:

                        // Decides from the client's current MON 1/2 routing, not from the box's
                        // new checked state. Tapping the box whose route is active sets
                        // Mon12RouteMon12; otherwise routing switches to this box's route, which
                        // replaces the other USB route because routing holds one value.
                        if (XAIRClient.getInstance().getMon12Routing() == XAIRClient.Mon12RouteUSB12()) {
                            // USB 1/2 to MON 1/2 was turned off
                            XAIRController.getInstance().updateMon12Routing(XAIRClient.Mon12RouteMon12());
                        } else {
                            // USB 1/2 to MON 1/2 was turned on disabling USB 3/4 to MON 1/2
                            XAIRController.getInstance().updateMon12Routing(XAIRClient.Mon12RouteUSB12());
                        }
                        break;
                    case R.id.usb34ToMonRadioButton:

                        // Same rule for USB 3/4. For example, if routing is currently USB 1/2,
                        // this tap sets Mon12RouteUSB34. The boxes themselves are redrawn only
                        // when updateUsbToMonRouting runs.
                        if (XAIRClient.getInstance().getMon12Routing() == XAIRClient.Mon12RouteUSB34()) {
                            // USB 3/4 to MON 1/2 was turned off
                            XAIRController.getInstance().updateMon12Routing(XAIRClient.Mon12RouteMon12());
                        } else {
                            // USB 3/4 to MON 1/2 was turned on disabling USB 1/2 to MON 1/2
                            XAIRController.getInstance().updateMon12Routing(XAIRClient.Mon12RouteUSB34());
                        }
                        break;
                }
            }
        }
    };

    /**
     * Sends the tapped box's own new state, unlike the FX listener, which reads its sibling boxes.
     */
    private final CompoundButton.OnCheckedChangeListener stereoLinkChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Only user taps are sent. isChecked is the box's new state.
            if (compoundButton.isPressed()) {
                // send new setting for stereo link on the mon on/off
                XAIRController.getInstance().updateMonStereoLink(isChecked);
            }
        }
    };

    /**
     * Attaches an empty argument Bundle. The fragment reads no arguments, so all displayed state
     * comes from the controller and client singletons.
     */
    public static RoutingFragment newInstance() {
        RoutingFragment fragment = new RoutingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public RoutingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The layout root must be a RelativeLayout, or the cast throws ClassCastException.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_routing, container, false);

        bluetoothStatusImageView = rootView.findViewById(R.id.bluetoothStatusImageView);
        bluetoothConnectButton = rootView.findViewById(R.id.bluetoothConnectButton);
        startPageButton = rootView.findViewById(R.id.startPageButton);

        switchRecordingButton = rootView.findViewById(R.id.switchRecordingButton);
        switchStreamingButton = rootView.findViewById(R.id.switchStreamingButton);

        infoButton = rootView.findViewById(R.id.infoButton);

        phonesSourceRadioGroup = rootView.findViewById(R.id.phonesSourceRadioGroup);
        phonesSplitRadioGroup = rootView.findViewById(R.id.phonesSplitRadioGroup);
        monitorSourceRadioGroup = rootView.findViewById(R.id.monitorSourceRadioGroup);
        btUsbRadioGroup = rootView.findViewById(R.id.btUsbRadioGroup);
        stereoLinkCheckBox = rootView.findViewById(R.id.stereoLinkCheckBox);

        fx1ToMainCheckbox = rootView.findViewById(R.id.fx1ToMainCheckbox);
        fx2ToMainCheckbox = rootView.findViewById(R.id.fx2ToMainCheckbox);
        fx1ToMon1Checkbox = rootView.findViewById(R.id.fx1ToMon1Checkbox);
        fx2ToMon1Checkbox = rootView.findViewById(R.id.fx2ToMon1Checkbox);
        fx1ToMon2Checkbox = rootView.findViewById(R.id.fx1ToMon2Checkbox);
        fx2ToMon2Checkbox = rootView.findViewById(R.id.fx2ToMon2Checkbox);

        usb12ToChannelCheckBox = rootView.findViewById(R.id.usb12ToChannelCheckBox);
        usb34ToChannelCheckBox = rootView.findViewById(R.id.usb34ToChannelCheckBox);
        usb12ToMonRadioButton = rootView.findViewById(R.id.usb12ToMonRadioButton);
        usb34ToMonRadioButton = rootView.findViewById(R.id.usb34ToMonRadioButton);

        stereoPostFaderTextView = rootView.findViewById(R.id.stereoPostFaderTextView);

        phonesSourceRadioGroup.setOnCheckedChangeListener(phonesSourceChanged);
        phonesSplitRadioGroup.setOnCheckedChangeListener(phonesSplitChanged);
        btUsbRadioGroup = rootView.findViewById(R.id.btUsbRadioGroup);
        stereoLinkCheckBox = rootView.findViewById(R.id.stereoLinkCheckBox);


        // Both mode buttons share stateClicked, which branches on the clicked view's id.
        switchRecordingButton.setOnClickListener(stateClicked);
        switchStreamingButton.setOnClickListener(stateClicked);

        phonesSourceRadioGroup.setOnCheckedChangeListener(phonesSourceChanged);
        phonesSplitRadioGroup.setOnCheckedChangeListener(phonesSplitChanged);
        btUsbRadioGroup.setOnCheckedChangeListener(btUsbChanged);
        monitorSourceRadioGroup.setOnCheckedChangeListener(monitorChanged);

        stereoLinkCheckBox.setOnCheckedChangeListener(stereoLinkChanged);

        fx1ToMainCheckbox.setOnCheckedChangeListener(fxRoutingChanged);
        fx2ToMainCheckbox.setOnCheckedChangeListener(fxRoutingChanged);
        fx1ToMon1Checkbox.setOnCheckedChangeListener(fxRoutingChanged);
        fx2ToMon1Checkbox.setOnCheckedChangeListener(fxRoutingChanged);
        fx1ToMon2Checkbox.setOnCheckedChangeListener(fxRoutingChanged);
        fx2ToMon2Checkbox.setOnCheckedChangeListener(fxRoutingChanged);

        usb12ToChannelCheckBox.setOnCheckedChangeListener(usbToChannelRoutingChanged);
        usb34ToChannelCheckBox.setOnCheckedChangeListener(usbToChannelRoutingChanged);
        usb12ToMonRadioButton.setOnCheckedChangeListener(usbToMonRoutingChanged);
        usb34ToMonRadioButton.setOnCheckedChangeListener(usbToMonRoutingChanged);

        // Opens a dialog that explains recording and streaming modes; nothing is sent to the
        // mixer.
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfoDialog();
            }
        });

        // Bridges controller events to this page; any method it calls must tolerate a detached
        // fragment, which the update methods handle by checking getActivity.
        eventListener = new XAIRController.EventListener() {
            @Override
            public void onConnected() {
                // Asks the mixer again for the two requested settings on every connection.
                requestSettings();
            }

            @Override
            public void commandReceived(XAIRCommand command) {
                // Only setting and mixer-state commands refresh the page, and updateSettings
                // repaints every widget, not just the one the command touched.
                if (command.getCommandType() == XAIRClient.CommandTypeSetting() || command.getCommandType() == XAIRClient.CommandTypeMixerState()) {
                    updateSettings();
                }
            }
        };

        startPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forwards the press to the parent only when a delegate was set; otherwise the
                // click is ignored.
                if (null != delegate) {
                    delegate.startPageButtonPressed();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering before requestSettings lets replies to that request reach commandReceived.
        XAIRController.getInstance().addListener(eventListener);

        // request all settings
        requestSettings();
        // The page on screen hands over its icon and button now that its view exists.
        if (getUserVisibleHint()) {
            // Gives this page's status views to the activity only if the page is the one the user
            // sees.
            onVisibleToUser();
        }
        // Repaints at once from whatever the client holds now, without waiting for replies.
        updateSettings();
    }

    @Override
    public void onPause() {
        super.onPause();
        // After this, controller events no longer reach this page until the next onResume.
        XAIRController.getInstance().removeListener(eventListener);
    }

    public void setDelegate(SettingsFragment.SettingsFragmentDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Hands this page's status icon and connect button to the host activity, which then drives
     * these views. The host must be a BluetoothBaseActivity or the cast throws ClassCastException;
     * while detached, the method does nothing.
     */
    public void onVisibleToUser() {

        BluetoothBaseActivity activity = (BluetoothBaseActivity) getActivity();
        if (activity != null) {
            activity.setBluetoothStatusImageView(bluetoothStatusImageView);
            activity.setBluetoothConnectButton(bluetoothConnectButton);
        }
    }

    /**
     * Only the phones-only and monitor settings are requested here; the other widgets show what
     * the client already holds.
     */
    private void requestSettings() {
        XAIRController.getInstance().sendGetSettingCommand(XAIRClient.SettingPhonesOnly());
        XAIRController.getInstance().sendGetSettingCommand(XAIRClient.MonitorSetting());
    }

    private void showInfoDialog() {
        // Uses the custom dialog theme with a single neutral close button.
        AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.CustomAlertDialogTheme)
                .setTitle(R.string.recording_streaming)
                .setMessage(R.string.recording_streaming_message)
                .setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                    // An empty body is enough, because AlertDialog dismisses itself after any
                    // button click.
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();

        dialog.show();
    }

    /**
     * Each step posts its own runnable, so the widgets change in this order on the UI thread.
     * Every step is a no-op while the fragment has no activity.
     */
    private void updateSettings() {
        updateState();
        updatePhonesSource();
        updatePhonesSplit();
        updateBTUSBSwitch();
        updateStereoLink();
        updateEffectsRouting();
        updateUsbToChannelRouting();
        updateUsbToMonRouting();
        updateStereoPostFaderTextView();
        updateMonSwitchMode();
    }

    private void updateState() {
        // runOnUiThread runs the block at once when called on the UI thread and posts it
        // otherwise, so controller callbacks can call this from any thread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // In streaming mode the streaming button gets the on background and the
                    // recording button its normal state drawable; in recording mode the two are
                    // swapped.
                    if (XAIRClient.getInstance().isUsbStreamingMode()) {
                        switchRecordingButton.setBackgroundResource(R.drawable.state_rounded_toggle_left);
                        switchStreamingButton.setBackgroundResource(R.drawable.background_rounded_toggle_right_on);
                    } else {
                        switchRecordingButton.setBackgroundResource(R.drawable.background_rounded_toggle_left_on);
                        switchStreamingButton.setBackgroundResource(R.drawable.state_rounded_toggle_right);
                    }
                }
            });

        }
    }

    private void updateStereoLink() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean linkOn = XAIRClient.getInstance().isMonStereoLink();
                    // The listener stays attached here; stereoLinkChanged ignores this call
                    // because the box is not pressed.
                    stereoLinkCheckBox.setChecked(linkOn);
                }
            });
        }
    }

    private void updatePhonesSource() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // For example, if the client reports headphones on the monitor while Main is
                    // checked, the ids differ, so the listener is detached, Mon is checked and the
                    // listener restored. If the ids already match, nothing is touched.
                    int checkId = XAIRClient.getInstance().isHpUseMon() ? R.id.phonesSourceMonRadioButton : R.id.phonesSourceMainRadioButton;
                    if (phonesSourceRadioGroup.getCheckedRadioButtonId() != checkId) {
                        phonesSourceRadioGroup.setOnCheckedChangeListener(null);
                        phonesSourceRadioGroup.check(checkId);
                        phonesSourceRadioGroup.setOnCheckedChangeListener(phonesSourceChanged);
                    }
                }
            });
        }
    }

    private void updatePhonesSplit() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Same pattern as updatePhonesSource: post when isHpUsePost is true, otherwise
                    // pre.
                    int checkId = XAIRClient.getInstance().isHpUsePost() ? R.id.phonesSplitPostRadioButton : R.id.phonesSplitPreRadioButton;
                    if (phonesSplitRadioGroup.getCheckedRadioButtonId() != checkId) {
                        phonesSplitRadioGroup.setOnCheckedChangeListener(null);
                        phonesSplitRadioGroup.check(checkId);
                        phonesSplitRadioGroup.setOnCheckedChangeListener(phonesSplitChanged);
                    }
                }
            });
        }
    }

    private void updateBTUSBSwitch() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // True selects phonesOnlyButton, matching the 1 that btUsbChanged sends for
                    // that button.
                    int checkId = XAIRClient.getInstance().getPhonesOnlySetting() ? R.id.phonesOnlyButton : R.id.toMainMixButton;
                    if (btUsbRadioGroup.getCheckedRadioButtonId() != checkId) {
                        btUsbRadioGroup.setOnCheckedChangeListener(null);
                        btUsbRadioGroup.check(checkId);
                        btUsbRadioGroup.setOnCheckedChangeListener(btUsbChanged);
                    }
                }
            });
        }
    }

    /**
     * Unlike the radio groups, these boxes are set without comparing first, so listeners on all
     * six are detached before any setChecked and restored only after all six are set.
     */
    private void updateEffectsRouting() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // remove listener
                    fx1ToMainCheckbox.setOnCheckedChangeListener(null);
                    fx2ToMainCheckbox.setOnCheckedChangeListener(null);
                    fx1ToMon1Checkbox.setOnCheckedChangeListener(null);
                    fx2ToMon1Checkbox.setOnCheckedChangeListener(null);
                    fx1ToMon2Checkbox.setOnCheckedChangeListener(null);
                    fx2ToMon2Checkbox.setOnCheckedChangeListener(null);

                    // update settings
                    fx1ToMainCheckbox.setChecked(XAIRClient.getInstance().getFXChannelEnableMain(XAIRClient.FXBusChannel1Id()));
                    // Each box reads one flag of one bus, using the same bus ids that
                    // fxRoutingChanged sends.
                    fx2ToMainCheckbox.setChecked(XAIRClient.getInstance().getFXChannelEnableMain(XAIRClient.FXBusChannel2Id()));
                    fx1ToMon1Checkbox.setChecked(XAIRClient.getInstance().getFXChannelEnableMon1(XAIRClient.FXBusChannel1Id()));
                    fx2ToMon1Checkbox.setChecked(XAIRClient.getInstance().getFXChannelEnableMon1(XAIRClient.FXBusChannel2Id()));
                    fx1ToMon2Checkbox.setChecked(XAIRClient.getInstance().getFXChannelEnableMon2(XAIRClient.FXBusChannel1Id()));
                    fx2ToMon2Checkbox.setChecked(XAIRClient.getInstance().getFXChannelEnableMon2(XAIRClient.FXBusChannel2Id()));

                    // reattach listener
                    fx1ToMainCheckbox.setOnCheckedChangeListener(fxRoutingChanged);
                    fx2ToMainCheckbox.setOnCheckedChangeListener(fxRoutingChanged);
                    fx1ToMon1Checkbox.setOnCheckedChangeListener(fxRoutingChanged);
                    fx2ToMon1Checkbox.setOnCheckedChangeListener(fxRoutingChanged);
                    fx1ToMon2Checkbox.setOnCheckedChangeListener(fxRoutingChanged);
                    fx2ToMon2Checkbox.setOnCheckedChangeListener(fxRoutingChanged);
                }
            });
        }
    }

    /**
     * Same detach, set, reattach pattern for the two USB-to-channel boxes.
     */
    private void updateUsbToChannelRouting() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    usb12ToChannelCheckBox.setOnCheckedChangeListener(null);
                    usb34ToChannelCheckBox.setOnCheckedChangeListener(null);

                    usb12ToChannelCheckBox.setChecked(XAIRClient.getInstance().isChannel56Usb12());
                    usb34ToChannelCheckBox.setChecked(XAIRClient.getInstance().isChannel78Usb34());

                    usb12ToChannelCheckBox.setOnCheckedChangeListener(usbToChannelRoutingChanged);
                    usb34ToChannelCheckBox.setOnCheckedChangeListener(usbToChannelRoutingChanged);
                }
            });
        }
    }

    private void updateUsbToMonRouting() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    usb12ToMonRadioButton.setOnCheckedChangeListener(null);
                    usb34ToMonRadioButton.setOnCheckedChangeListener(null);

                    // Three cases: the USB 1/2 route checks only the first box, the USB 3/4 route
                    // only the second, and any other value, such as Mon12RouteMon12, clears both.
                    if (XAIRClient.getInstance().getMon12Routing() == XAIRClient.Mon12RouteUSB12()) {
                        usb12ToMonRadioButton.setChecked(true);
                        usb34ToMonRadioButton.setChecked(false);
                    } else if (XAIRClient.getInstance().getMon12Routing() == XAIRClient.Mon12RouteUSB34()) {
                        usb12ToMonRadioButton.setChecked(false);
                        usb34ToMonRadioButton.setChecked(true);
                    } else {
                        usb12ToMonRadioButton.setChecked(false);
                        usb34ToMonRadioButton.setChecked(false);
                    }

                    usb12ToMonRadioButton.setOnCheckedChangeListener(usbToMonRoutingChanged);
                    usb34ToMonRadioButton.setOnCheckedChangeListener(usbToMonRoutingChanged);
                }
            });
        }
    }

    private void updateStereoPostFaderTextView() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // In streaming mode the label reads as the stereo post-fader source; otherwise
                    // it reads as the multichannel pre-fader source.
                    if (XAIRClient.getInstance().isUsbStreamingMode()) {
                        stereoPostFaderTextView.setText(R.string.stereo_post_fader);
                    } else {
                        stereoPostFaderTextView.setText(R.string.multichannel_pre_fader);
                    }
                }
            });
        }
    }

    private void updateMonSwitchMode() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // True selects the Post button, matching the 1 that monitorChanged sends for
                    // it; false selects Pre.
                    int checkedId = XAIRClient.getInstance().getMonSwitchMode() ? R.id.monitorSourcePostRadioButton : R.id.monitorSourcePreRadioButton;
                    if (monitorSourceRadioGroup.getCheckedRadioButtonId() != checkedId) {
                        monitorSourceRadioGroup.setOnCheckedChangeListener(null);
                        monitorSourceRadioGroup.check(checkedId);
                        monitorSourceRadioGroup.setOnCheckedChangeListener(monitorChanged);
                    }
                }
            });
        }
    }
}
