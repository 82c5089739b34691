/*
 * Runs one Bluetooth LE link to a mixer through a fixed chain of states. connect opens a GATT
 * client and polls once a second until the deadline, while GATT callbacks move the state from
 * Connecting through RequestingMtu (or straight to DiscoveringServices below API 21) and
 * DiscoveringServices to WaitingForHandshake; the XAIRClient command listener then moves it to
 * WaitingForHandshakeReply and Connected. Outgoing data leaves the client's packet queue through
 * sendQueuedPackets into the command characteristic, and each write completion refills and sends
 * the next queued data. Incoming notifications go to the client, whose command callbacks reach
 * weakly held listeners. Offline mode skips Bluetooth and loops queued packets straight back into
 * the client.
 */
package com.valtanix.xairbt.Controllers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.NativeModels.XAIRCommand;
import com.valtanix.xairbt.NativeModels.XAIRPacket;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class XAIRDevice {
    /**
     * States in the order a successful connection passes through them; any failure along the way
     * drops back to Disconnected.
     */
    enum ConnectionState {
        Disconnected,
        Connecting,
        RequestingMtu,
        DiscoveringServices,
        WaitingForHandshake,
        WaitingForHandshakeReply,
        Connected
    }

    private static String Tag = "XAIRDevice";
    /**
     * Total milliseconds connect waits for the state to reach Connected.
     */
    private static long ConnectionTimeout = 10000;
    /**
     * MTU asked for after connecting; the size actually granted arrives in onMtuChanged and is
     * passed to the client.
     */
    private static int DefaultMtuSize = 255;

    private XAIRClient xairClient;
    private UUID serviceUuid;
    private UUID characteristicUuid;

    /**
     * Set by startInOfflineMode and cleared at the start of every connect call.
     */
    private boolean isInOfflineMode = false;
    private ConnectionState connectionState = ConnectionState.Disconnected;
    /**
     * One instance reused across connections; initializeCommandCharacteristics rebinds it to each
     * new GATT client.
     */
    private CommandCharacteristic commandCharacteristic = new CommandCharacteristic();
    private BluetoothGatt bluetoothGatt;
    /**
     * Weak references let listeners be collected without being removed. Every iteration also locks
     * the list itself, because synchronizedList only guards single calls, not a for-each walk.
     */
    private List<WeakReference<XAIRController.EventListener>> eventListenerList = Collections.synchronizedList(new ArrayList<WeakReference<XAIRController.EventListener>>());
    /**
     * A Handler built with no Looper argument posts to the Looper of the constructing thread, so
     * meter updates run there.
     */
    private Handler meterUpdateHandler = new Handler();
    /**
     * Replaced on every startMeterUpdates; this field is what removeCallbacks cancels.
     */
    private Runnable meterUpdateRunnable;

    // Constructor
    XAIRDevice() {

    }

    // Public Interface
    void initialize(XAIRClient xairClient, UUID serviceUuid, UUID characteristicUuid) {
        this.xairClient = xairClient;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;

        // The listener is registered through a static method of XAIRClient, not on the instance
        // passed in.
        XAIRClient.setOnCommandReceivedListener(new XAIRClient.OnCommandReceivedListener() {
            @Override
            public void onHandShakeCommandReceived(XAIRCommand command) {
                XAIRController.getInstance().logToConsoleWithString("XAIRController (onHandShakeCommandReceived)");

                // A handshake that arrives before service discovery finished, or a repeat after
                // the state moved on, is ignored.
                if (connectionState == ConnectionState.WaitingForHandshake) {
                    setConnectionState(ConnectionState.WaitingForHandshakeReply);

                    // Pushes out whatever packets the client has queued at this point.
                    sendQueuedPackets();
                }
            }

            @Override
            public void onHandShakeReplyCommandReceived(XAIRCommand command) {
                XAIRController.getInstance().logToConsoleWithString("XAIRController (onHandShakeReplyCommandReceived)");

                if (connectionState == ConnectionState.WaitingForHandshakeReply) {
                    setConnectionState(ConnectionState.Connected);
                    // Stores the address on the client; the scanner ranks a device whose address
                    // matches the last connected id ahead of other non-pairing devices.
                    xairClient.setLastConnectedDeviceId(bluetoothGatt.getDevice().getAddress());
                }
            }

            @Override
            public void onCommandReceived(XAIRCommand command) {
                // Drops collected listeners before notifying the rest.
                clearNullListeners();
                notifyListenersCommandReceived(command);
                // Sends any packets the client queued while handling this command.
                sendQueuedPackets();
            }

            @Override
            public void onCommandErrorReceived(XAIRCommand command) {
                clearNullListeners();
                notifyListenersCommandErrorReceived(command);
            }
        });
    }

    /**
     * If the state was not already Connected, setConnectionState starts meters, and
     * startMeterUpdates below cancels that pending runnable and posts a fresh one, so a single
     * update loop remains. If it was already Connected, only the call below starts meters.
     */
    void startInOfflineMode() {
        isInOfflineMode = true;
        setConnectionState(ConnectionState.Connected);
        startMeterUpdates();
    }

    boolean isInOfflineMode() {
        return isInOfflineMode;
    }

    /**
     * Blocks the caller for up to about ConnectionTimeout and returns true only if Connected was
     * seen. If the state is not Disconnected on entry, no attempt is made, connected stays false
     * and the disconnect below tears down the current link.
     */
    boolean connect(BluetoothDevice bluetoothDevice, Context context) {
        boolean connected = false;
        isInOfflineMode = false;

        if (connectionState == ConnectionState.Disconnected) {
            // The deadline is fixed once; handshake progress does not extend it.
            long timeout = System.currentTimeMillis() + ConnectionTimeout;

            // A link that dropped on its own still holds its GATT client.
            if (bluetoothGatt != null) {
                bluetoothGatt.close();
            }

            // Connect to the remote Gatt server
            setConnectionState(ConnectionState.Connecting);
            // autoConnect is false. Each callback compares its gatt with this field, so events
            // from earlier, replaced clients are ignored.
            bluetoothGatt = bluetoothDevice.connectGatt(context, false, bluetoothGattCallback());

            // Wait for the remote device to be connected.
            while (System.currentTimeMillis() < timeout) {
                if (connectionState == ConnectionState.Connected) {
                    connected = true;
                    break;
                } else if (connectionState == ConnectionState.Disconnected) {
                    break;
                }

                // An interrupt is only logged; the loop keeps waiting until the deadline or a
                // terminal state.
                try {
                    //noinspection BusyWait
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.d(Tag, "connect: InterruptedException exception: " + e.getMessage());
                }
            }
        }

        // If we didn't connect, make sure we disconnect
        if (!connected) {
            // A timeout or failed attempt is torn down so the next connect starts from
            // Disconnected.
            disconnect();
        }

        return connected;
    }

    void disconnect() {
        // Disconnect from the remote Gatt server
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            // close releases the client interface that each connectGatt takes.
            bluetoothGatt.close();
        }

        // Clearing the field makes any late callback from the closed client fail the gatt ==
        // bluetoothGatt check.
        bluetoothGatt = null;
        // Listeners hear a disconnect only if the previous state was Connected.
        setConnectionState(ConnectionState.Disconnected);
    }

    boolean isConnected() {
        return connectionState == ConnectionState.Connected;
    }

    String getMacAddress() {
        if (bluetoothGatt != null && bluetoothGatt.getDevice() != null) {
            return bluetoothGatt.getDevice().getAddress();
        }
        // An empty string means no GATT client is held.
        return "";
    }

    /**
     * Three paths end with listeners getting a MixerState command: offline it loads stored state
     * and fakes the reply; online it queues requests and the real replies arrive through
     * onCommandReceived; when the client has no need to fetch, a command is faked at once.
     */
    void updateMixerState() {
        // Queue get mixer state packets
        if (xairClient.shouldFetchMixerState()) {
            if (isInOfflineMode) {
                // Loads the stored state and sends a synthesized MixerState command so listeners
                // refresh as if the device had answered.
                xairClient.loadCurrentMixerState();
                XAIRCommand xairCommand = new XAIRCommand();
                xairCommand.setCommandType(XAIRClient.CommandTypeMixerState());
                notifyListenersCommandReceived(xairCommand);
            } else {
                // Queue request packets
                boolean queuedPackets = xairClient.queueGetMixerStateCommandPackets();

                // Attempt to send queued up packets if needed
                if (queuedPackets) {
                    sendQueuedPackets();
                }
            }
        } else {
            // No fetch needed: listeners get a synthesized MixerState command right away so they
            // read the client's current state.
            XAIRCommand xairCommand = new XAIRCommand();
            xairCommand.setCommandType(XAIRClient.CommandTypeMixerState());
            notifyListenersCommandReceived(xairCommand);
        }
    }

    @SuppressWarnings("unused")
    public void updateSnapShotNames() {
        // Queue get snap shots command packets
        if (xairClient.shouldFetchSnapShotNames()) {

            // Build request packets
            boolean queuedPackets = xairClient.queueSnapShotNamesCommandPackets();

            // Attempt to send queued up packets if needed
            if (queuedPackets) {
                sendQueuedPackets();
            }
        } else {
            XAIRCommand xairCommand = new XAIRCommand();
            xairCommand.setCommandType(XAIRClient.CommandTypeSnapShotNames());
            notifyListenersCommandReceived(xairCommand);
        }
    }

    // Private Helpers
    private void initializeCommandCharacteristics(BluetoothGatt gatt) {
        // onServicesDiscovered calls this only when discovery found serviceUuid.
        BluetoothGattService service = gatt.getService(this.serviceUuid);

        // Binds the shared characteristic wrapper to this GATT client before registering, so
        // notifications arrive through onCharacteristicChanged.
        commandCharacteristic.setGatt(gatt);
        commandCharacteristic.setBluetoothGattCharacteristic(service.getCharacteristic(this.characteristicUuid));
        commandCharacteristic.registerForNotifications();
    }

    /**
     * Synchronized on this object, the same lock as sendQueuedPackets, so incoming data and packet
     * draining do not interleave.
     */
    private synchronized void handleCharacteristicChange(BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(this.characteristicUuid)) {

            // Let our client handle (adds data to response packet and parses data to be processed)
            xairClient.addPacketData(characteristic.getValue(), characteristic.getValue().length);
        }
    }

    synchronized void sendQueuedPackets() {
        // One packet object is reused; getQueuedPacketData fills it and returns false once the
        // client's queue is empty.
        XAIRPacket xairPacket = new XAIRPacket();

        while (xairClient.getQueuedPacketData(xairPacket)) {
            if (isInOfflineMode) {
                // Offline, each outgoing packet is fed back to the client as if the device had
                // sent it.
                xairClient.addPacketData(xairPacket.packetData, xairPacket.packetData.length);
            } else {
                // Online, packets only join the characteristic's queue; onCharacteristicWrite
                // drives further sends.
                commandCharacteristic.queuePacketData(xairPacket.packetData);
            }
        }
    }

    /**
     * Setting the same state again does nothing. Only a Connected to Disconnected change stops meters
     * and notifies a disconnect. Every change into Connected starts meters and notifies a connect.
     */
    private void setConnectionState(ConnectionState newConnectionState) {
        ConnectionState prevConnectionState = connectionState;
        connectionState = newConnectionState;

        if (newConnectionState != prevConnectionState) {
            // A drop from an earlier state, such as WaitingForHandshake, notifies no one, since
            // listeners were never told of a connect.
            if (prevConnectionState == ConnectionState.Connected &&
                    newConnectionState == ConnectionState.Disconnected) {
                stopMeterUpdates();
                notifyListenersDisconnected();
            } else if (newConnectionState == ConnectionState.Connected) {
                startMeterUpdates();
                notifyListenersConnected();
            }
        }
    }

    /**
     * Called with the list locked, so adds and removes on other threads wait until the walk ends.
     */
    void notifyListenersDisconnected() {
        synchronized (eventListenerList) {
            for (WeakReference<XAIRController.EventListener> eventListenerWeakReference : eventListenerList) {
                if (eventListenerWeakReference.get() != null) {
                    eventListenerWeakReference.get().onDisconnected();
                }
            }
        }
    }

    private void notifyListenersConnected() {
        synchronized (eventListenerList) {
            for (WeakReference<XAIRController.EventListener> eventListenerWeakReference : eventListenerList) {
                if (eventListenerWeakReference.get() != null) {
                    eventListenerWeakReference.get().onConnected();
                }
            }
        }
    }

    /**
     * Cancels any pending runnable first so two loops never run at once. The new runnable runs
     * immediately and then reposts itself every 100 ms, about ten meter updates a second.
     */
    private void startMeterUpdates() {
        meterUpdateHandler.removeCallbacks(meterUpdateRunnable);
        meterUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                xairClient.updateMeters();

                synchronized (eventListenerList) {
                    for (WeakReference<XAIRController.EventListener> eventListenerWeakReference : eventListenerList) {
                        if (eventListenerWeakReference.get() != null) {
                            eventListenerWeakReference.get().onMetersUpdated();
                        }
                    }
                }

                // Reposting through the field lets stopMeterUpdates cancel the next run.
                meterUpdateHandler.postDelayed(meterUpdateRunnable, 100);
            }
        };

        meterUpdateHandler.post(meterUpdateRunnable);
    }

    /**
     * Removes only the pending post; because the loop continues by reposting, this ends it.
     */
    private void stopMeterUpdates() {
        meterUpdateHandler.removeCallbacks(meterUpdateRunnable);
    }

    private void notifyListenersCommandReceived(XAIRCommand xairCommand) {
        synchronized (eventListenerList) {
            for (WeakReference<XAIRController.EventListener> eventListenerWeakReference : eventListenerList) {
                if (eventListenerWeakReference.get() != null) {
                    eventListenerWeakReference.get().commandReceived(xairCommand);
                }
            }
        }
    }

    private void notifyListenersCommandErrorReceived(XAIRCommand xairCommand) {
        synchronized (eventListenerList) {
            for (WeakReference<XAIRController.EventListener> eventListenerWeakReference : eventListenerList) {
                if (eventListenerWeakReference.get() != null) {
                    eventListenerWeakReference.get().commandErrorReceived(xairCommand);
                }
            }
        }
    }

    /**
     * Identity comparison prevents duplicates. Cleared references are skipped here, not removed.
     */
    void addListener(XAIRController.EventListener eventListener) {
        synchronized (eventListenerList) {
            boolean alreadyAdded = false;
            for (WeakReference<XAIRController.EventListener> eventListenerWeakReference : eventListenerList) {
                if (eventListenerWeakReference.get() != null && eventListenerWeakReference.get() == eventListener) {
                    alreadyAdded = true;
                }
            }

            if (!alreadyAdded) {
                eventListenerList.add(new WeakReference<>(eventListener));
            }
        }
    }

    @SuppressWarnings("unused")
    void removeListener(XAIRController.EventListener eventListener) {
        synchronized (eventListenerList) {
            int listenerIndex = 0;
            for (WeakReference<XAIRController.EventListener> eventListenerWeakReference : eventListenerList) {
                if (eventListenerWeakReference.get() != null && eventListenerWeakReference.get() == eventListener) {
                    eventListenerList.remove(listenerIndex);
                    return;
                }
                listenerIndex++;
            }
        }
    }

    /**
     * The iterator's own remove is used so the walk stays valid while entries are dropped.
     */
    private void clearNullListeners() {
        synchronized (eventListenerList) {
            Iterator<WeakReference<XAIRController.EventListener>> iterator = eventListenerList.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().get() == null) {
                    iterator.remove();
                }
            }
        }
    }

    // Implementations
    private BluetoothGattCallback bluetoothGattCallback() {
        // Each callback first checks that gatt is the current client, ignoring events from
        // replaced or closed clients.
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (gatt == bluetoothGatt) {
                    Log.d(Tag, "onConnectionStateChange: " + newState);
                    XAIRController.getInstance().logToConsoleWithString("XAIRController (onConnectionStateChange). status: " + status + " new state: " + newState);

                    // Any other status or state, including a connect with a failure status, drops
                    // to Disconnected; from Connected this stops meters and notifies a disconnect.
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        // Request the MTU (if supported) and discover services after successful connection.
                        if (connectionState == ConnectionState.Connecting) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // High connection priority is requested before the MTU; discovery
                                // starts only after onMtuChanged reports back.
                                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                                setConnectionState(ConnectionState.RequestingMtu);
                                gatt.requestMtu(DefaultMtuSize);
                            } else {
                                setConnectionState(ConnectionState.DiscoveringServices);
                                gatt.discoverServices();
                            }
                        }
                    } else {
                        setConnectionState(ConnectionState.Disconnected);
                    }
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                if (gatt == bluetoothGatt) {
                    XAIRController.getInstance().logToConsoleWithString("XAIRController (onMtuChanged). new mtu: " + mtu);

                    // The client gets the new MTU in any state, not only while one is being
                    // requested.
                    xairClient.updateMtuSize(mtu);

                    if (connectionState == ConnectionState.RequestingMtu) {
                        setConnectionState(ConnectionState.DiscoveringServices);
                        gatt.discoverServices();
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (gatt == bluetoothGatt) {
                    XAIRController.getInstance().logToConsoleWithString("XAIRController (onServicesDiscovered)");

                    if (connectionState == ConnectionState.DiscoveringServices) {
                        // A failed discovery, or a device without the service, ends the attempt.
                        if (status == BluetoothGatt.GATT_SUCCESS && gatt.getService(serviceUuid) != null) {
                            // Set up the command characteristic and wait for the handshake
                            initializeCommandCharacteristics(gatt);
                            // From here the device's handshake command, through the XAIRClient
                            // listener, moves the state on.
                            setConnectionState(ConnectionState.WaitingForHandshake);
                        } else {
                            setConnectionState(ConnectionState.Disconnected);
                        }
                    }
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                if (gatt == bluetoothGatt) {
                    handleCharacteristicChange(characteristic);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (gatt == bluetoothGatt) {
                    Log.d(Tag, "sendPacketData onCharacteristicWrite status: " + status);

                    // Client packets are moved into the characteristic's queue before the next
                    // send, so data queued since the last write can go out in this round.
                    if (characteristic.getUuid().equals(characteristicUuid)) {
                        sendQueuedPackets();
                        commandCharacteristic.sendQueuedPacketData();
                    }
                }
            }
        };
    }
}
