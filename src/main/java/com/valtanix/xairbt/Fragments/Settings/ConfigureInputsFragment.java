/*
 * Shows the mixer's input settings: eight input groups, two phantom-power toggles, and stereo or
 * USB indicators for the channel 5 and channel 6 pairs. onCreateView wires every view and click
 * handler and builds an event listener. onResume registers that listener, asks the mixer for fresh
 * state, and 100 ms later enables or disables clicks based on the connection. Incoming commands
 * are routed to refresh methods, which post to the UI thread and read values from the XAIRClient
 * singleton. onPause unregisters the listener, so no refresh runs while the fragment is paused.
 */
package com.valtanix.xairbt.Fragments.Settings;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.CustomUI.InputPopover;
import com.valtanix.xairbt.CustomUI.SettingsInputGroup;
import com.valtanix.xairbt.Global.Helpers;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.NativeModels.XAIRCommand;
import com.valtanix.xairbt.R;

import java.util.ArrayList;

public class ConfigureInputsFragment extends Fragment {
    private static final String TAG = "ConfigureInputsFragment";

    private LinearLayout rootView;
    private InputPopover inputPopover;
    private ArrayList<SettingsInputGroup> settingsInputGroupArray;
    private boolean isPhantomPowerOn;
    /**
     * Channel that togglePhantomPower flips. It starts at BUS_5 and is not reassigned anywhere in
     * this class.
     */
    private XAIRClient.InputBus phantomPowerInputBus = XAIRClient.InputBus.BUS_5;
    private View phantomPower1Toggle;
    private View phantomPower2Toggle;
    private ImageView phantomPower1ImageView;
    private ImageView phantomPower2ImageView;
    private View channel5StereoView;
    private View channel5UsbStereoView;
    private View channel5IconView;
    private View channel6StereoView;
    private View channel6UsbStereoView;
    private View channel6IconView;

    private XAIRController.EventListener eventListener;

    /**
     * Attaches an empty argument bundle, so getArguments() in onCreate returns a bundle with no
     * keys rather than null.
     */
    public static ConfigureInputsFragment newInstance() {
        ConfigureInputsFragment fragment = new ConfigureInputsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the layout's root element to be a LinearLayout; any other root type
        // throws ClassCastException here.
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_configure_inputs, container, false);
        phantomPower1ImageView = rootView.findViewById(R.id.phantomPower1ImageView);
        phantomPower2ImageView = rootView.findViewById(R.id.phantomPower2ImageView);
        phantomPower1Toggle = rootView.findViewById(R.id.phantomPower1Toggle);
        phantomPower2Toggle = rootView.findViewById(R.id.phantomPower2Toggle);
        channel5StereoView = rootView.findViewById(R.id.channel5StereoView);
        channel5UsbStereoView = rootView.findViewById(R.id.channel5UsbStereoView);
        channel5IconView = rootView.findViewById(R.id.channel5IconView);
        channel6StereoView = rootView.findViewById(R.id.channel6StereoView);
        channel6UsbStereoView = rootView.findViewById(R.id.channel6UsbStereoView);
        channel6IconView = rootView.findViewById(R.id.channel6IconView);

        // List index i holds the group for input i + 1. The code below relies on that order: the
        // stereo logic uses indices 4 to 7, and the left/right choice uses indices 5 and 7.
        settingsInputGroupArray = new ArrayList<>(8);
        settingsInputGroupArray.add(0, rootView.findViewById(R.id.input1));
        settingsInputGroupArray.add(1, rootView.findViewById(R.id.input2));
        settingsInputGroupArray.add(2, rootView.findViewById(R.id.input3));
        settingsInputGroupArray.add(3, rootView.findViewById(R.id.input4));
        settingsInputGroupArray.add(4, rootView.findViewById(R.id.input5));
        settingsInputGroupArray.add(5, rootView.findViewById(R.id.input6));
        settingsInputGroupArray.add(6, rootView.findViewById(R.id.input7));
        settingsInputGroupArray.add(7, rootView.findViewById(R.id.input8));

        // Eight groups map onto six buses. Inputs 5 and 6 (indices 4, 5) share BUS_5, and inputs 7
        // and 8 (indices 6, 7) share BUS_6, so each pair is edited through one bus.
        settingsInputGroupArray.get(0).setInput(XAIRClient.InputBus.BUS_1);
        settingsInputGroupArray.get(1).setInput(XAIRClient.InputBus.BUS_2);
        settingsInputGroupArray.get(2).setInput(XAIRClient.InputBus.BUS_3);
        settingsInputGroupArray.get(3).setInput(XAIRClient.InputBus.BUS_4);
        settingsInputGroupArray.get(4).setInput(XAIRClient.InputBus.BUS_5);
        settingsInputGroupArray.get(5).setInput(XAIRClient.InputBus.BUS_5);
        settingsInputGroupArray.get(6).setInput(XAIRClient.InputBus.BUS_6);
        settingsInputGroupArray.get(7).setInput(XAIRClient.InputBus.BUS_6);

