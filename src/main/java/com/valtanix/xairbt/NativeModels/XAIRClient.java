/*
 * Bridges the Android app to a native mixer-control library that is loaded in the static
 * initializer. Static natives expose protocol constants, channel and band ids and value limits.
 * Instance natives run on one lazily created singleton and queue command packets, take in received
 * bytes and read back mixer state. Nested enums map the app's input and output buses to channel
 * ids fetched from those natives, and received commands reach one static OnCommandReceivedListener
 * through three private dispatchers. Small Java wrappers turn native byte arrays into Strings and
 * a Date, and cached arrays translate between EQ band positions and band ids.
 */
package com.valtanix.xairbt.NativeModels;

import android.util.Log;

import com.valtanix.xairbt.R;

import java.util.Date;

/**
 * Mixes static natives, which work without an instance, with instance natives reached through
 * getInstance; the instance exists to own the handle returned by createXAIRClient.
 */
public class XAIRClient {

    /**
     * Log tag from the simple class name, so every Log call in this class is tagged "XAIRClient".
     */
    private static String TAG = XAIRClient.class.getSimpleName();

    /**
     * Set by the first getInstance call and reused afterwards; nothing in this class resets it.
     */
    private static XAIRClient XAIRClientInstance;

    /**
     * Receives the commands coming from the mixer, including handshake commands and commands
     * that carry an error code.
     */
    public interface OnCommandReceivedListener {
        /**
         * Called instead of onCommandReceived when a non-handshake command has a non-zero error
         * code, so a given command reaches only one of the two.
         */
        public void onCommandErrorReceived(XAIRCommand command);
        /**
         * Called for non-handshake commands whose getErrorCode() is 0.
         */
        public void onCommandReceived(XAIRCommand command);
        /**
         * Receives commands routed through onHandshakeCommandReceived, which does no error-code
         * check.
         */
        public void onHandShakeCommandReceived(XAIRCommand command);
        /**
         * Receives commands routed through onHandshakeReplyCommandReceived, likewise with no
         * error-code check.
         */
        public void onHandShakeReplyCommandReceived(XAIRCommand command);
    }

    /**
     * Input sources shown by the app, each with a display label and a mixer channel id looked up
     * from the native library.
     */
    public enum InputBus {
        BUS_1("1"),
        BUS_2("2"),
        BUS_3("3"),
        BUS_4("4"),
        BUS_5("5/6"),
        BUS_6("7/8"),
        BUS_BTUSB("BT/USB");

        /**
         * Display text, not a channel id; the fifth and sixth constants carry the paired labels
         * "5/6" and "7/8", so the label does not follow the constant's position.
         */
        private String indexString;

        private InputBus(String indexString) {
            this.indexString = indexString;
        }

        public String getIndexString() {
            return indexString;
        }

        /**
         * Calls the native id function on every call instead of caching. Each of the seven
         * constants has its own case, so no constant reaches the -1 default, which only gives the
         * switch a return on every path as Java requires.
         */
        public int getChannelId() {
            switch (this) {
                case BUS_1:
                    return XAIRClient.InputChannel1Id();
                case BUS_2:
                    return XAIRClient.InputChannel2Id();
                case BUS_3:
                    return XAIRClient.InputChannel3Id();
                case BUS_4:
                    return XAIRClient.InputChannel4Id();
                case BUS_5:
                    return XAIRClient.InputChannel5Id();
                case BUS_6:
                    return XAIRClient.InputChannel6Id();
                case BUS_BTUSB:
                    return XAIRClient.InputChannelBTUSBId();
                default:
                    return -1;
            }
        }

    }

    /**
     * Output buses with their native channel id and UI resources. The ids are fetched while the
     * enum initializes, and calling a static method of XAIRClient first initializes XAIRClient, so
     * its loadLibrary block runs before these native calls.
     */
    public enum OutputBus {
        MAIN(XAIRClient.LRBusChannelId(), R.string.main_out, R.string.main, R.color.white, R.color.grey3),
        MON1(XAIRClient.AUXBusChannel1Id(), R.string.monitor_1, R.string.mon1, R.color.aux1, R.color.aux1Shade),
        MON2(XAIRClient.AUXBusChannel2Id(), R.string.monitor_2, R.string.mon2, R.color.aux2, R.color.aux2Shade),
        FX1(XAIRClient.FXBusChannel1Id(), R.string.effect_1, R.string.fx1, R.color.fx1, R.color.fx1Shade),
        FX2(XAIRClient.FXBusChannel2Id(), R.string.effect_2, R.string.fx2, R.color.fx2, R.color.fx2Shade);

        /**
         * Fixed when the enum initializes; if the library returned one id for two buses,
         * GetOutputBus would resolve both to whichever comes first in its check order.
         */
        int channelId;
        int longNameResourceId;
        int shortNameResourceId;
        int primaryColourResourceId;
        int secondaryColourResourceId;

