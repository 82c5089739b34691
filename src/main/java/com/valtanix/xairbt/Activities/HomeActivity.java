/*
 * Start screen: from here the user opens setup, loads a snapshot from a popover, starts afresh or
 * continues to MainActivity. On resume it registers eventListener and asks the controller for
 * snapshot names, mixer state and two settings. eventListener refreshes the popover on
 * snapshot-name, save and delete commands and moves on to MainActivity once a snapshot load is
 * reported. The listener is removed in onPause, so replies are handled only while the screen is
 * resumed.
 */
package com.valtanix.xairbt.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.CustomUI.DeviceView;
import com.valtanix.xairbt.CustomUI.LoadSnapshotPopover;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.NativeModels.XAIRCommand;
import com.valtanix.xairbt.R;

public class HomeActivity extends BluetoothBaseActivity implements LoadSnapshotPopover.LoadSnapshotPopoverDelegate {
    private ImageView loadSnapshotButton;
    private DeviceView deviceView;
    private LoadSnapshotPopover loadSnapshotPopover;
    private TextView firmwareTextView;
    private XAIRController.EventListener eventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // bluetoothStatusImageView is an inherited field, set here from this layout.
        this.bluetoothStatusImageView = findViewById(R.id.bluetoothStatusImageView);
        this.loadSnapshotButton = findViewById(R.id.loadSnapshotButton);
        this.deviceView = findViewById(R.id.deviceView);
        this.firmwareTextView = findViewById(R.id.firmwareTextView);

        // The popover reports its closing back to this activity as its delegate.
        this.loadSnapshotPopover = new LoadSnapshotPopover(this, this);

        // The device view and firmware text start empty and hidden; nothing in this class changes
        // them later.
        this.deviceView.setEmptyMode();
        this.firmwareTextView.setVisibility(View.GONE);

        this.eventListener = new XAIRController.EventListener() {
            @Override
            public void commandReceived(final XAIRCommand command) {
                // Posted to the UI thread because commands may arrive on another thread, and both
                // the popover and starting an activity touch the UI.
                HomeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (command.getCommandType() == XAIRClient.CommandTypeSnapShotNames()) {
                            loadSnapshotPopover.update();
                        } else if (command.getCommandType() == XAIRClient.CommandTypeSnapshotSave()) {
                            loadSnapshotPopover.update();
                        } else if (command.getCommandType() == XAIRClient.CommandTypeSnapshotDelete()) {
                            loadSnapshotPopover.update();
                        } else if (command.getCommandType() == XAIRClient.CommandTypeSnapshotLoad()) {
                            // A loaded snapshot moves straight on to MainActivity; null is passed
                            // for the clicked view, which the method does not use.
                            continueButtonPressed(null);
                        }
                    }
                });
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        XAIRController.getInstance().addListener(this.eventListener);
        XAIRController.getInstance().updateSnapShotNames();
        XAIRController.getInstance().updateMixerState();
        // Two settings are requested by the ids the client returns; this listener handles no reply
        // to them.
        XAIRController.getInstance().sendGetSettingCommand(XAIRClient.getInstance().SettingClientLinkedWithMixerSetting());
        XAIRController.getInstance().sendGetSettingCommand(XAIRClient.getInstance().SettingChannelStates());
    }

    @Override
    protected void onPause() {
        super.onPause();

        XAIRController.getInstance().removeListener(this.eventListener);
    }

    // Actions

    public void setupButtonPressed(View view) {
        startActivity(new Intent(this, WizardActivity.class));
    }

    public void loadSnapshotButtonPressed(View view) {
        this.loadSnapshotPopover.setAnchorView(this.loadSnapshotButton);
        this.loadSnapshotPopover.show();
        // The button stays selected while the popover is open; loadSnapshotPopoverClosed clears
        // it.
        this.loadSnapshotButton.setSelected(true);
    }

    public void startNewButtonPressed(View view) {
        // In offline mode MainActivity opens directly; otherwise the user must first confirm the
        // reset.
        if (XAIRController.getInstance().isInOfflineMode()) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            this.showStartNewDialog();
        }
    }

    private void showStartNewDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme)
                .setTitle(R.string.start_new)
                .setMessage(R.string.reset_mixer_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The default-snapshot command is sent and MainActivity opens at once,
                        // without waiting for a reply.
                        XAIRController.getInstance().sendLoadDefaultSnapShotCommand();
                        startActivity(new Intent(HomeActivity.this, MainActivity.class));
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        // Button colours are set once the dialog shows, because its buttons are only available
        // after that.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.amber));
            }
        });

        alertDialog.show();
    }

    public void continueButtonPressed(View view) {
        startActivity(new Intent(this, MainActivity.class));
    }

    // Load Snapshot Delegate

    @Override
    public void loadSnapshotPopoverClosed() {
        this.loadSnapshotButton.setSelected(false);
    }
}
