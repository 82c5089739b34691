package com.valtanix.xairbt.Fragments.Settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtanix.xairbt.Activities.BluetoothBaseActivity;
import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.NativeModels.XAIRCommand;
import com.valtanix.xairbt.R;

/**
 * Info tab: shows the mixer's name and its firmware and protocol versions, with the start page
 * button and the Bluetooth status icon and connect button of the Settings and Routing tabs.
 */
public class InfoFragment extends Fragment {

    private SettingsFragment.SettingsFragmentDelegate delegate;
    private ImageView bluetoothStatusImageView;
    private Button bluetoothConnectButton;
    private TextView deviceNameTextView;
    private TextView firmwareVersionTextView;
    private TextView protocolVersionTextView;

    private XAIRController.EventListener eventListener;

    /**
     * The arguments are an empty Bundle, as for the other tabs.
     */
    public static InfoFragment newInstance() {
        InfoFragment fragment = new InfoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public InfoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_info, container, false);

        bluetoothStatusImageView = rootView.findViewById(R.id.bluetoothStatusImageView);
        bluetoothConnectButton = rootView.findViewById(R.id.bluetoothConnectButton);
        deviceNameTextView = rootView.findViewById(R.id.deviceNameTextView);
        firmwareVersionTextView = rootView.findViewById(R.id.firmwareVersionTextView);
        protocolVersionTextView = rootView.findViewById(R.id.protocolVersionTextView);

        rootView.findViewById(R.id.startPageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (delegate != null) {
                    delegate.startPageButtonPressed();
                }
            }
        });

        // The versions arrive with the handshake and the name with the settings, so the texts are
        // read again on every connect and setting.
        eventListener = new XAIRController.EventListener() {
            @Override
            public void onConnected() {
                updateInfo();
            }

            @Override
            public void commandReceived(XAIRCommand command) {
                if (command.getCommandType() == XAIRClient.CommandTypeSetting()) {
                    updateInfo();
                }
            }
        };

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        XAIRController.getInstance().addListener(eventListener);
        updateInfo();
        // The page on screen hands over its icon and button now that its view exists.
        if (getUserVisibleHint()) {
            onVisibleToUser();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        XAIRController.getInstance().removeListener(eventListener);
    }

    public void setDelegate(SettingsFragment.SettingsFragmentDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Hands this page's status icon and connect button to the activity, as the Settings and
     * Routing tabs do.
     */
    public void onVisibleToUser() {
        BluetoothBaseActivity activity = (BluetoothBaseActivity) getActivity();
        if (activity != null) {
            activity.setBluetoothStatusImageView(bluetoothStatusImageView);
            activity.setBluetoothConnectButton(bluetoothConnectButton);
        }
    }

    /**
     * Controller events may arrive off the UI thread, so the texts are set there.
     */
    private void updateInfo() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    XAIRClient client = XAIRClient.getInstance();
                    deviceNameTextView.setText(getString(R.string.settings_info_device_name, client.getDeviceName()));
                    firmwareVersionTextView.setText(getString(R.string.settings_info_firmware, client.getFirmwareVersion()));
                    protocolVersionTextView.setText(getString(R.string.settings_info_protocol, client.getProtocolVersion()));
                }
            });
        }
    }
}