        private OutputBus(int channelId, int longNameResourceId, int shortNameResourceId, int primaryColourResourceId, int secondaryColourResourceId) {
            this.channelId = channelId;
            this.longNameResourceId = longNameResourceId;
            this.shortNameResourceId = shortNameResourceId;
            this.primaryColourResourceId = primaryColourResourceId;
            this.secondaryColourResourceId = secondaryColourResourceId;
        }

        /**
         * Reverse lookup by channel id, tested in the order MAIN, MON1, MON2, FX1, FX2. An id that
         * matches none of them, such as an input channel id or -1, returns MAIN rather than null.
         */
        public static OutputBus GetOutputBus(int channelId) {

            if (channelId == OutputBus.MAIN.getChannelId()) {
                return OutputBus.MAIN;
            } else if (channelId == OutputBus.MON1.getChannelId()) {
                return OutputBus.MON1;
            } else if (channelId == OutputBus.MON2.getChannelId()) {
                return OutputBus.MON2;
            } else if (channelId == OutputBus.FX1.getChannelId()) {
                return OutputBus.FX1;
            } else if (channelId == OutputBus.FX2.getChannelId()) {
                return OutputBus.FX2;
            } else {
                return OutputBus.MAIN;
            }

        }

        public int getChannelId() {
            return channelId;
        }

        /**
         * Stores Android resource ids only; callers resolve them to text or colours with a
         * Context.
         */
        public int getLongNameResourceId() {
            return longNameResourceId;
        }

        public int getShortNameResourceId() {
            return shortNameResourceId;
        }

        public int getPrimaryColourResourceId() {
            return primaryColourResourceId;
        }

        public int getSecondaryColourResourceId() {
            return secondaryColourResourceId;
        }
    }

    /**
     * One listener for the whole process; each setOnCommandReceivedListener call replaces it, and
     * while it is null the dispatchers deliver nothing.
     */
    private static OnCommandReceivedListener onCommandReceivedListener;

    /**
     * Lazily built caches of band ids in position order; the array index of a band id is the
     * position used by getPeqId, getPeqIndex and the GEQ equivalents.
     */
    private static int[] peqFrequenciesArray;
    private static int[] geqFrequenciesArray;

    /**
     * Builds the cache first, so this may be the first call made; with the four ids listed in
     * setPeqFrequenciesArray it returns 4.
     */
    public static int getPeqCount() {
        setPeqFrequenciesArray();
        return peqFrequenciesArray.length;
    }

    /**
     * Maps a position to a band id: getPeqId(0) returns PEQIDLow() and getPeqId(3) returns
     * PEQIDHigh(), while a position of 4 or more is logged and gives -1.
     */
    public static int getPeqId(int index) {
        setPeqFrequenciesArray();
        if(index >= peqFrequenciesArray.length){
            Log.e(TAG, "getPeqId out of bounds index: " + index + ", length: " + peqFrequenciesArray.length);
            return -1;
        }
        return peqFrequenciesArray[index];
    }

    /**
     * Inverse of getPeqId by linear search, returning the first matching position;
     * getPeqIndex(PEQIDHighMid()) returns 2, and an id not in the cache is logged and gives -1.
     */
    public static int getPeqIndex(int peqId) {
        setPeqFrequenciesArray();
        for(int i = 0; i < peqFrequenciesArray.length; i++){
            if(peqId == peqFrequenciesArray[i]){
                return i;
            }
        }
        Log.e(TAG, "getPeqIndex can't find id: " + peqId);
        return -1;
    }

    /**
     * Fills the cache only when it is null or empty, so the native id calls run once and later
     * calls reuse the array; the order listed here fixes every PEQ position used above.
     */
    private static void setPeqFrequenciesArray(){
        if(peqFrequenciesArray == null || peqFrequenciesArray.length == 0){
            peqFrequenciesArray = new int[] {
                    PEQIDLow(),
                    PEQIDLowMid(),
                    PEQIDHighMid(),
                    PEQIDHigh()
            };
        }
    }

    /**
     * Nine ids are listed in setGeqFrequenciesArray, so this returns 9.
     */
    public static int getGeqCount() {
        setGeqFrequenciesArray();
        return geqFrequenciesArray.length;
    }

    /**
     * Position 0 gives GEQIDFrequency63() and position 8 gives GEQIDFrequency16000(); 9 or more is
     * logged and gives -1.
     */
    public static int getGeqId(int index) {
        setGeqFrequenciesArray();
        if(index >= geqFrequenciesArray.length){
            Log.e(TAG, "getGeqId out of bounds index: " + index + ", length: " + geqFrequenciesArray.length);
            return -1;
        }
        return geqFrequenciesArray[index];
    }

    /**
     * Linear search like getPeqIndex; GEQIDFrequency1000() maps to position 4, and an unknown id
     * is logged and gives -1.
     */
    public static int getGeqIndex(int geqId) {
        setGeqFrequenciesArray();
        for(int i = 0; i < geqFrequenciesArray.length; i++){
            if(geqId == geqFrequenciesArray[i]){
                return i;
            }
        }
        Log.e(TAG, "getGeqIndex can't find id: " + geqId);
        return -1;
    }

