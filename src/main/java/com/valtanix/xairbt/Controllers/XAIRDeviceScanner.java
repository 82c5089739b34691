/*
 * Scans Bluetooth LE for devices advertising one service UUID during a fixed window, then reports
 * them ranked for connection attempts. findNearbyBluetoothDevices clears the found list, starts a
 * scan and posts a timeout on its own HandlerThread; the timeout stops the scan, sorts the list
 * and calls back. Below API 21, or when fine location is not granted, the legacy LeScanCallback
 * matches the UUID itself; otherwise BluetoothLeScanner filters by it. Both paths record each
 * device with a pairing flag read from one byte of the raw advertisement, keyed by address.
 * initialize must run before scanning.
 */
package com.valtanix.xairbt.Controllers;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;
import android.support.v4.content.ContextCompat;
import android.util.Pair;

import com.valtanix.xairbt.NativeModels.XAIRClient;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("WeakerAccess")
public class XAIRDeviceScanner {
    /**
     * Milliseconds a scan runs before results are reported.
     */
    private static int ScanTimeout = 5000;
    /**
     * Position in the raw scan record of the pairing flag. Records of 24 bytes or fewer count as
     * not pairing, and since Java bytes are signed, 0x01 counts as pairing while 0x80 reads as
     * -128 and does not.
     */
    private static int IsInPairingProcessByteIndex = 24;

    private Context context;
    private BluetoothManager bluetoothManager;
    private UUID serviceUuid;
    private boolean isScanning = false;
    /**
     * One entry per device address with its latest pairing flag; cleared at the start of each
     * scan.
     */
    private List<Pair<BluetoothDevice, Boolean>> devicePairList = Collections.synchronizedList(new ArrayList<Pair<BluetoothDevice, Boolean>>());
    private ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private Handler scanTimeoutHandler;
    private Runnable scanTimeoutRunnable;

    /**
     * The timeout runnable runs on this thread, so onBluetoothDevicesFound is delivered there, not
     * on the caller's thread.
     */
    XAIRDeviceScanner() {
        HandlerThread xairDeviceScannerThread = new HandlerThread("XAIRDeviceScannerThread");
        xairDeviceScannerThread.start();
        scanTimeoutHandler = new Handler(xairDeviceScannerThread.getLooper());
    }

    void initialize(Context context, UUID serviceUuid) {
        this.context = context;
        this.bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.serviceUuid = serviceUuid;
    }

