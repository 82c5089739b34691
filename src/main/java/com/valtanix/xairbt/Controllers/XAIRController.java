/*
 * Builds the app's single entry point for a Bluetooth mixer, splitting the work between an
 * XAIRClient that encodes commands into queued packets, an XAIRDeviceScanner that finds nearby
 * devices, and an XAIRDevice that owns the connection, sends the packets and notifies listeners.
 * The constructor derives the service and characteristic UUIDs from the client, and
 * initialize(Context) must run before connect() so the scanner, the device and the mixer-state
 * directory are set up. Almost every public command method follows one shape: ask the client to
 * queue packets, and only when it returns true have the device send them.
 */
package com.valtanix.xairbt.Controllers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.valtanix.xairbt.NativeModels.XAIRClient;
import com.valtanix.xairbt.NativeModels.XAIRCommand;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Obtained only through getInstance(), so every caller shares one client, scanner and device, and
 * therefore one connection and one listener list.
 */
public class XAIRController {
    private XAIRDeviceScanner xairDeviceScanner;
    private XAIRDevice xairDevice;
    /**
     * Comes from XAIRClient.getInstance() in getInstance(), so this controller and any code that
     * uses getXairClient() work on the same queued packets and mixer state.
     */
    private XAIRClient xairClient;
    /**
     * Stays null until initialize(Context) runs; connect() passes it to XAIRDevice.connect, so
     * connecting before initialize hands the device a null context.
     */
    private Context context;

    /**
     * Created lazily on the first getInstance() call and kept for the rest of the process.
     */
    private static XAIRController XAIRControllerInstance;
    private static String Tag = "XAIRController";

    /**
     * The null check and the assignment are not synchronized, so the first call should come from
     * one thread, such as the main thread, to be sure only one controller is built.
     */
    public static XAIRController getInstance() {
        if (XAIRControllerInstance == null) {
            XAIRControllerInstance = new XAIRController(XAIRClient.getInstance());
        }

        return XAIRControllerInstance;
    }

    private XAIRController(XAIRClient xairClient) {
        this.xairDeviceScanner = new XAIRDeviceScanner();
        this.xairDevice = new XAIRDevice();
        this.xairClient = xairClient;
        // Runs in the constructor so serviceUuid and characteristicUuid are already set when
        // initialize(Context) passes them to the scanner and the device.
        initializeUuids();
    }

    /**
     * Stores the context for later connect() calls and wires the mixer-state directory and both
     * UUIDs into the collaborators; call it once before connect().
     */
    public void initialize(Context context) {
        this.context = context;

        // Retrieve the persistent memory directory for mixer states
        String mixerStatesDirectoryPath = findOrCreatePersistentDirectory(context);
        // findOrCreatePersistentDirectory returns null when the directory cannot be created, and
        // that null is passed on to the client as is.
        xairClient.setPersistentDirectoryPath(mixerStatesDirectoryPath);

        // The scanner receives only the service UUID, so it can look for devices that advertise
        // that service, while the device below also needs the characteristic it reads and writes.
        this.xairDeviceScanner.initialize(context, serviceUuid);
        this.xairDevice.initialize(this.xairClient, serviceUuid, characteristicUuid);
    }

    public void connect() {
        getInstance().logToConsoleWithString("XAIRController (connect)");

        // Connection is asynchronous: this call returns right away, and the device list arrives
        // later in the callback.
        this.xairDeviceScanner.findNearbyBluetoothDevices(new XAIRDeviceScanner.XAIRDeviceScannerCallback() {
            @Override
            public void onBluetoothDevicesFound(List<BluetoothDevice> devices) {
                getInstance().logToConsoleWithString("XAIRController (onBluetoothDevicesFound): " + devices.size() + " devices found.");

                // Connect to the first device that accepts a connection
                for (BluetoothDevice device : devices) {

                    // Devices are tried in the order the scanner returned them, and the loop
                    // breaks at the first success; with three devices where the second connects,
                    // the third is never tried.
                    boolean success = xairDevice.connect(device, context);

                    // If we've connected to a device, stop trying to connect to others
                    if (success) {
                        break;
                    }
                }

                // If we weren't able to connect to a device, trigger the disconnection listeners
                if (!xairDevice.isConnected()) {
                    // Covers both an empty device list and a list where every connect attempt
                    // failed, so listeners always hear an outcome from a scan.
                    xairDevice.notifyListenersDisconnected();
                }
            }
        });
    }