    /**
     * Compares the id with the four native input type ids and returns the matching string
     * resource. Any other id gives 0, which Android never assigns as a resource id, so a caller
     * has to check for 0 before looking the string up.
     */
    public static int getInputTypeName(int inputTypeId) {
        if(inputTypeId == InputTypeDynamicMic()) {
            return R.string.dynamic_microphone;
        }else if(inputTypeId == InputTypeCondensorMic()){
            return R.string.condenser_microphone;
        }else if(inputTypeId == InputTypeLineInstrument()){
            return R.string.line_instrument;
        }else if(inputTypeId == InputTypeGuitarOrBass()) {
            return R.string.guitar_or_bass;
        }else {
            return 0;
        }
    }

    /**
     * Same four-way comparison as getInputTypeName, but an unmatched id falls back to the
     * transparent drawable, so the result is always a real resource.
     */
    public static int getInputTypeIcon(int inputTypeId) {
        if(inputTypeId == InputTypeDynamicMic()) {
            return R.drawable.input_icon_100;
        }else if(inputTypeId == InputTypeCondensorMic()){
            return R.drawable.input_icon_103;
        }else if(inputTypeId == InputTypeLineInstrument()){
            return R.drawable.input_icon_403;
        }else if(inputTypeId == InputTypeGuitarOrBass()){
            return R.drawable.input_icon_300;
        }else {
            return R.drawable.transparent;
        }
    }

    /**
     * Same lazy fill as setPeqFrequenciesArray; the nine ids run from GEQIDFrequency63 to
     * GEQIDFrequency16000, and that order defines every GEQ position.
     */
    private static void setGeqFrequenciesArray(){
        if(geqFrequenciesArray == null || geqFrequenciesArray.length == 0) {

            geqFrequenciesArray = new int[]{
                    GEQIDFrequency63(),
                    GEQIDFrequency125(),
                    GEQIDFrequency250(),
                    GEQIDFrequency500(),
                    GEQIDFrequency1000(),
                    GEQIDFrequency2000(),
                    GEQIDFrequency4000(),
                    GEQIDFrequency8000(),
                    GEQIDFrequency16000()
            };

        }
    }

    /**
     * The first call runs the private constructor, which also creates the native client; every
     * later call returns that same object.
     */
    public static XAIRClient getInstance() {
        if (XAIRClientInstance == null) {
            XAIRClientInstance = new XAIRClient();
        }
        return XAIRClientInstance;
    }

    /**
     * Static, so a listener can be set before or without getInstance.
     */
    public static void setOnCommandReceivedListener(OnCommandReceivedListener onCommandReceivedListener) {
        XAIRClient.onCommandReceivedListener = onCommandReceivedListener;
    }

    static {
        // Runs once on class initialization, before any native method of this class or its nested
        // enums executes. If the library can't be loaded, initialization fails with
        // UnsatisfiedLinkError and later uses of the class fail with NoClassDefFoundError.
        System.loadLibrary("com_valtanix_xairbt");
    }

    /**
     * Private, so getInstance is the only way to obtain a client; keeps the handle returned by
     * createXAIRClient.
     */
    private XAIRClient() {
        xAIRClientPointer = createXAIRClient();
    }

    /**
     * Instance field initializers run before the constructor body wherever they appear in the
     * source, so this 0 is assigned first and then replaced by the handle, not the other way
     * round.
     */
    private long xAIRClientPointer = 0;

    /**
     * Dispatches a non-handshake command: it is logged with its type, then sent to
     * onCommandErrorReceived when getErrorCode() is non-zero, say 3, or to onCommandReceived when
     * it is 0. With no listener set, the command is only logged.
     */
    private static void onCommandReceived(XAIRCommand xAIRCommand) {
        Log.d(TAG, "onCommandReceived: "+ Integer.toString(xAIRCommand.getCommandType()));
        if (XAIRClient.onCommandReceivedListener != null) {
            if(xAIRCommand.getErrorCode() != 0) {
                onCommandReceivedListener.onCommandErrorReceived(xAIRCommand);
            }else {
                onCommandReceivedListener.onCommandReceived(xAIRCommand);
            }
        }
    }

    /**
     * Forwards a handshake command unchanged; unlike onCommandReceived it neither logs nor checks
     * the error code.
     */
    private static void onHandshakeCommandReceived(XAIRCommand command) {
        if (onCommandReceivedListener != null) {
            onCommandReceivedListener.onHandShakeCommandReceived(command);
        }
    }

    /**
     * Same forwarding for handshake replies; without a listener the command is dropped without a
     * log entry.
     */
    private static void onHandshakeReplyCommandReceived(XAIRCommand command) {
        if (onCommandReceivedListener != null) {
            onCommandReceivedListener.onHandShakeReplyCommandReceived(command);
        }
    }

