/*
 * Shows the mixer's output settings for the MAIN stereo bus and the MON1 and MON2 buses: a label,
 * an indicator image for each active side, and an on switch per bus. Tapping a label or an
 * indicator opens an OutputPopover anchored to the tapped view, with flags choosing which sides it
 * displays. Moving a switch sends updateIsOnState to the controller. The screen then changes when
 * the matching command comes back through the event listener. onResume registers the listener,
 * requests mixer state and repaints immediately from the client's cache; onPause unregisters it.
 */
package com.valtanix.xairbt.Fragments.Settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.CustomUI.InputOnSwitch;
import com.valtanix.xairbt.CustomUI.OutputPopover;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.NativeModels.XAIRCommand;
import com.valtanix.xairbt.R;

public class ConfigureOutputsFragment extends Fragment {
    private static final String TAG = "ConfigureOutputsFragment";

    private LinearLayout rootView;

    private OutputPopover outputPopover;

    private ImageView mainInputLeftImageView;
    private ImageView mainInputRightImageView;
    private ImageView aux1InputImageView;
    private ImageView aux2InputImageView;

    private TextView mainOutNameTextView;
    private TextView aux1OutNameTextView;
    private TextView aux2OutNameTextView;

    private InputOnSwitch mainOnSwitch;
    private InputOnSwitch aux1OnSwitch;
    private InputOnSwitch aux2OnSwitch;

    private XAIRController.EventListener eventListener;

    public static ConfigureOutputsFragment newInstance() {
        ConfigureOutputsFragment fragment = new ConfigureOutputsFragment();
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
        // throws ClassCastException.
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_configure_outputs, container, false);

        aux1OutNameTextView = rootView.findViewById(R.id.aux1OutNameTextView);
        aux2OutNameTextView = rootView.findViewById(R.id.aux2OutNameTextView);
        aux1InputImageView = rootView.findViewById(R.id.aux1InputImageView);
        aux2InputImageView = rootView.findViewById(R.id.aux2InputImageView);

        mainOutNameTextView = rootView.findViewById(R.id.mainOutNameTextView);
        aux1OutNameTextView = rootView.findViewById(R.id.aux1OutNameTextView);
        aux2OutNameTextView = rootView.findViewById(R.id.aux2OutNameTextView);

        mainInputLeftImageView = rootView.findViewById(R.id.mainInputLeftImageView);
        mainInputRightImageView = rootView.findViewById(R.id.mainInputRightImageView);

        mainOnSwitch = rootView.findViewById(R.id.mainOnSwitch);
        aux1OnSwitch = rootView.findViewById(R.id.aux1OnSwitch);
        aux2OnSwitch = rootView.findViewById(R.id.aux2OnSwitch);

        // The flags are (displayLeft, displayRight). The MAIN label opens both sides, and the MAIN
        // left and right images open only their own side. The MON1 and MON2 views always pass
        // (true, false), matching updateConnections, which reads only the left flag for those
        // buses.
        mainOutNameTextView.setOnClickListener(outputClickListener(XAIRClient.OutputBus.MAIN, true, true));
        mainInputLeftImageView.setOnClickListener(outputClickListener(XAIRClient.OutputBus.MAIN, true, false));
        mainInputRightImageView.setOnClickListener(outputClickListener(XAIRClient.OutputBus.MAIN, false, true));
        aux1OutNameTextView.setOnClickListener(outputClickListener(XAIRClient.OutputBus.MON1, true, false));
        aux1InputImageView.setOnClickListener(outputClickListener(XAIRClient.OutputBus.MON1, true, false));
        aux2OutNameTextView.setOnClickListener(outputClickListener(XAIRClient.OutputBus.MON2, true, false));
        aux2InputImageView.setOnClickListener(outputClickListener(XAIRClient.OutputBus.MON2, true, false));

        // The switch sends a request and nothing else. Its state on screen is repainted only from
        // client data, when a CommandTypeOutputChannelState or CommandTypeChannelMute command
        // arrives.
        mainOnSwitch.setListener(new InputOnSwitch.InputOnSwitchListener() {
            @Override
            public void onSwitchSetIsOn(boolean isOn) {
                XAIRController.getInstance().updateIsOnState(XAIRClient.OutputBus.MAIN.getChannelId(), isOn);
            }
        });
        aux1OnSwitch.setListener(new InputOnSwitch.InputOnSwitchListener() {
            @Override
            public void onSwitchSetIsOn(boolean isOn) {
                XAIRController.getInstance().updateIsOnState(XAIRClient.OutputBus.MON1.getChannelId(), isOn);
            }
        });
        aux2OnSwitch.setListener(new InputOnSwitch.InputOnSwitchListener() {
            @Override
            public void onSwitchSetIsOn(boolean isOn) {
                XAIRController.getInstance().updateIsOnState(XAIRClient.OutputBus.MON2.getChannelId(), isOn);
            }
        });