    /**
     * Stops any running scan first so the scanner callback cannot start a new connection after the
     * device has been disconnected.
     */
    public void disconnect() {
        getInstance().logToConsoleWithString("XAIRController (disconnect)");
        this.xairDeviceScanner.stopScanning();

        if (this.xairDevice != null) {
            this.xairDevice.disconnect();
        }
    }

    public boolean getIsConnected() {
        return this.xairDevice.isConnected();
    }

    public boolean isInOfflineMode() {
        return this.xairDevice.isInOfflineMode();
    }

    /**
     * Calling disconnect() first ends both scanning and any live connection before the device
     * switches to offline mode.
     */
    public void startInOfflineMode() {
        // Stop looking for devices so we don't connect to another
        disconnect();

        xairDevice.startInOfflineMode();
    }

    /**
     * Uses the same test as getIsConnected(), so in offline mode, where the device is not
     * connected, values are not sent.
     */
    public boolean canSendValues() {
        return this.xairDevice.isConnected();
    }

    public String getMacAddress() {
        return this.xairDevice.getMacAddress();
    }

    /**
     * A concrete class with empty bodies rather than an interface, so a subclass overrides only
     * the events it cares about; instances are registered on the XAIRDevice, which calls them.
     */
    public static class EventListener {
        public void onConnected() {}
        public void onDisconnected() {}
        public void onMetersUpdated() {}

        public void commandReceived(XAIRCommand command) {}
        public void commandErrorReceived(XAIRCommand command) {}
    }

    // region Send Commands

    public void sendChannelBalanceCommand(int channelNum, float value) {
        // The client encodes the command and reports whether it queued anything; sendQueuedPackets
        // runs only on true, so a false return sends nothing and leaves nothing new in the queue.
        if (xairClient.queueChannelPanCommandPackets(channelNum, value)) {
            sendQueuedPackets();
        }
    }

    public void sendChannelGainControlCommand(int channelNum, float value) {
        if (xairClient.queueChannelGainControlCommandPackets(channelNum, value)) {
            sendQueuedPackets();
        }
    }

    public void sendChannelHPFControlCommand(int channelNum, boolean isOn, int value) {
        if (xairClient.queueChannelHPFControlCommandPackets(channelNum, isOn, value)) {
            sendQueuedPackets();
        }
    }

    public void sendChannelLabelControlCommand(int channelNum, String label) {
        if (xairClient.queueChannelLabelControlCommandPackets(channelNum, label)) {
            sendQueuedPackets();
        }
    }

    public void sendChannelIconIDControlCommand(int channelNum, int iconID) {
        if (xairClient.queueChannelIconIdControlCommandPackets(channelNum, iconID)) {
            sendQueuedPackets();
        }
    }

    public void sendChannelMasterControlCommand(int channelNum, int busNum, float sliderValue) {
        if (xairClient.queueChannelMasterControlCommandPackets(channelNum, busNum, sliderValue)) {
            sendQueuedPackets();
        }
    }

    public void sendChannelMuteCommand(int channelNum, boolean isOn) {
        if (xairClient.queueChannelMuteCommandPackets(channelNum, isOn)) {
            sendQueuedPackets();
        }
    }

    public void sendChannelSoloCommand(int channelNum, boolean isOn) {
        if (xairClient.queueChannelSoloCommandPackets(channelNum, isOn)) {
            sendQueuedPackets();
        }
    }

    /**
     * The PEQ and GEQ update methods use the same gate: the client updates its band state and
     * queues packets, and the device then sends them.
     */
    public void updatePeqGaindB(int channelNum, int peqNum, float gain) {
        if (xairClient.updatePeqGaindB(channelNum, peqNum, gain)) {
            sendQueuedPackets();
        }
    }

    public void updatePeqQValue(int channelNum, int peqNum, float Q) {
        if (xairClient.updatePeqQValue(channelNum, peqNum, Q)) {
            sendQueuedPackets();
        }
    }