    /**
     * Returns the handle that the constructor stores in xAIRClientPointer.
     */
    private native long createXAIRClient();
    private native void freeXAIRClient();

    /**
     * Static natives that need no instance; several take a channel or master id, so their limits
     * may differ from one channel to another.
     */
    public static native float LinearScaleValueToEQFrequency(float linearScaleValue, int minFrequency, boolean useNonLinearFrequencies, boolean logarithmicScale);
    public static native float LinearScaleVolumeTodB(float linearScaleValue);
    public static native int MaxCompressordB(int channelId);
    public static native int MaxFXValue1(int fxChannelId);
    public static native int MaxFXValue2(int presetId);
    public static native float MaxGEQQValue();
    public static native int MaxGEQdB();
    public static native int MaxGainReduction();
    public static native int MaxGaindB(int channelId);
    public static native int MaxHPFFrequency(int channelId);
    public static native int MaxLimiterdB(int channelId);
    public static native int MaxLinearScaleValue();
    public static native int MaxMasterdB(int channelId, int masterId);
    public static native int MaxMeterdB(int channelId);
    public static native int MaxPEQFrequency(int channelId);
    public static native float MaxPEQQValue();
    public static native int MaxPEQdB();
    public static native int MaxPandB(int channelId);
    public static native int MinCompressordB(int channelId);
    public static native int MinFXValue1(int fxChannelId);
    public static native int MinFXValue2(int presetId);
    public static native float MinGEQQValue();
    public static native int MinGEQdB();
    public static native int MinGainReduction();
    public static native int MinGaindB(int channelId);
    public static native int MinHPFFrequency(int channelId);
    public static native int MinLimiterdB(int channelId);
    public static native int MinLinearScaleValue();
    public static native int MinMasterdB(int channelId, int masterId);
    public static native int MinMeterdB(int channelId);
    public static native int MinPEQFrequency(int channelId);
    public static native float MinPEQQValue();
    public static native int MinPEQdB();
    public static native int MinPandB(int channelId);

    /**
     * Instance natives from here on are called on the singleton, whose constructor has already
     * stored the native handle.
     */
    public native void setPersistentDirectoryPath(String persistentDirectoryPath);

    /**
     * Takes an explicit length with the array, so a caller can pass a buffer that holds fewer
     * valid bytes than its size; getQueuedPacketData takes a caller-supplied XAIRPacket and
     * returns a boolean.
     */
    public native void addPacketData(byte[] bytes, int length);
    public native boolean getQueuedPacketData(XAIRPacket xAIRPacket);
    public native void updateMtuSize(int mtuSize);
    public native void updateMeters();

    public native boolean loadCurrentMixerState();

