/*
 * Runs the startup screen that gets location, Bluetooth permissions and the Bluetooth adapter
 * ready, then connects to the mixer through the shared XAIRController and opens HomeActivity on
 * success. onCreate and onResume check location first, then on S and later the Bluetooth
 * permissions, then either ask the system to enable the adapter or start a connect. Permission
 * results, the enable prompt's result and adapter state broadcasts all lead back into
 * turnOnBLueTooth or initXAIRController. The isBluetoothStepDone flag is shared by these paths so
 * onResume does not repeat a step that just ran. The connection listener then picks HomeActivity,
 * a version mismatch dialog, or the failed layout, which setMode draws from connectionFailed.
 */
package com.valtanix.xairbt.Activities;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.CustomUI.ProgressBarView;
import com.valtanix.xairbt.Global.Helpers;
import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.R;

/**
 * shouldShowDisconnectDialog and bluetoothStatusImageView are assigned in onCreate but not
 * declared here, so they come from BluetoothBaseActivity.
 */
public class ConnectionActivity extends BluetoothBaseActivity {
    private final static String TAG = "ConnectionActivity";
    /**
     * Request codes route onActivityResult and onRequestPermissionsResult to their switch cases,
     * so each must differ from the others used in the same callback.
     */
    private static final int REQUEST_ENABLE_BT = 69;
    public static final int LOCATION_REQUEST = 6969;
    public static final int BLUETOOTH_SCAN_REQUEST = 1919;
    private View connectingLayout, howToConnectLayout, connectionFailedLayout;
    private ImageView topRightLogo;
    private ProgressBarView progressBarView;
    private BluetoothAdapter bluetoothAdapter;
    private Button demoButton, retryButton;
    /**
     * connectionFailed picks the layout in setMode. The two dialog flags keep receivers and
     * onResume from stacking dialogs. isEnableBluetoothDialogVisible is only ever set to true
     * here, so once set, each resume without the permission shows the Bluetooth dialog.
     */
    private boolean connectionFailed, isEnableLocationDialogVisible, isEnableBluetoothDialogVisible;
    /**
     * Set when the Bluetooth step (enable prompt or connect) already ran since the last onResume,
     * from onCreate or a permission or prompt result, so onResume does not run it a second time.
     */
    private boolean isBluetoothStepDone;
    private XAIRController.EventListener eventListener;
    /**
     * Registered only between onResume and onPause. When the adapter turns off, the enable prompt
     * starts again. When it turns on, initXAIRController starts a connect with a fresh listener.
     */
    private final BroadcastReceiver bluetoothBroadcastReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra gives -1, which matches no case and does nothing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        turnOnBLueTooth();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        initXAIRController();
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Helpers.setDisplayMetrics(this);
        setContentView(R.layout.activity_connection);
        shouldShowDisconnectDialog = false;

        bluetoothStatusImageView = findViewById(R.id.bluetoothStatusImageView);
        progressBarView = findViewById(R.id.progressBarView);
        connectingLayout = findViewById(R.id.connectingLayout);
        howToConnectLayout = findViewById(R.id.howToConnectLayout);
        connectionFailedLayout = findViewById(R.id.connectionFailedLayout);

        topRightLogo = findViewById(R.id.topRightLogo);
        demoButton = findViewById(R.id.demoButton);
        retryButton = findViewById(R.id.retryButton);

        progressBarView = findViewById(R.id.progressBarView);

        // Colours are set before setMode starts the bar animating.
        progressBarView.setActiveBarColour(ContextCompat.getColor(this, R.color.amber));
        progressBarView.setInactiveBarColour(ContextCompat.getColor(this, R.color.white));

        // The request is asynchronous, so the code below runs at once and the answer arrives later
        // in onRequestPermissionsResult.
        if (!checkLocationPermission()) {
            requestLocationPermission();
        }

        // Only the GPS provider is tested. gpsReceiver is not registered until onResume, so the
        // flag check here and in the receiver keeps one location dialog at a time.
        if (isLocationEnabled()) {
            turnOnBLueTooth();
        } else {
            if (!isEnableLocationDialogVisible) {
                showEnableLocationDenyDialog(getString(R.string.location), getString(R.string.location_deny_message));
            }
        }