    public void updatePeqFrequency(int channelNum, int peqNum, int frequency) {
        if (xairClient.updatePeqFrequency(channelNum, peqNum, frequency)) {
            sendQueuedPackets();
        }
    }

    /**
     * The raw slider position and screen orientation are passed through unchanged, so the mapping
     * from slider to frequency is done by the client.
     */
    public void updateLinearScalePeqFrequency(int channelNum, int peqNum, float sliderPosition, boolean isPortrait) {
        if (xairClient.updateLinearScalePeqFrequency(channelNum, peqNum, sliderPosition, isPortrait)) {
            sendQueuedPackets();
        }
    }

    /**
     * This overload resets one PEQ band, while the one-argument overload below resets the whole
     * channel's PEQ.
     */
    public void resetPEQ(int channelNum, int peqNum) {
        if (xairClient.resetPEQForPEQId(channelNum, peqNum)) {
            sendQueuedPackets();
        }
    }

    public void resetPEQ(int channelNum) {
        if (xairClient.resetPEQ(channelNum)) {
            sendQueuedPackets();
        }
    }

    public void updateGeqGaindB(int channelNum, int geqNum, float gain) {
        if (xairClient.updateGeqGaindB(channelNum, geqNum, gain)) {
            sendQueuedPackets();
        }
    }

    public void updateGeqQValue(int channelNum, int geqNum, float Q) {
        if (xairClient.updateGeqQValue(channelNum, geqNum, Q)) {
            sendQueuedPackets();
        }
    }

    public void updateGeqFrequency(int channelNum, int geqNum, int frequency) {
        if (xairClient.updateGeqFrequency(channelNum, geqNum, frequency)) {
            sendQueuedPackets();
        }
    }

    public void updateLinearScaleGeqFrequency(int channelNum, int geqNum, float sliderPosition, boolean isPortrait) {
        if (xairClient.updateLinearScaleGeqFrequency(channelNum, geqNum, sliderPosition, isPortrait)) {
            sendQueuedPackets();
        }
    }

    public void resetGEQ(int channelNum, int geqNum) {
        if (xairClient.resetGEQForGEQId(channelNum, geqNum)) {
            sendQueuedPackets();
        }
    }

    public void resetGEQ(int channelNum) {
        if (xairClient.resetGEQ(channelNum)) {
            sendQueuedPackets();
        }
    }

    public void sendChannelPhaseCommand(int channelNum, boolean isOn) {
        if (xairClient.queueChannelPhaseCommandPackets(channelNum, isOn)) {
            sendQueuedPackets();
        }
    }

    public void sendChannelPhantomPowerCommand(int channelNum, boolean isOn) {
        if (xairClient.queueChannelPhantomPowerCommandPackets(channelNum, isOn)) {
            sendQueuedPackets();
        }
    }

    public void sendChannelLimiterCommand(int channelNum, float value) {
        if (xairClient.queueChannelLimiterCommandPackets(channelNum, value)) {
            sendQueuedPackets();
        }
    }

    public void sendChannelCompressorCommand(int channelNum, float value) {
        if (xairClient.queueChannelCompressorCommandPackets(channelNum, value)) {
            sendQueuedPackets();
        }
    }

    public void sendFXSetupCommandForValue1(int channelNum, int value) {
        if (xairClient.queueFXSetupCommandPacketsForValue1(channelNum, value)) {
            sendQueuedPackets();
        }
    }

    public void sendFXSetupCommandForValue2(int channelNum, int value) {
        if (xairClient.queueFXSetupCommandPacketsForValue2(channelNum, value)) {
            sendQueuedPackets();
        }
    }

    public void sendFXLoadPresetCommand(int fxId, int presetId) {
        if (xairClient.queueFXLoadPresetCommandPackets(fxId, presetId)) {
            sendQueuedPackets();
        }
    }

    public void sendUpdateFXChannelMutesCommand(boolean isMuted) {
        if (xairClient.queueUpdateFXChannelMutesCommandPackets(isMuted)) {
            sendQueuedPackets();
        }
    }