    void findNearbyBluetoothDevices(final XAIRDeviceScannerCallback xairDeviceScannerCallback) {
        // A call made while a scan runs is ignored and its callback is never invoked. If the
        // adapter is missing, the scan never starts but the timeout still fires and reports an
        // empty list.
        if (!isScanning) {
            isScanning = true;

            // Start scanning devices
            devicePairList.clear();
            startScanning();

            // Schedule stopping scanning devices
            scanTimeoutHandler.removeCallbacks(scanTimeoutRunnable);
            scanTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    stopScanning();
                    List<BluetoothDevice> devices = sortDevicesForConnectionAttempts();
                    xairDeviceScannerCallback.onBluetoothDevicesFound(devices);
                }
            };
            // After ScanTimeout the runnable stops scanning and reports the ranked list.
            scanTimeoutHandler.postDelayed(scanTimeoutRunnable, ScanTimeout);
        }
    }

    private void startScanning() {
        //noinspection SimplifiableIfStatement
        if (bluetoothManager == null || bluetoothManager.getAdapter() == null) {
            return;
        }

        boolean permittedToUseAccessFineLocation = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        isScanning = true;
        // The legacy path is also taken on API 21 and later when fine location permission is
        // missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !permittedToUseAccessFineLocation) {
            // Scan for devices that advertise the xair xair_bluetooth_device_peripheral_service service
            leScanCallback =
                    new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
                            // Locks the anonymous callback object, not the scanner.
                            synchronized (this) {
                                if (isScanning) {
                                    boolean serviceUuidMatched = false;
                                    boolean isInPairingProcess = false;

                                    // The legacy path has no platform filter. It matches on the
                                    // device's cached UUIDs or on the advertisement.
                                    ParcelUuid[] uuids = bluetoothDevice.getUuids();
                                    if (uuids != null) {
                                        for (ParcelUuid uuid : uuids) {
                                            if (uuid.getUuid().equals(serviceUuid)) {
                                                serviceUuidMatched = true;
                                            }
                                        }
                                    }

                                    // Each advertising structure is a length byte, a type byte and
                                    // data. Types 0x06 and 0x07 list 128-bit service UUIDs, least
                                    // significant byte first.
                                    for (int i = 0; i + 1 < scanRecord.length && scanRecord[i] > 0; i += scanRecord[i] + 1) {
                                        if (scanRecord[i + 1] == 0x06 || scanRecord[i + 1] == 0x07) {
                                            // The inner bound keeps each UUID inside both its
                                            // structure and the record.
                                            for (int j = i + 2; j + 16 <= Math.min(i + 1 + scanRecord[i], scanRecord.length); j += 16) {
                                                ByteBuffer uuidBytes = ByteBuffer.wrap(scanRecord, j, 16).order(ByteOrder.LITTLE_ENDIAN);
                                                // In little-endian order the first eight bytes form
                                                // the low half of the UUID, so they are read first.
                                                long leastSignificantBits = uuidBytes.getLong();
                                                long mostSignificantBits = uuidBytes.getLong();
                                                if (new UUID(mostSignificantBits, leastSignificantBits).equals(serviceUuid)) {
                                                    serviceUuidMatched = true;
                                                }
                                            }
                                        }
                                    }

                                    if (serviceUuidMatched) {
                                        if (scanRecord.length > IsInPairingProcessByteIndex) {
                                            // Read at a fixed offset in the raw record, not from a
                                            // parsed structure.
                                            isInPairingProcess = scanRecord[IsInPairingProcessByteIndex] > 0;
                                        }

                                        addDevice(bluetoothDevice, isInPairingProcess);
                                    }
                                }
                            }
                        }
                    };

            bluetoothManager.getAdapter().startLeScan(leScanCallback);
        } else {
            // Scan for devices that advertise the xair xair_bluetooth_device_peripheral_service service
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    synchronized (this) {
                        if (isScanning) {
                            // Here the platform filter already matched the service UUID, so only
                            // the pairing byte is read.
                            boolean isInPairingProcess = false;
                            if (result.getScanRecord() != null && result.getScanRecord().getBytes().length > IsInPairingProcessByteIndex) {
                                isInPairingProcess = result.getScanRecord().getBytes()[IsInPairingProcessByteIndex] > 0;
                            }

                            XAIRController.getInstance().logToConsoleWithString("XAIRController (onScanResult): Discovered peripheral: " + result.getDevice().toString() + " isInPairingProcess: " + isInPairingProcess);
                            addDevice(result.getDevice(), isInPairingProcess);
                        }
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    synchronized (this) {
                        if (isScanning) {
                            for (ScanResult result : results) {
                                boolean isInPairingProcess = false;
                                if (result.getScanRecord() != null && result.getScanRecord().getBytes().length > IsInPairingProcessByteIndex) {
                                    isInPairingProcess = result.getScanRecord().getBytes()[IsInPairingProcessByteIndex] > 0;
                                }

                                XAIRController.getInstance().logToConsoleWithString("XAIRController (onScanResult): Discovered peripheral: " + result.getDevice().toString() + " isInPairingProcess: " + isInPairingProcess);
                                addDevice(result.getDevice(), isInPairingProcess);
                            }
                        }
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    XAIRController.getInstance().logToConsoleWithString("XAIRController (onScanFailed): errorCode: " + errorCode);
                }
            };

            List<ScanFilter> filters = new ArrayList<>();
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid)).build());
            ScanSettings scanSettings = new ScanSettings.Builder().build();

            // Without a scanner nothing is found, and the timeout reports an empty list.
            if (bluetoothManager == null || bluetoothManager.getAdapter() == null ||
                    bluetoothManager.getAdapter().getBluetoothLeScanner() == null) {
                XAIRController.getInstance().logToConsoleWithString("XAIRDeviceScanner (startScanning): can not get bluetooth scanner");
            } else {
                bluetoothManager.getAdapter().getBluetoothLeScanner().startScan(filters, scanSettings, scanCallback);
            }
        }
    }

    void stopScanning() {
        // Stop scheduled stopping
        scanTimeoutHandler.removeCallbacks(scanTimeoutRunnable);

        // Stop scanning
        if (bluetoothManager != null && bluetoothManager.getAdapter() != null) {
            // The legacy scan also runs on API 21 and later when fine location is not granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || leScanCallback != null) {
                bluetoothManager.getAdapter().stopLeScan(leScanCallback);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (bluetoothManager.getAdapter().getBluetoothLeScanner() != null && scanCallback != null) {
                    bluetoothManager.getAdapter().getBluetoothLeScanner().stopScan(scanCallback);
                }
            }
        }

        // Notify scanning has stopped
        isScanning = false;
    }

    /**
     * A device seen again keeps its place in the list but takes the pairing flag from its latest
     * advertisement.
     */
    private synchronized void addDevice(BluetoothDevice bluetoothDevice, boolean isInPairingProcess) {
        // Update if found
        boolean didUpdate = false;
        int index = 0;
        for (Pair<BluetoothDevice, Boolean> pair : devicePairList) {
            if (pair.first.getAddress().equals(bluetoothDevice.getAddress())) {
                devicePairList.set(index, new Pair<>(bluetoothDevice, isInPairingProcess));
                didUpdate = true;
            }
            index++;
        }

        // Add new if there is no update
        if (!didUpdate) {
            devicePairList.add(new Pair<>(bluetoothDevice, isInPairingProcess));
        }
    }

    /**
     * Three passes keep discovery order within each group. Example: found A(pairing), B, C,
     * D(pairing) with last connected id equal to B's address gives A, D, B, C.
     */
    private List<BluetoothDevice> sortDevicesForConnectionAttempts() {
        List<BluetoothDevice> sortedDeviceList = new ArrayList<>();

        // Devices that are in pairing process are at the head of the list
        for (Pair<BluetoothDevice, Boolean> pair : devicePairList) {
            if (pair.second) {
                sortedDeviceList.add(pair.first);
            }
        }

        // Devices that are not in pairing process, and is MacAddress matches
        // the last connected MacAdress is next in the list
        for (Pair<BluetoothDevice, Boolean> pair : devicePairList) {
            if (!pair.second && XAIRClient.getInstance().getLastConnectedDeviceId().equals(pair.first.getAddress())) {
                sortedDeviceList.add(pair.first);
            }
        }

        // Devices that are not in pairing process, and are not previously connected devices will be at the end of the list
        for (Pair<BluetoothDevice, Boolean> pair : devicePairList) {
            if (!pair.second && !XAIRClient.getInstance().getLastConnectedDeviceId().equals(pair.first.getAddress())) {
                sortedDeviceList.add(pair.first);
            }
        }

        return sortedDeviceList;
    }

    /**
     * Called once per accepted scan, on the scanner's own thread, with the ranked device list.
     */
    public interface XAIRDeviceScannerCallback {
        void onBluetoothDevicesFound(List<BluetoothDevice> bluetoothDeviceList);
    }
}