    public native boolean queueUpdateDeviceNameCommandPackets(String deviceName);
    public native boolean queueLoadSnapShotCommandPackets(int index);
    public native boolean queueSaveSnapShotCommandPackets(String name, int index);
    public native boolean queueUpdateSnapShotCommandPackets(String name, int index);
    public native boolean queueDeleteSnapShotCommandPackets(int index);
    public native boolean queueSnapShotNamesCommandPackets();
    public native boolean queueUpdateChannelOnCommandPackets(int channelId, boolean isOn);
    public native boolean queueUpdateChannelLeftOnCommandPackets(int channelId, boolean isOn);
    public native boolean queueUpdateChannelRightOnCommandPackets(int channelId, boolean isOn);
    public native boolean queueInputChannelStateCommandPackets(int channelId, int presetId);
    public native boolean queueInputChannelStateWithOnStatesCommandPackets(int channelId, int presetId, int inputTypeId, boolean isLeftOn, boolean isRightOn, boolean isPhantomPowerOn);
    public native boolean queueChannelGainControlCommandPackets(int controlId, float gain);
    public native boolean queueChannelMasterControlCommandPackets(int controlId, int masterId, float masterGain);
    public native boolean queueChannelLabelControlCommandPackets(int controlId, String label);
    public native boolean queueChannelLabelWithIconCommandPackets(int controlId, String label, int icon);
    public native boolean queueChannelIconIdControlCommandPackets(int controlId, int icon);
    public native boolean queueGetChannelStateCommandPackets(int controlId);
    public native boolean queueGetChannelLabelsCommandPackets();
    public native boolean queueGetMixerStateCommandPackets();
    public native boolean queueChannelPanCommandPackets(int controlId, float panValue);
    public native boolean queueChannelMuteCommandPackets(int controlId, boolean mute);
    public native boolean queueChannelSoloCommandPackets(int controlId, boolean solo);
    public native boolean queueSelectOutputChannelCommandPackets(int controlId);
    public native boolean queueSettingByteCommandPackets(int settingId, byte value);
    public native boolean queueGetSettingCommandPackets(int settingId);
    public native boolean queueResetChannelsSettingsCommandPackets();
    public native boolean queueChannelHPFControlCommandPackets(int controlId, boolean isOn, int value);
    public native boolean queueFactoryResetCommandPackets();
    public native boolean queueChannelCompressorCommandPackets(int controlId, float value);
    public native boolean queueChannelPhantomPowerCommandPackets(int controlId, boolean isOn);
    public native boolean queueChannelLimiterCommandPackets(int controlId, float value);
    public native boolean queueChannelPhaseCommandPackets(int controlId, boolean isOn);
    /**
     * These EQ natives take a band id, not a position; convert a position with getGeqId or
     * getPeqId first.
     */
    public native boolean updateGeqFrequency(int controlId, int geqId, int frequency);
    public native boolean updateGeqGaindB(int controlId, int geqId, float value);
    public native boolean updateGeqQValue(int controlId, int geqId, float value);
    public native boolean updatePeqFrequency(int controlId, int peqId, int frequency);
    public native boolean setChannelPEQFrequency(int controlId, int peqId, int frequency);
    public native boolean updatePeqGaindB(int controlId, int peqId, float value);
    public native boolean updatePeqQValue(int controlId, int peqId, float value);
    public native void setQValuePEQId(int peqId);
    public native boolean resetPEQForPEQId(int controlId, int peqId);
    public native boolean resetPEQ(int controlId);
    public native boolean resetGEQForGEQId(int controlId, int geqId);
    public native boolean resetGEQ(int controlId);
    public native boolean updateUSBStreamingMode(boolean isEnabled);
    public native boolean sendMidiDumpCommand();
    public native boolean queueUpdateFXChannelMutesCommandPackets(boolean isMuted);
    public native boolean updateLinearScaleGeqFrequency(int channelId, int geqId, float linearScaleValue, boolean useNonLinearFrequencies);
    public native boolean updateLinearScalePeqFrequency(int channelId, int peqId, float linearScaleValue, boolean useNonLinearFrequencies);
    public native boolean queueTempoTapCommandPackets();
    public native boolean queueFXLoadPresetCommandPackets(int fxId, int presetId);
    public native boolean queueFXSetupCommandPacketsForValue1(int fxId, int value);
    public native boolean queueFXSetupCommandPacketsForValue2(int fxId, int value);
    public native boolean queueLoadInternalSnapshotCommandPackets(String fileName);
    public native boolean queueLoadDefaultSnapShotCommandPackets();
    public native boolean addInternalSnapshot(String name);
    public native boolean deleteInternalSnapshot(String fileName);
    public native boolean renameInternalSnapshot(String fileName, String newName);
    public native float getChannelPandB(int panId);
    /**
     * Read by isChannelBluetoothUsb to decide whether input channel 5 counts as a Bluetooth/USB
     * channel.
     */
    public native boolean isChannel56Usb12();
    /**
     * Read by isChannelBluetoothUsb for input channel 6 in the same way.
     */
    public native boolean isChannel78Usb34();
    public native float getChannelDelay(int outputChannelId);
    public native float getChannelVolumedBForInputChannelId(int outputId, int inputChannelId);
    public native float getChannelLinearScaleVolumeForInputChannelId(int outputId, int inputChannelId);
    public native boolean[] getAvailableInputTypes(boolean isStereo);
    public native boolean updateChannel56USB12(boolean stereo);
    public native boolean updateChannel78USB34(boolean stereo);
    public native boolean updateFXOutputRouting(int outputBusId, boolean main, boolean mon1, boolean mon2);
    public native boolean getChannelIsLeftConnected(int channelID);
    public native boolean getChannelIsRightConnected(int id);
    public native boolean isDefaultChannelGaindBForGEQId(int controlId, int geqId);
    public native boolean isDefaultChannelQValueForGEQId(int controlId, int geqId);
    public native boolean isDefaultChannelFrequencyForGEQId(int controlId, int geqId);
    public native boolean isDefaultChannelGaindBForPEQId(int controlId, int peqId);
    public native boolean isDefaultChannelQValueForPEQId(int controlId, int peqId);
    public native boolean isDefaultChannelFrequencyForPEQId(int controlID, int peqId);
    public native boolean updateMain10dBVPad(boolean main10dBVPad);
    public native boolean updateMon10dBVPad(boolean mon10dBVPad);
    public native boolean updateHPUsePost(boolean hpUsePost);
    public native boolean updateHPUseMon(boolean hpUseMon);
    public native boolean getChannelIsLeftOn(int id);
    public native boolean getChannelIsRightOn(int id);
    public native boolean updateSnapshotScope(boolean includeInput, boolean includeFx, boolean includeMain, boolean includeMon, boolean includeRouting);
    public native boolean updateMon12Routing(int mon1Or2);
    public native int getSelectedOutputChannelId();
    public native boolean canSelectInputType(int inputTypeId, int channelId);
    public native int getSelectedChannelType(int channelId);
    public native int getNumberOfInputChannelPresets(int inputTypeId);
    public native int getInputChannelPresetIdAtIndex(int index, int inputTypeId);
    public native int getInputChannelPresetIconIdWithPresetId(int presetId);
    public native int getInputChannelPresetIconIdAtIndex(int index, int inputTypeId);
    public native boolean updateMonStereoLink(boolean monitorStereoLink);
    public native boolean isHpUseMon();
    public native boolean isHpUsePost();
    public native boolean isMonStereoLink();
    public native boolean isMain10DBvPad();
    public native boolean isMon10DBvPad();
    public native int getMon12Routing();
    public native boolean isIncludeInputChannelsInSnapshots();
    public native boolean isIncludeFxChannelsInSnapshots();
    public native boolean isIncludeMonChannelsInSnapshots();
    public native boolean isIncludeMainChannelInSnapshots();
    public native boolean isIncludeRoutingInSnapshots();
    public native int getFXTempo();
    public native float getChannelVolumedB(int channelId);
    public native float getChannelMeterdB(int channelId);
    public native float getChannelLeftMeterdB(int channelId);
    public native float getChannelRightMeterdB(int channelId);
    public native float getChannelLeftMeterPeakdB(int channelId);
    public native float getChannelRightMeterPeakdB(int channelId);
    public native float getChannelCompressordB(int channelId);
    public native float getChannelLimiterdB(int channelId);
    public native float getChannelGaindB(int channelId);
    public native float getChannelGaindBForGEQId(int channelId, int geqId);
    public native float getChannelQValueForGEQId(int channelId, int geqId);
    public native int getChannelFrequencyForGEQId(int channelId, int geqId);
    public native float getChannelGaindBForPEQId(int channelId, int peqId);
    public native float getChannelQValueForPEQId(int inputId, int peqId);
    public native int getChannelFrequencyForPEQId(int inputId, int peqId);
    public native boolean getChannelIsMuted(int id);
    public native boolean getChannelIsOn(int id);
    /**
     * Private natives returning raw values; the public wrappers further down turn them into a Date
     * and Strings.
     */
    private native long getInternalSnapshotCreatedAtAtIndex(int index, int sortType, boolean isAscending);
    private native byte[] getInternalSnapshotNameBytesAtIndex(int index, int sortType, boolean isAscending);
    private native byte[] getInternalSnapshotFileNameBytesAtIndex(int index, int sortType, boolean isAscending);
    public native boolean shouldFetchMixerState();
    public native boolean shouldFetchSnapShotNames();
    public native byte[] loadInternalSnapshotChannelsFormatted(String fileName, int channelId);
    public native boolean getChannelIsSolo(int id);
    public native boolean getChannelHasPhantomPower(int id);
    public native boolean getFXChannelEnableMon1(int id);
    public native boolean getFXChannelEnableMon2(int id);
    public native boolean getFXChannelEnableMain(int id);
    public native int getNumberOfInternalSnapshots();
    public native boolean getBTUSBSwitchMode();
    public native boolean getFootSwitchMode();
    public native boolean getMonSwitchMode();
    public native boolean getPhonesOnlySetting();
    public native boolean isSnapshotEmptyAtIndex(int index);
    public native boolean isClientLinkedWithMixerSelectedOutputChannelId();
    public native int getLastLoadedSnapshotIndex();
    public native boolean fXPresetSupportsTempo(int fxId, int value);
    public native int getFXChannelSelectedPreset(int fxId);
    public native boolean IsFXChannelId(int channelId);
    public native boolean IsOutputChannelId(int channelId);
    public native boolean IsInputChannelId(int channelId);
    public native int getNumberOfSnapShots();
    /**
     * Private byte-array getters, each exposed through a String wrapper further down.
     */
    private native byte[] getInputChannelPresetNameBytesAtIndex(int index, int inputTypeId);
    private native byte[] getInputChannelPresetDescriptionBytesAtIndex(int index, int inputTypeId);
    private native byte[] getSnapShotNameBytesAtIndex(int index);
    private native byte[] getInputChannelPresetNameBytesWithPresetId(int presetId);
    private native byte[] getInputChannelPresetLabelBytesWithPresetId(int presetId);
    private native byte[] getInputChannelPresetDescriptionBytesWithPresetId(int presetId);
    public native byte[] getChannelLabelBytes(int channelId);
    public native byte[] getDeviceNameBytes();
    private native byte[] getLastConnectedDeviceIdBytes();
    public native boolean setLastConnectedDeviceId(String deviceId);
    public native int getFirmwareBuildNumber();
    public native boolean getChannelIsHPFOn(int channelId);
    public native int getChannelGainReduction(int channelId);
    public native long getChannelHPFFrequency(int channelId);
    public native int getNextAvailableInputChannelIdOfType(int usbInputType, boolean canUseStereo);
    public native boolean getShouldUseRightOfNextAvailableInputChannelIdOfType(int usbInputType, boolean canUseStereo);
    public native int getSelectedPresetId(int channelId);
    public native int getFXChannelParameter1(int fxId);
    public native int getFXChannelParameter2(int fxId);
    public native int getSelectedPresetIndex(int fxId);
    public native int getChannelIconId(int channelId);
    public native boolean getChannelIsStereo(int channelId);
    public native boolean getChannelIsPhaseInverted(int channelId);
    public native int getProtocolVersionNumber();
    public native boolean isMixerProtocolVersionHigher();
    public native boolean isMixerProtocolVersionLower();
    /**
     * Both are returned as raw byte arrays rather than java.util.UUID objects.
     */
    public static native byte[] CharacteristicUUID();
    public static native byte[] ServiceUUID();
    /**
     * Ids and type values fetched from the native library on every call; code in this class
     * compares ids against these results with ==, as in OutputBus.GetOutputBus and
     * getInputTypeName.
     */
    public static native int AUXBusChannel1Id();
    public static native int AUXBusChannel2Id();
    public static native int CommandTypeChannelCompressor();
    public static native int CommandTypeChannelConnectionState();
    public static native int CommandTypeChannelDelay();
    public static native int CommandTypeChannelGEQ();
    public static native int CommandTypeChannelGain();
    public static native int CommandTypeChannelHPF();
    public static native int CommandTypeChannelLabel();
    public static native int CommandTypeChannelLabels();
    public static native int CommandTypeChannelLimiter();
    public static native int CommandTypeChannelMaster();
    public static native int CommandTypeChannelMute();
    public static native int CommandTypeChannelPEQ();
    public static native int CommandTypeChannelPan();
    public static native int CommandTypeChannelPhantomPower();
    public static native int CommandTypeChannelPhase();
    public static native int CommandTypeChannelSolo();
    public static native int CommandTypeFXChannelState();
    public static native int CommandTypeFXLoadPreset();
    public static native int CommandTypeFXSetup();
    public static native int CommandTypeFXTempo();
    public static native int CommandTypeFactoryReset();
    public static native int CommandTypeGetChannelLabels();
    public static native int CommandTypeGetChannelState();
    public static native int CommandTypeGetSnapShotNames();
    public static native int CommandTypeInputChannelState();
    public static native int CommandTypeMeterRequest();
    public static native int CommandTypeMeterUpdate();
    public static native int CommandTypeMixerState();
    public static native int CommandTypeOutputChannelState();
    public static native int CommandTypeSelectOutputChannel();
    public static native int CommandTypeSetting();
    public static native int CommandTypeSnapShotNames();
    public static native int CommandTypeSnapshotDelete();
    public static native int CommandTypeSnapshotLoad();
    public static native int CommandTypeSnapshotRename();
    public static native int CommandTypeSnapshotSave();
    public static native int FXBusChannel1Id();
    public static native int FXBusChannel2Id();
    public static native int InputChannel1Id();
    public static native int InputChannel2Id();
    public static native int InputChannel3Id();
    public static native int InputChannel4Id();
    public static native int InputChannel5Id();
    public static native int InputChannel6Id();
    public static native int InputChannelBTUSBId();
    public static native int LRBusChannelId();
    public static native int Mon12RouteMon12();
    public static native int Mon12RouteUSB12();
    public static native int Mon12RouteUSB34();
    public static native int MonitorSetting();
    public static native int SettingBTUSBSwitchMode();
    public static native int SettingChannelStates();
    public static native int SettingClientLinkedWithMixerSetting();
    public static native int SettingDeviceName();
    public static native int SettingFootSwitchMode();
    public static native int SettingPhonesOnly();
    public native boolean isUsbStreamingMode();
    public static native String BLEDeviceName();
    public static native int NumberOfFXPresets(int fxChannelId);
    public static native int InputTypeCondensorMic();
    public static native int InputTypeDynamicMic();
    public static native int InputTypeGuitarOrBass();
    public static native int InputTypeLineInstrument();
    /**
     * GEQ band ids, cached in position order by setGeqFrequenciesArray.
     */
    public static native int GEQIDFrequency1000();
    public static native int GEQIDFrequency125();
    public static native int GEQIDFrequency16000();
    public static native int GEQIDFrequency2000();
    public static native int GEQIDFrequency250();
    public static native int GEQIDFrequency4000();
    public static native int GEQIDFrequency500();
    public static native int GEQIDFrequency63();
    public static native int GEQIDFrequency8000();
    /**
     * PEQ band ids, cached in position order by setPeqFrequenciesArray.
     */
    public static native int PEQIDHigh();
    public static native int PEQIDHighMid();
    public static native int PEQIDLow();
    public static native int PEQIDLowMid();
    public static native int InternalSnapshotSortByCreatedAt();
    public static native int InternalSnapshotSortBySnapshotName();
    public native boolean getChannelIsPhantomPowerOn(int channelId);