    /**
     * Only a request is queued here; any answer from the mixer comes back later through the
     * EventListener commandReceived or commandErrorReceived callbacks.
     */
    public void sendGetSettingCommand(int setting) {
        if (xairClient.queueGetSettingCommandPackets(setting)) {
            sendQueuedPackets();
        }
    }

    /**
     * The setting value is a single byte, so callers must fit it into the range -128 to 127 before
     * calling.
     */
    public void sendSettingCommand(int setting, byte value) {
        if (xairClient.queueSettingByteCommandPackets(setting, value)) {
            sendQueuedPackets();
        }
    }

    public void sendFactoryResetCommand() {
        if (xairClient.queueFactoryResetCommandPackets()) {
            sendQueuedPackets();
        }
    }

    public void sendSaveSnapShotCommand(String newName, int bankValue) {
        if (xairClient.queueSaveSnapShotCommandPackets(newName, bankValue)) {
            sendQueuedPackets();
        }
    }

    public void sendUpdateSnapShotCommand(String newName, int bankValue) {
        if (xairClient.queueUpdateSnapShotCommandPackets(newName, bankValue)) {
            sendQueuedPackets();
        }
    }

    public void sendLoadSnapShotCommand(int bankValue) {
        if (xairClient.queueLoadSnapShotCommandPackets(bankValue)) {
            sendQueuedPackets();
        }
    }

    public void sendLoadDefaultSnapShotCommand() {
        if (xairClient.queueLoadDefaultSnapShotCommandPackets()) {
            sendQueuedPackets();
        }
    }

    public void sendDeleteSnapShotCommand(int bankValue) {
        if (xairClient.queueDeleteSnapShotCommandPackets(bankValue)) {
            sendQueuedPackets();
        }
    }

    public void updateIsOnState(int channelNum, boolean isOn) {
        if (xairClient.queueUpdateChannelOnCommandPackets(channelNum, isOn)) {
            sendQueuedPackets();
        }
    }

    public void updateIsLeftOnState(int channelNum, boolean isOn) {
        if (xairClient.queueUpdateChannelLeftOnCommandPackets(channelNum, isOn)) {
            sendQueuedPackets();
        }
    }

    public void updateIsRightOnState(int channelNum, boolean isOn) {
        if (xairClient.queueUpdateChannelRightOnCommandPackets(channelNum, isOn)) {
            sendQueuedPackets();
        }
    }

    /**
     * Goes straight to the device without the client queue step, unlike the command methods above.
     */
    public void updateMixerState() {
        this.xairDevice.updateMixerState();
    }

    public void updateSnapShotNames() {
        this.xairDevice.updateSnapShotNames();
    }

    public void setOutputChannelId(int outputChannelId) {
        if (xairClient.queueSelectOutputChannelCommandPackets(outputChannelId)) {
            sendQueuedPackets();
        }
    }

    public void recordTempoTap() {
        if (xairClient.queueTempoTapCommandPackets()) {
            sendQueuedPackets();
        }
    }

    /**
     * Sends the full preset together with the left, right and phantom power on states in one
     * queued batch.
     */
    public void loadInputChannelPreset(int outputChannelId, int inputPresetId, int inputTypeId, boolean isLeftOn, boolean isRightOn, boolean isPhantomPowerOn) {
        if (xairClient.queueInputChannelStateWithOnStatesCommandPackets(outputChannelId, inputPresetId, inputTypeId, isLeftOn, isRightOn, isPhantomPowerOn)) {
            sendQueuedPackets();
        }
    }

    public void loadInputChannelPreset(int outputChannelId, int libraryChannelId) {
        // Two sends can happen here: first the preset state, then a label update, and the label
        // step runs even if this first queue call returned false.
        if (xairClient.queueInputChannelStateCommandPackets(outputChannelId, libraryChannelId)) {
            sendQueuedPackets();
        }

        // Update the channel's label to match the library channel's label
        String channelLabel = null;

        // If we weren't provided an actual library channel, use the channel's current label
        if (libraryChannelId != 0) {
            // A nonzero id takes the label from the library preset; id 0 means no library channel,
            // so the channel's current label is sent again.
            channelLabel = xairClient.getInputChannelPresetLabelWithPresetId(libraryChannelId);
        } else {
            channelLabel = xairClient.getChannelLabel(outputChannelId);
        }

        // A null label skips the label command entirely, so no empty label is sent.
        if (channelLabel != null && xairClient.queueChannelLabelControlCommandPackets(outputChannelId, channelLabel)) {
            sendQueuedPackets();
        }
    }