        // Each listener captures its own final isLeft. For i = 4 the popover opens with (BUS_5,
        // true, false), showing the left side. For i = 5 it opens with (BUS_5, false, true),
        // showing the right side. Single inputs such as i = 0 count as left.
        for (int i = 0; i < settingsInputGroupArray.size(); i++) {
            final boolean isLeft =
                    i != 5 // input 6 is right
                    && i != 7; // input 8 is right, all other are left
            settingsInputGroupArray.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cast is needed to reach getInputBus. inputPopover is assigned further
                    // down in onCreateView, but clicks only arrive after the method returns, so it
                    // is set by then.
                    if (view instanceof SettingsInputGroup) {
                        inputPopover.setAnchorView(view);
                        inputPopover.setInputBus(((SettingsInputGroup) view).getInputBus(), isLeft, !isLeft);
                        inputPopover.show(null);
                    }
                }
            });
        }

        // Sends the inverse of the cached phantom-power state for channel 1. The icon is not
        // changed here; it changes when a CommandTypeChannelPhantomPower command comes back and
        // updatePhantomPower runs.
        phantomPower1Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XAIRClient client = XAIRClient.getInstance();
                XAIRController controller = XAIRController.getInstance();
                int channelId = XAIRClient.InputBus.BUS_1.getChannelId();
                boolean isOn = client.getChannelIsPhantomPowerOn(channelId);
                controller.sendChannelPhantomPowerCommand(channelId, !isOn);
            }
        });
        // Same toggle as above, but for the BUS_2 channel.
        phantomPower2Toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XAIRClient client = XAIRClient.getInstance();
                XAIRController controller = XAIRController.getInstance();
                int channelId = XAIRClient.InputBus.BUS_2.getChannelId();
                boolean isOn = client.getChannelIsPhantomPowerOn(channelId);
                controller.sendChannelPhantomPowerCommand(channelId, !isOn);
            }
        });

        inputPopover = new InputPopover(getContext());

        // Built here but registered only in onResume and removed in onPause. While the fragment is
        // paused, commands do not reach it.
        eventListener = new XAIRController.EventListener() {
            @Override
            public void commandReceived(XAIRCommand command) {
                // This check is a separate if, outside the else-if chain below. A mixer-state
                // command therefore refreshes both the input groups and the phantom-power icons,
                // and is then also tested against the chain.
                if (command.getCommandType() == XAIRClient.CommandTypeMixerState()) {
                    updateInputGroup();
                    updatePhantomPower();
                }
                if (command.getCommandType() == XAIRClient.CommandTypeChannelLabels()) {
                    updateInputGroup();
                } else if (command.getCommandType() == XAIRClient.CommandTypeChannelLabel()) {
                    updateInputGroup();
                } else if (command.getCommandType() == XAIRClient.CommandTypeChannelMute()) {
                    updateInputGroup();
                } else if (command.getCommandType() == XAIRClient.CommandTypeSetting()) {
                    updateInputGroup();
                } else if (command.getCommandType() == XAIRClient.CommandTypeChannelConnectionState()) {
                    updateInputGroup();
                } else if (command.getCommandType() == XAIRClient.CommandTypeChannelPhantomPower()) {
                    updatePhantomPower();
                }

            }

            @Override
            public void onConnected() {
                super.onConnected();

                // The outer class name is required here. An unqualified onConnected() would
                // resolve to this listener's own method and call itself.
                ConfigureInputsFragment.this.onConnected();

                // refresh current mixer state, in order to get notified about label changes, etc
                XAIRController.getInstance().updateMixerState();

                // get settings yes, this makes no use out of the response value, but we will have our event
                XAIRController.getInstance().sendGetSettingCommand(XAIRClient.SettingChannelStates());
            }

            @Override
            public void onDisconnected() {
                super.onDisconnected();
                ConfigureInputsFragment.this.onDisconnected();
            }
        };

        // initializeStereoViews runs only here. The stereo or USB layout therefore reflects the
        // client's values at the moment the view is created. The command handlers refresh only the
        // groups and phantom icons.
        updateInputGroup();
        initializeStereoViews();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        XAIRController.getInstance().addListener(eventListener);
        // ask for state because we need these fresh
        XAIRController.getInstance().updateMixerState();
        // get settings yes, this makes no use out of the response value, but we will have our event
        XAIRController.getInstance().sendGetSettingCommand(XAIRClient.SettingChannelStates());
        // since this view might be long-lived, we must handle the state of this view based on xair states
        Handler handler = new Handler();
        // The Handler is created in onResume on the main thread, so the check runs there 100 ms
        // later. If canSendValues is false, the whole root view is made unclickable until
        // onConnected runs again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (XAIRController.getInstance().canSendValues()) {
                    onConnected();
                } else {
                    onDisconnected();
                }
            }
        }, 100);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches addListener in onResume. The same listener instance is removed, so updates stop
        // arriving while the fragment is paused.
        XAIRController.getInstance().removeListener(eventListener);
    }

    /**
     * Returns without doing anything when the fragment has no activity, for example after it is
     * detached. Otherwise it posts to the UI thread, so it can be called from whatever thread
     * delivers listener events. Each group refreshes itself through update().
     */
    private void updateInputGroup() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (SettingsInputGroup inputGroup : settingsInputGroupArray) {
                        inputGroup.update();
                    }
                }
            });
        }
    }

    /**
     * Sets each icon from the client's cached phantom-power flag for BUS_1 and BUS_2 respectively,
     * using the same attachment guard and UI-thread posting as updateInputGroup.
     */
    private void updatePhantomPower() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (XAIRClient.getInstance().getChannelIsPhantomPowerOn(XAIRClient.InputBus.BUS_1.getChannelId())) {
                        phantomPower1ImageView.setImageResource(R.drawable.icon_phantom_power_on);
                    } else {
                        phantomPower1ImageView.setImageResource(R.drawable.icon_phantom_power_off);
                    }
                    if (XAIRClient.getInstance().getChannelIsPhantomPowerOn(XAIRClient.InputBus.BUS_2.getChannelId())) {
                        phantomPower2ImageView.setImageResource(R.drawable.icon_phantom_power_on);
                    } else {
                        phantomPower2ImageView.setImageResource(R.drawable.icon_phantom_power_off);
                    }
                }
            });
        }
    }

    /**
     * Same read-then-invert pattern as the click handlers, applied to phantomPowerInputBus.
     */
    private void togglePhantomPower() {
        boolean isOn = XAIRClient.getInstance().getChannelIsPhantomPowerOn(phantomPowerInputBus.getChannelId());
        XAIRController.getInstance().sendChannelPhantomPowerCommand(phantomPowerInputBus.getChannelId(), !isOn);
    }

    /**
     * Passes the whole root view to Helpers.SetViewClickable, so a single call covers every
     * control on the screen.
     */
    private void onConnected() {
        Helpers.SetViewClickable(rootView, true);
    }

    private void onDisconnected() {
        Helpers.SetViewClickable(rootView, false);
    }

    /**
     * Channel 5 corresponds to inputs 5 and 6 (indices 4, 5), and channel 6 to inputs 7 and 8
     * (indices 6, 7). When a pair is routed from USB, its stereo view and icon are removed, its
     * USB view is shown, and both groups hide their input plug. The size checks prevent an
     * IndexOutOfBoundsException; after onCreateView the list holds 8 entries, so both branches
     * apply.
     */
    private void initializeStereoViews() {
        boolean isChannel5UsbStereo = XAIRClient.getInstance().isChannel56Usb12();
        if (isChannel5UsbStereo) {
            channel5StereoView.setVisibility(View.GONE);
            channel5IconView.setVisibility(View.GONE);
            channel5UsbStereoView.setVisibility(View.VISIBLE);
            if (settingsInputGroupArray.size() >= 6 ) {
                settingsInputGroupArray.get(4).setHideInputPlug(true);
                settingsInputGroupArray.get(5).setHideInputPlug(true);
            }
        } else {
            channel5StereoView.setVisibility(View.VISIBLE);
            channel5IconView.setVisibility(View.VISIBLE);
            channel5UsbStereoView.setVisibility(View.GONE);
            if (settingsInputGroupArray.size() >= 6 ) {
                settingsInputGroupArray.get(4).setHideInputPlug(false);
                settingsInputGroupArray.get(5).setHideInputPlug(false);
            }
        }

        boolean isChannel6UsbStereo = XAIRClient.getInstance().isChannel78Usb34();
        if (isChannel6UsbStereo) {
            channel6StereoView.setVisibility(View.GONE);
            channel6IconView.setVisibility(View.GONE);
            channel6UsbStereoView.setVisibility(View.VISIBLE);
            if (settingsInputGroupArray.size() >= 8 ) {
                settingsInputGroupArray.get(6).setHideInputPlug(true);
                settingsInputGroupArray.get(7).setHideInputPlug(true);
            }
        } else {
            channel6StereoView.setVisibility(View.VISIBLE);
            channel6IconView.setVisibility(View.VISIBLE);
            channel6UsbStereoView.setVisibility(View.GONE);
            if (settingsInputGroupArray.size() >= 8 ) {
                settingsInputGroupArray.get(6).setHideInputPlug(false);
                settingsInputGroupArray.get(7).setHideInputPlug(false);
            }
        }
    }
}