        // BLUETOOTH_SCAN is a runtime permission only from S, so older versions skip this request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!checkBluetoothPermission()) {
                requestBluetoothPermission();
            }
        }

        // connectionFailed is still false here, so the screen starts with the connecting layout
        // and an animated bar.
        setMode();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On S and later, Bluetooth is enabled only once BLUETOOTH_SCAN is granted. The deny
        // dialog reappears only after a denial set isEnableBluetoothDialogVisible. The Bluetooth
        // step is skipped once when it already ran since the last resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!checkBluetoothPermission()) {
                if (isEnableBluetoothDialogVisible) {
                    showBluetoothDenyDialog(getString(R.string.bluetooth), getString(R.string.bluetooth_deny_message));
                }
            } else if (!isBluetoothStepDone) {
                turnOnBLueTooth();
            }
        } else if (!isBluetoothStepDone) {
            turnOnBLueTooth();
        }
        // Cleared after the check, so only the first resume after a step skips it. For example,
        // onCreate runs turnOnBLueTooth, the first onResume skips, and a resume after returning
        // from settings checks again.
        isBluetoothStepDone = false;

        // Receivers are registered here and unregistered in onPause, so they listen only while the
        // screen is in front.
        registerReceiver(gpsReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        registerReceiver(bluetoothBroadcastReciever, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        XAIRController.getInstance().addListener(eventListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Each unregister must match a register in onResume. Android throws
        // IllegalArgumentException for a receiver that is not registered, so both methods must
        // keep the same receivers.
        unregisterReceiver(bluetoothBroadcastReciever);
        unregisterReceiver(gpsReceiver);

        XAIRController.getInstance().removeListener(eventListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case LOCATION_REQUEST:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Re-reads the permission state before starting the Bluetooth step.
                        if (ContextCompat.checkSelfPermission(ConnectionActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                            turnOnBLueTooth();
                        }
                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        // The rationale flag is false after a denial with "don't ask again". In
                        // that case a settings dialog appears and the failed layout is shown.
                        // Otherwise the permission is requested again.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            showLocationDenyDialog(getString(R.string.location), getString(R.string.location_deny_message));
                            Log.d(TAG, "user didn't accept location permission request :(");
                            connectionFailed = true;
                            setMode();
                        } else {
                            requestLocationPermission();
                        }
                    }
                }
                break;
            case BLUETOOTH_SCAN_REQUEST:
                if (grantResults.length > 0) {
                    // Two results are read because requestBluetoothPermission asks for
                    // BLUETOOTH_SCAN and BLUETOOTH_CONNECT in that order.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        // Marks the step as done so the onResume that follows the permission
                        // dialog does not run turnOnBLueTooth again.
                        isBluetoothStepDone = true;
                        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                        } else {
                            initXAIRController();
                        }
                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        // Only the first result decides this branch. A grant of SCAN with CONNECT
                        // denied matches neither branch and sets nothing.
                        isEnableBluetoothDialogVisible = true;
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // On RESULT_OK, turnOnBLueTooth runs again, finds the adapter enabled and
                // connects. A refusal switches to the failed layout with demo and retry, and the
                // next onResume does not ask again.
                isBluetoothStepDone = true;
                if (resultCode == Activity.RESULT_OK) {
                    turnOnBLueTooth();
                } else {
                    connectionFailed = true;
                    setMode();
                }
        }
    }

    public void demoButtonPressed(View view) {
        // Offline mode lets the user reach HomeActivity without a mixer connection. The connection
        // listener is removed first, or its onConnected would open HomeActivity a second time.
        XAIRController.getInstance().removeListener(eventListener);
        XAIRController.getInstance().startInOfflineMode();

        toHomeActivity();
    }

    /**
     * Goes back to the connecting layout and reconnects with whatever listener is registered. No
     * permission or adapter check runs on this path.
     */
    public void retryButtonPressed(View view) {
        connectionFailed = false;
        setMode();

        XAIRController.getInstance().connect();
    }

    public void showHowToConnect(View view) {
        // Shows the instructions overlay on top of the current layout. hideHowToConnect removes it
        // again.
        howToConnectLayout.setVisibility(View.VISIBLE);
    }

    public void hideHowToConnect(View view) {
        howToConnectLayout.setVisibility(View.GONE);
    }

    /**
     * The two states are exclusive: the failed state stops the bar and shows demo and retry, while
     * the connecting state shows the logo and animates. Callers set connectionFailed first and
     * call this on the UI thread.
     */
    private void setMode() {
        if (connectionFailed) {
            connectingLayout.setVisibility(View.GONE);
            connectionFailedLayout.setVisibility(View.VISIBLE);
            progressBarView.stopAnimating();
            demoButton.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
            topRightLogo.setVisibility(View.GONE);
        } else {
            connectingLayout.setVisibility(View.VISIBLE);
            connectionFailedLayout.setVisibility(View.GONE);
            progressBarView.startAnimating();
            demoButton.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
            topRightLogo.setVisibility(View.VISIBLE);
        }
    }

    private void toHomeActivity() {
        // The activity finishes before HomeActivity starts, so it leaves the back stack and Back
        // from HomeActivity does not return to it.
        finish();
        startActivity(new Intent(this, HomeActivity.class));
    }

    /**
     * Each call replaces the previous listener object, so the old one is removed and the new one
     * registered here: a connect started while the screen shows (Bluetooth turned on) reports to it.
     */
    private void initXAIRController() {
        XAIRController.getInstance().connect();
        // The field is null on the first call, before any listener has been built.
        XAIRController.getInstance().removeListener(eventListener);

        eventListener = new XAIRController.EventListener() {
            @Override
            public void onConnected() {
                Log.d(TAG, "onConnected");

                // A lower protocol check shows the firmware update dialog and a higher one shows
                // the app update dialog, and each then disconnects. Only the remaining case opens
                // HomeActivity. Dialogs go through runOnUiThread because this callback is not
                // assumed to be on the UI thread.
                if (XAIRClient.getInstance().isMixerProtocolVersionLower()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAPIVersionMismatchDialog(R.string.update_firmware, R.string.update_firmware_message);
                            XAIRController.getInstance().disconnect();
                        }
                    });
                } else if (XAIRClient.getInstance().isMixerProtocolVersionHigher()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAPIVersionMismatchDialog(R.string.update_app, R.string.update_app_message);
                            XAIRController.getInstance().disconnect();
                        }
                    });
                } else {
                    toHomeActivity();
                }
            }

            @Override
            public void onDisconnected() {
                // The flag is set in the callback, but the views change only inside runOnUiThread.
                connectionFailed = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setMode();
                    }
                });
            }
        };
        XAIRController.getInstance().addListener(eventListener);
    }

    private void turnOnBLueTooth() {
        // Set first, so every path through this method counts as the step having run for the next
        // onResume.
        isBluetoothStepDone = true;
        // getDefaultAdapter returns null on a device without Bluetooth. Both branches below treat
        // null like a disabled adapter and send the enable prompt.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Without permission this only requests it. The grant case in
            // onRequestPermissionsResult repeats the same enable-or-connect choice.
            if (!checkBluetoothPermission()) {
                requestBluetoothPermission();
            } else {
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The user's answer returns in onActivityResult under REQUEST_ENABLE_BT.
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                } else {
                    initXAIRController();
                }
            }
        } else {
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                initXAIRController();
            }
        }
    }

    private void requestLocationPermission() {
        // No dialog and no callback when the permission is already granted.
        if (ContextCompat.checkSelfPermission(ConnectionActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ConnectionActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_REQUEST);
        }
    }

    private void showAPIVersionMismatchDialog(int title, int message) {
        // The OK button has an empty handler, so tapping it only closes the dialog.
        AlertDialog apiVersionMismatchDialog = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .create();
        apiVersionMismatchDialog.show();
    }

    private void showLocationDenyDialog(String title, String message) {
        // The dialog cannot be cancelled, so the only way out is the button that opens the app's
        // settings.
        AlertDialog locationRequestDeny = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(getString(R.string.allow_permission), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // The package: URI opens this app's own details page, where the user can
                        // grant the permission by hand.
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:com.valtanix.xairbt" )));
                    }
                })
                .setCancelable(false)
                .create();

        locationRequestDeny.show();
    }

    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only GPS counts, so a device with just network location on is treated as location off.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private final BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver reacts to every provider change but shows the dialog only when GPS is
            // now off and no location dialog is open.
            if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                if (!isLocationEnabled()) {
                    if (!isEnableLocationDialogVisible) {
                        showEnableLocationDenyDialog(getString(R.string.location), getString(R.string.location_deny_message));
                    }
                }
            }
        }
    };

    private void showEnableLocationDenyDialog(String title, String message) {
        AlertDialog locationRequestDeny = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(getString(R.string.enable_location), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The flag is cleared on the tap, so a later switch-off of GPS can show
                        // the dialog again.
                        isEnableLocationDialogVisible = false;
                        dialogInterface.dismiss();
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setCancelable(false)
                .create();

        // The flag is set before show, so a broadcast that arrives while the dialog is opening
        // does not add a second one.
        isEnableLocationDialogVisible = true;
        locationRequestDeny.show();
    }

    private boolean checkLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkBluetoothPermission() {
        // Only BLUETOOTH_SCAN is tested, even though BLUETOOTH_CONNECT is requested with it.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestBluetoothPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The request is sent only when both BLUETOOTH_SCAN and BLUETOOTH_CONNECT are missing.
            // Its result arrives under BLUETOOTH_SCAN_REQUEST.
            if (ContextCompat.checkSelfPermission(ConnectionActivity.this,
                    Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(ConnectionActivity.this,
                            Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(ConnectionActivity.this,
                        new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                        BLUETOOTH_SCAN_REQUEST);
            }
        }
    }

    private void showBluetoothDenyDialog(String title, String message) {
        AlertDialog bluetoothRequestDeny = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(getString(R.string.allow_permission), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The flag stays true, so the dialog shows again on return if the
                        // permission is still missing.
                        isEnableBluetoothDialogVisible = true;
                        dialogInterface.dismiss();
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:com.valtanix.xairbt" )));
                    }
                })
                .setCancelable(false)
                .create();

        isEnableBluetoothDialogVisible = true;
        bluetoothRequestDeny.show();
    }
}