    /**
     * After the load packets are sent, each of the six channels' label and icon are read from the
     * named snapshot one second later, queued and sent. new Handler() binds to the calling thread's
     * Looper, so this must be called from a thread that has one, such as the main thread;
     * otherwise Android throws.
     */
    public void loadInternalSnapshot(final String selectedSnapshotName) {
        if (xairClient.queueLoadInternalSnapshotCommandPackets(selectedSnapshotName)) {
            sendQueuedPackets();

            Handler handler = new Handler();
            // The delay is 1000 ms, after the load packets have been handed to the device.
            handler.postDelayed(new Runnable() {
                public void run() {
                    // Update local channel data for each channel
                    for (int channelID = 0; channelID < 6; channelID++) {
                        // Load the channel's label and icon file (formatted)
                        byte[] formattedCommandData = xairClient.loadInternalSnapshotChannelsFormatted(selectedSnapshotName, channelID);

                        // Split the decoded text into its label and icon parts
                        String formattedCommandString = new String(formattedCommandData);
                        // The regex escapes the dollar signs, so the separator is the literal text
                        // #$#$; for example "#$#$Vocal#$#$3" splits into "", "Vocal" and "3".
                        String[] dataComponents = formattedCommandString.split("#\\$#\\$");
                        // Drops the first piece, the text before the first separator, so for the
                        // example above the array becomes "Vocal" and "3".
                        dataComponents = Arrays.copyOfRange(dataComponents, 1, dataComponents.length);
                        String newLabel = dataComponents[0];
                        // The second piece must be a decimal integer; otherwise Integer.parseInt
                        // throws NumberFormatException inside the posted Runnable.
                        int iconId = Integer.parseInt(dataComponents[1]);

                        // Label and icon are queued together for each channel and sent per
                        // channel, so six channels give up to six sends.
                        if (xairClient.queueChannelLabelWithIconCommandPackets(channelID, newLabel, iconId)) {
                            sendQueuedPackets();
                        }
                    }
                }
            }, 1000);
        }
    }

    public void resetChannelSettings() {
        if (xairClient.queueResetChannelsSettingsCommandPackets()) {
            sendQueuedPackets();
        }
    }

    public void updateDeviceName(String customDeviceName) {
        if (xairClient.queueUpdateDeviceNameCommandPackets(customDeviceName)) {
            sendQueuedPackets();
        }
    }

    public void sendMidiDumpCommand() {
        // Although the client method is named send, it is used like the queue methods: its boolean
        // decides whether the device sends the queued packets.
        if (xairClient.sendMidiDumpCommand()) {
            sendQueuedPackets();
        }
    }

    public void updateUSBStreamingMode(boolean isDualMode) {
        if (xairClient.updateUSBStreamingMode(isDualMode)) {
            sendQueuedPackets();
        }
    }

    public void updateMon12Routing(int monitorOutMonitorSendChannel12) {
        if (xairClient.updateMon12Routing(monitorOutMonitorSendChannel12)) {
            sendQueuedPackets();
        }
    }

    public void updateChannel56USB12(boolean inputChannel56USBTo12) {
        if (xairClient.updateChannel56USB12(inputChannel56USBTo12)) {
            sendQueuedPackets();
        }
    }

    public void updateChannel78USB34(boolean inputChannel78USBTo34) {
        if (xairClient.updateChannel78USB34(inputChannel78USBTo34)) {
            sendQueuedPackets();
        }
    }

    public void updateMonStereoLink(boolean monitorOutMonitorSendPairSend1234) {
        if (xairClient.updateMonStereoLink(monitorOutMonitorSendPairSend1234)) {
            sendQueuedPackets();
        }
    }