    public native float getChannelLinearScaleVolume(int id);

    public native float getChannelLinearScaleMeterdB(int id);

    public native float getChannelLinearScaleLeftMeterdB(int id);

    public native float getChannelLinearScaleRightMeterdB(int id);

    public native float getChannelLinearScaleFrequencyForGEQId(int channelId, int geqId, boolean useNonLinearFrequencies);

    public native float getChannelLinearScaleFrequencyForPEQId(int channelId, int peqId, boolean useNonLinearFrequencies);

    /**
     * Raw FX preset text; the public fXPreset* wrappers decode it.
     */
    private native byte[] fXPresetNameBytes(int fxId, int presetId);
    private native byte[] fXPresetParameterNameBytes(int fxId, int presetId, int parameterIndex);
    private native byte[] fXPresetParameterValueBytes(int fxId, int presetId, int parameterIndex, boolean isFXPage);
    
    /**
     * Decodes the native bytes with the platform default charset, which is UTF-8 on Android.
     */
    public String fXPresetName(int fxId, int presetId) {
        byte[] bytes = fXPresetNameBytes(fxId, presetId);
        return new String(bytes);
    }

    public String fXPresetParameterName(int fxId, int presetId, int parameterIndex) {
        byte[] bytes = fXPresetParameterNameBytes(fxId, presetId, parameterIndex);
        return new String(bytes);
    }