        outputPopover = new OutputPopover(getContext());

        // Routes each command type to the smallest refresh it affects. Labels come from label
        // commands, indicators from setting commands, switches from mute commands, and output
        // channel state refreshes both indicators and switches. Other command types are ignored.
        eventListener = new XAIRController.EventListener() {
            @Override
            public void commandReceived(XAIRCommand command) {
                // Both indicators and switches read the same left and right on flags, so both must
                // be redrawn.
                if (command.getCommandType() == XAIRClient.CommandTypeOutputChannelState()) {
                    updateConnections();
                    updateOnStates();
                } else if (command.getCommandType() == XAIRClient.CommandTypeChannelLabels()) {
                    updateLabels();
                } else if (command.getCommandType() == XAIRClient.CommandTypeChannelLabel()) {
                    updateLabels();
                } else if (command.getCommandType() == XAIRClient.CommandTypeChannelMute()) {
                    updateOnStates();
                } else if (command.getCommandType() == XAIRClient.CommandTypeSetting()) {
                    updateConnections();
                }
            }
        };

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is added before the state request, so the mixer's reply cannot arrive
        // before anyone is listening for it.
        XAIRController.getInstance().addListener(eventListener);
        // ask for state because we need these fresh
        XAIRController.getInstance().updateMixerState();
        // Repaints from the client's cached values straight away. Labels and states are shown
        // before the reply to updateMixerState arrives, and that reply triggers the listener
        // again.
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        XAIRController.getInstance().removeListener(eventListener);
    }

    /**
     * Each step posts its own UI-thread runnable, so the three run independently and in this
     * order.
     */
    private void update() {
        updateLabels();
        updateConnections();
        updateOnStates();
    }

    /**
     * Does nothing when the fragment has no activity. Otherwise it posts to the UI thread and
     * copies the client's label for each output bus's channel id.
     */
    private void updateLabels() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    XAIRClient client = XAIRClient.getInstance();
                    mainOutNameTextView.setText(client.getChannelLabel(XAIRClient.OutputBus.MAIN.getChannelId()));
                    aux1OutNameTextView.setText(client.getChannelLabel(XAIRClient.OutputBus.MON1.getChannelId()));
                    aux2OutNameTextView.setText(client.getChannelLabel(XAIRClient.OutputBus.MON2.getChannelId()));
                }
            });
        }
    }

    /**
     * GONE removes an indicator from the layout, rather than only hiding it. MAIN checks left and
     * right separately; MON1 and MON2 check only left.
     */
    private void updateConnections() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    XAIRClient client = XAIRClient.getInstance();
                    if (client.getChannelIsLeftOn(XAIRClient.OutputBus.MAIN.getChannelId())) {
                        mainInputLeftImageView.setVisibility(View.VISIBLE);
                    } else {
                        mainInputLeftImageView.setVisibility(View.GONE);
                    }
                    if (client.getChannelIsRightOn(XAIRClient.OutputBus.MAIN.getChannelId())) {
                        mainInputRightImageView.setVisibility(View.VISIBLE);
                    } else {
                        mainInputRightImageView.setVisibility(View.GONE);
                    }
                    if (client.getChannelIsLeftOn(XAIRClient.OutputBus.MON1.getChannelId())) {
                        aux1InputImageView.setVisibility(View.VISIBLE);
                    } else {
                        aux1InputImageView.setVisibility(View.GONE);
                    }
                    if (client.getChannelIsLeftOn(XAIRClient.OutputBus.MON2.getChannelId())) {
                        aux2InputImageView.setVisibility(View.VISIBLE);
                    } else {
                        aux2InputImageView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * MAIN shows as on if either side is on. For example, left on and right off gives true. MON1
     * and MON2 depend only on their left flag.
     */
    private void updateOnStates() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    XAIRClient client = XAIRClient.getInstance();
                    mainOnSwitch.setOn(client.getChannelIsLeftOn(XAIRClient.OutputBus.MAIN.getChannelId()) || client.getChannelIsRightOn(XAIRClient.OutputBus.MAIN.getChannelId()));
                    aux1OnSwitch.setOn(client.getChannelIsLeftOn(XAIRClient.OutputBus.MON1.getChannelId()));
                    aux2OnSwitch.setOn(client.getChannelIsLeftOn(XAIRClient.OutputBus.MON2.getChannelId()));
                }
            });
        }
    }

    /**
     * Returns a new listener that captures the bus and flags. The popover is configured and
     * anchored to the tapped view before show(). outputPopover is assigned in onCreateView before
     * any click can arrive.
     */
    private View.OnClickListener outputClickListener(final XAIRClient.OutputBus outputBus, final boolean displayLeft, final boolean displayRight) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                outputPopover.setOutputBus(outputBus, displayLeft, displayRight);
                outputPopover.setAnchorView(v);
                outputPopover.show();
            }
        };
    }
}