    public void updateHPUseMon(boolean headphoneUseMon) {
        if (xairClient.updateHPUseMon(headphoneUseMon)) {
            sendQueuedPackets();
        }
    }

    public void updateHPUsePost(boolean headphoneUsePost) {
        if (xairClient.updateHPUsePost(headphoneUsePost)) {
            sendQueuedPackets();
        }
    }

    public void updateMain10dBVPad(boolean mainValue) {
        if (xairClient.updateMain10dBVPad(mainValue)) {
            sendQueuedPackets();
        }
    }

    public void updateMon10dBVPad(boolean monValue) {
        if (xairClient.updateMon10dBVPad(monValue)) {
            sendQueuedPackets();
        }
    }

    public void updateSnapshotScope(boolean includeInput, boolean includeFx, boolean includeMain, boolean includeMon, boolean includeRouting) {
        // All five scope flags go out in one call, so a change to one flag resends the current
        // values of the other four.
        if (xairClient.updateSnapshotScope(includeInput, includeFx, includeMain, includeMon, includeRouting)) {
            sendQueuedPackets();
        }
    }

    public void updateFXOutputRouting(int fxId, boolean main, boolean mon1, boolean mon2) {
        if (xairClient.updateFXOutputRouting(fxId, main, mon1, mon2)) {
            sendQueuedPackets();
        }
    }

    // endregion Send Commands

    public XAIRClient getXairClient() {
        // Returns the shared client, so callers can read mixer state such as channel labels
        // directly.
        return this.xairClient;
    }

    // region Event Listeners

    public void addListener(XAIRController.EventListener eventListener) {
        // Listeners live on the device, which raises the connection, meter and command events.
        this.xairDevice.addListener(eventListener);
    }

    public void removeListener(XAIRController.EventListener eventListener) {
        this.xairDevice.removeListener(eventListener);
    }

    // endregion Event Listeners

    // region Private methods

    private void sendQueuedPackets() {
        // The single path from the client's packet queue to the Bluetooth device; every
        // queue-then-send method above ends here.
        this.xairDevice.sendQueuedPackets();
    }

    // endregion Private methods

    // region Helpers

    private static UUID getUuidFromByteArray(byte[] bytes) {
        // ByteBuffer reads big-endian, so the first eight bytes become the most significant half
        // and the next eight the least; for bytes 00 through 0F the high half is
        // 0x0001020304050607. Fewer than 16 bytes throws BufferUnderflowException, and any bytes
        // after 16 are ignored.
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        long high = byteBuffer.getLong();
        long low = byteBuffer.getLong();
        return new UUID(high, low);
    }

    /**
     * Set by initializeUuids() in the constructor and then passed to the scanner and the device in
     * initialize(Context).
     */
    private UUID characteristicUuid;
    private UUID serviceUuid;

    private void initializeUuids() {
        // Both UUIDs come from the client as 16-byte arrays and are converted here with the same
        // byte order.
        this.characteristicUuid = getUuidFromByteArray(XAIRClient.CharacteristicUUID());
        this.serviceUuid = getUuidFromByteArray(XAIRClient.ServiceUUID());
    }

    private String findOrCreatePersistentDirectory(Context context) {
        // Retrieve the app's internal file directory
        String directoryPath = context.getFilesDir().getAbsolutePath() + File.separator + "mixer_states";
        // The directory lives under the app's internal files directory in a subdirectory named
        // mixer_states.
        File directory = new File(directoryPath);

        // If the directory doesn't exist, try to create it
        if (!directory.exists()) {
            // mkdirs also creates any missing parent directories and returns false when creation
            // fails.
            if (directory.mkdirs()) {
                return directory.getAbsolutePath();
            } else {
                // A failed creation is reported as null rather than as an exception, and
                // initialize passes it on to the client unchanged.
                return null;
            }
        } else {
            return directory.getAbsolutePath();
        }
    }

    /**
     * Has package access and writes a debug-level entry to Logcat under the tag XAIRController.
     */
    void logToConsoleWithString(String logString) {
        Map<Object, Object> logInfo = new HashMap<Object, Object>();
        logInfo.put("Console Log", logString);
        Log.d(Tag, logString);
    }

    // endregion Helpers
}