    /**
     * isFXPage is passed straight through to the native call, and the result is decoded like the
     * other preset strings.
     */
    public String fXPresetParameterValue(int fxId, int presetId, int parameterIndex, boolean isFXPage) {
        byte[] bytes = fXPresetParameterValueBytes(fxId, presetId, parameterIndex, isFXPage);
        return new String(bytes);
    }

    /**
     * Prefixes the native build number, so a build number of 42 becomes "v42".
     */
    public String getFirmwareVersion() {
        return "v" + getFirmwareBuildNumber();
    }

    /**
     * Same formatting for the protocol number: 7 becomes "v7".
     */
    public String getProtocolVersion() {
        return "v" + getProtocolVersionNumber();
    }

    /**
     * Decodes the label bytes for a channel with the default charset.
     */
    public String getChannelLabel(int channelId) {
        byte[] bytes = getChannelLabelBytes(channelId);
        return new String(bytes);
    }

    public String getDeviceName() {
        byte[] bytes = getDeviceNameBytes();
        return new String(bytes);
    }

    /**
     * A null byte array gives an empty string here instead of reaching the String constructor; the
     * preset name and label getters below do the same.
     */
    public String getSnapShotNameAtIndex(int index) {
        byte[] bytes = getSnapShotNameBytesAtIndex(index);
        return bytes != null ? new String(bytes) : "";
    }

