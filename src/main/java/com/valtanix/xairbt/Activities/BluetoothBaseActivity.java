/*
 * Keeps each screen in step with the mixer controller's connection state. The listener is
 * registered in onResume and removed in onPause, so wasConnected holds the last state handed on,
 * and onResume compares it with canSendValues to catch up on a change missed while paused.
 * Subclasses pass in their status icon and connect button through the two setters. The connect
 * button and the dialog's reconnect button both go through reconnect, and updateBluetoothStatus
 * redraws from the controller's live state.
 */
package com.valtanix.xairbt.Activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.Global.Helpers;
import com.valtanix.xairbt.R;

/**
 * Base of every screen: shows the Bluetooth status, hands connection changes to the subclass on
 * the UI thread and, unless turned off, tells the user when the mixer connection drops.
 */
public class BluetoothBaseActivity extends AppCompatActivity {

    /**
     * Null until a subclass calls setBluetoothStatusImageView; every update skips it while null.
     */
    protected ImageView bluetoothStatusImageView;
    /**
     * Read on each disconnect, so a subclass can set it to false at any time to stop the dialog.
     */
    protected boolean shouldShowDisconnectDialog = true;
    /**
     * A slot for the subclasses' own dialogs. The disconnect dialog is kept apart from it.
     */
    protected AlertDialog alertDialog;

    /**
     * Built on the first disconnect and reused afterwards; dismissed on connect and in onDestroy.
     */
    private AlertDialog disconnectDialog;
    private Button bluetoothConnectButton;
    /**
     * Seeded in onCreate, so a screen opened while disconnected gets no onDisconnected on its
     * first resume, only a status refresh.
     */
    private boolean wasConnected;

    /**
     * Held here because the controller keeps its listeners weakly.
     */
    private XAIRController.EventListener connectionListener = new XAIRController.EventListener() {
        @Override
        public void onConnected() {
            // The state change and the subclass hook run on the main thread, where views and
            // dialogs may be touched.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    wasConnected = true;
                    BluetoothBaseActivity.this.onConnected();
                }
            });
        }

        @Override
        public void onDisconnected() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    wasConnected = false;
                    BluetoothBaseActivity.this.onDisconnected();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller needs a context before any screen connects, starts demo mode or sends.
        XAIRController.getInstance().initialize(getApplicationContext());
        wasConnected = XAIRController.getInstance().canSendValues();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Helpers.SetAlwaysOn(getWindow());
        XAIRController.getInstance().addListener(connectionListener);

        // A change that happened while this screen was paused is handed on now.
        boolean isConnected = XAIRController.getInstance().canSendValues();
        // Example: connected when paused, the mixer drops meanwhile; isConnected is false and
        // wasConnected true, so onDisconnected runs and the dialog shows on return.
        if (isConnected != wasConnected) {
            wasConnected = isConnected;
            if (isConnected) {
                onConnected();
            } else {
                onDisconnected();
            }
        } else {
            updateBluetoothStatus();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Events while paused are not received; onResume makes up for them by comparing states.
        XAIRController.getInstance().removeListener(connectionListener);
    }

    @Override
    protected void onDestroy() {
        // Open dialogs are closed before the window they belong to goes away.
        if (disconnectDialog != null) {
            disconnectDialog.dismiss();
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        super.onDestroy();
    }

    public void setBluetoothStatusImageView(ImageView imageView) {
        bluetoothStatusImageView = imageView;
        updateBluetoothStatus();
    }

    public void setBluetoothConnectButton(Button button) {
        bluetoothConnectButton = button;
        // A null button is allowed and just stops the status update from touching it.
        if (bluetoothConnectButton != null) {
            bluetoothConnectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reconnect();
                }
            });
        }
        updateBluetoothStatus();
    }

    protected void onConnected() {
        // Closes the disconnect dialog if a reconnect succeeded while it was up.
        if (disconnectDialog != null) {
            disconnectDialog.dismiss();
        }
        updateBluetoothStatus();
    }

    protected void onDisconnected() {
        updateBluetoothStatus();
        // No dialog is shown on a screen that is already closing.
        if (shouldShowDisconnectDialog && !isFinishing()) {
            if (disconnectDialog == null) {
                disconnectDialog = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme)
                        .setTitle(R.string.disconnected)
                        .setMessage(R.string.disconnected_message)
                        .setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reconnect();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create();
            }
            // The negative button has no listener, so it only closes the dialog.
            disconnectDialog.show();
        }
    }

    private void reconnect() {
        // Demo mode ends before a real connection is tried.
        if (XAIRController.getInstance().isInOfflineMode()) {
            XAIRController.getInstance().disconnect();
        }
        XAIRController.getInstance().connect();
    }

    private void updateBluetoothStatus() {
        // Reads the controller's live state rather than wasConnected, so the icon matches even
        // before a callback arrives.
        boolean isConnected = XAIRController.getInstance().canSendValues();
        if (bluetoothStatusImageView != null) {
            bluetoothStatusImageView.setImageResource(isConnected ? R.drawable.icon_bluetooth_connected : R.drawable.icon_bluetooth_disconnected);
        }
        if (bluetoothConnectButton != null) {
            // The connect button shows only while there is no connection.
            bluetoothConnectButton.setVisibility(isConnected ? View.GONE : View.VISIBLE);
        }
    }
}