    /**
     * Takes index and inputTypeId in the same order as getInputChannelPresetIdAtIndex.
     */
    public String getInputChannelPresetNameAtIndex(int index, int inputTypeId) {
        return new String(getInputChannelPresetNameBytesAtIndex(index, inputTypeId));
    }

    public String getInputChannelPresetDescriptionAtIndex(int index, int inputTypeId) {
        return new String(getInputChannelPresetDescriptionBytesAtIndex(index, inputTypeId));
    }

    public String getInputChannelPresetNameWithPresetId(int presetId) {
        byte[] bytes = getInputChannelPresetNameBytesWithPresetId(presetId);
        return bytes != null ? new String(bytes) : "";
    }

    public String getInputChannelPresetLabelWithPresetId(int presetId) {
        byte[] bytes = getInputChannelPresetLabelBytesWithPresetId(presetId);
        return bytes != null ? new String(bytes) : "";
    }

    public String getInputChannelPresetDescriptionWithPresetId(int presetId) {
        byte[] bytes = getInputChannelPresetDescriptionBytesWithPresetId(presetId);
        return new String(bytes);
    }

    public String getLastConnectedDeviceId() {
        byte[] bytes = getLastConnectedDeviceIdBytes();
        return new String(bytes);
    }

    /**
     * sortType and isAscending are forwarded unchanged, as in the file-name and creation-date
     * getters.
     */
    public String getInternalSnapshotNameAtIndex(int index, int sortType, boolean isAscending) {
        return new String(getInternalSnapshotNameBytesAtIndex(index, sortType, isAscending));
    }

    public String getInternalSnapshotFileNameAtIndex(int index, int sortType, boolean isAscending) {
        return new String(getInternalSnapshotFileNameBytesAtIndex(index, sortType, isAscending));
    }

    /**
     * The native long goes to Date(long), so it is read as milliseconds since the epoch.
     */
    public Date getInternalSnapshotCreatedAtDateAtIndex(int index, int sortType, boolean isAscending) {
        return new Date(getInternalSnapshotCreatedAtAtIndex(index, sortType, isAscending));
    }

    /**
     * A channel counts as Bluetooth/USB when it is the BT/USB input, input 5 while
     * isChannel56Usb12() is true, or input 6 while isChannel78Usb34() is true. Because &&
     * short-circuits, each mode flag is fetched only when the id matches; for example, input 6
     * with isChannel78Usb34() false returns false.
     */
    public boolean isChannelBluetoothUsb(int channelId) {
        return channelId == InputChannelBTUSBId() ||
                (channelId == InputChannel5Id() && isChannel56Usb12()) ||
                (channelId == InputChannel6Id() && isChannel78Usb34());
    }
}
