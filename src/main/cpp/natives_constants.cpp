// Constants, ranges and the static conversion laws. All of them are pure: OutputBus calls some while
// XAIRClient is still being initialised.
#include "core.h"
#include "com_valtanix_xairbt_NativeModels_XAIRClient.h"

#include <algorithm>
#include <cmath>

using namespace xair;

#define XAIR_CONST(name, value) \
    XAIR_JNI(jint, name)(JNIEnv*, jclass) { return value; }

// --- Channel ids
XAIR_CONST(InputChannel1Id, kInput1)
XAIR_CONST(InputChannel2Id, kInput2)
XAIR_CONST(InputChannel3Id, kInput3)
XAIR_CONST(InputChannel4Id, kInput4)
XAIR_CONST(InputChannel5Id, kInput56)
XAIR_CONST(InputChannel6Id, kInput78)
XAIR_CONST(InputChannelBTUSBId, kInputBtUsb)
XAIR_CONST(LRBusChannelId, kMain)
XAIR_CONST(FXBusChannel1Id, kFx1)
XAIR_CONST(FXBusChannel2Id, kFx2)
XAIR_CONST(AUXBusChannel1Id, kMon1)
XAIR_CONST(AUXBusChannel2Id, kMon2)

XAIR_JNI(jboolean, IsInputChannelId)(JNIEnv*, jobject, jint id) { return isInputChannel(id); }
XAIR_JNI(jboolean, IsOutputChannelId)(JNIEnv*, jobject, jint id) { return isOutputChannel(id); }
XAIR_JNI(jboolean, IsFXChannelId)(JNIEnv*, jobject, jint id) { return isFxChannel(id); }

// --- Command types = wire opcodes
XAIR_CONST(CommandTypeMixerState, kOpMixerState)
XAIR_CONST(CommandTypeInputChannelState, kOpInputChannelState)
XAIR_CONST(CommandTypeOutputChannelState, kOpOutputChannelState)
XAIR_CONST(CommandTypeFXChannelState, kOpFxChannelState)
XAIR_CONST(CommandTypeGetChannelState, kOpGetChannelState)
XAIR_CONST(CommandTypeChannelLabel, kOpChannelLabel)
XAIR_CONST(CommandTypeChannelLabels, kOpChannelLabels)
XAIR_CONST(CommandTypeGetChannelLabels, kOpGetChannelLabels)
XAIR_CONST(CommandTypeChannelMaster, kOpChannelMaster)
XAIR_CONST(CommandTypeChannelPan, kOpChannelPan)
XAIR_CONST(CommandTypeChannelMute, kOpChannelMute)
XAIR_CONST(CommandTypeChannelSolo, kOpChannelSolo)
XAIR_CONST(CommandTypeChannelGain, kOpChannelGain)
XAIR_CONST(CommandTypeChannelHPF, kOpChannelHpf)
XAIR_CONST(CommandTypeChannelCompressor, kOpChannelCompressor)
XAIR_CONST(CommandTypeChannelLimiter, kOpChannelLimiter)
XAIR_CONST(CommandTypeChannelPEQ, kOpChannelPeq)
XAIR_CONST(CommandTypeChannelGEQ, kOpChannelGeq)
XAIR_CONST(CommandTypeChannelPhantomPower, kOpChannelPhantomPower)
XAIR_CONST(CommandTypeChannelPhase, kOpChannelPhase)
XAIR_CONST(CommandTypeChannelDelay, kOpChannelDelay)
XAIR_CONST(CommandTypeChannelConnectionState, kOpChannelConnectionState)
XAIR_CONST(CommandTypeSelectOutputChannel, kOpSelectOutputChannel)
XAIR_CONST(CommandTypeSetting, kOpSetting)
XAIR_CONST(CommandTypeFXLoadPreset, kOpFxLoadPreset)
XAIR_CONST(CommandTypeFXSetup, kOpFxSetup)
XAIR_CONST(CommandTypeFXTempo, kOpFxTempo)
XAIR_CONST(CommandTypeSnapShotNames, kOpSnapshotNames)
XAIR_CONST(CommandTypeGetSnapShotNames, kOpGetSnapshotNames)
XAIR_CONST(CommandTypeSnapshotSave, kOpSnapshotSave)
XAIR_CONST(CommandTypeSnapshotRename, kOpSnapshotRename)
XAIR_CONST(CommandTypeSnapshotDelete, kOpSnapshotDelete)
XAIR_CONST(CommandTypeSnapshotLoad, kOpSnapshotLoad)
XAIR_CONST(CommandTypeFactoryReset, kOpFactoryReset)
XAIR_CONST(CommandTypeMeterRequest, kOpMeterRequest)
XAIR_CONST(CommandTypeMeterUpdate, kOpMeterUpdate)

// --- Settings and other enumerations
XAIR_CONST(SettingChannelStates, kSettingChannelStates)
XAIR_CONST(SettingClientLinkedWithMixerSetting, kSettingClientLinked)
XAIR_CONST(SettingFootSwitchMode, kSettingFootSwitchMode)
XAIR_CONST(SettingPhonesOnly, kSettingPhonesOnly)
XAIR_CONST(MonitorSetting, kSettingMonitorPost)
XAIR_CONST(SettingBTUSBSwitchMode, kSettingBtUsbSwitchMode)
XAIR_CONST(SettingDeviceName, kSettingDeviceName)
XAIR_CONST(Mon12RouteMon12, kMon12RouteMon12)
XAIR_CONST(Mon12RouteUSB12, kMon12RouteUsb12)
XAIR_CONST(Mon12RouteUSB34, kMon12RouteUsb34)
XAIR_CONST(PEQIDLow, 0)
XAIR_CONST(PEQIDLowMid, 1)
XAIR_CONST(PEQIDHighMid, 2)
XAIR_CONST(PEQIDHigh, 3)
XAIR_CONST(GEQIDFrequency63, 0)
XAIR_CONST(GEQIDFrequency125, 1)
XAIR_CONST(GEQIDFrequency250, 2)
XAIR_CONST(GEQIDFrequency500, 3)
XAIR_CONST(GEQIDFrequency1000, 4)
XAIR_CONST(GEQIDFrequency2000, 5)
XAIR_CONST(GEQIDFrequency4000, 6)
XAIR_CONST(GEQIDFrequency8000, 7)
XAIR_CONST(GEQIDFrequency16000, 8)
XAIR_CONST(InternalSnapshotSortBySnapshotName, 0)
XAIR_CONST(InternalSnapshotSortByCreatedAt, 1)
XAIR_CONST(InputTypeDynamicMic, kTypeDynamicMic)
XAIR_CONST(InputTypeCondensorMic, kTypeCondenserMic)
XAIR_CONST(InputTypeLineInstrument, kTypeLineInstrument)
XAIR_CONST(InputTypeGuitarOrBass, kTypeGuitarOrBass)

XAIR_JNI(jint, NumberOfFXPresets)(JNIEnv*, jclass, jint fxChannelId) { return isFxChannel(fxChannelId) ? 4 : 0; }

// UUIDs shared with the stand-in mixer, 16 bytes big-endian.
static jbyteArray uuidBytes(JNIEnv* env, uint8_t kind) {
    jbyte bytes[16] = {0x7a, 0x1b, 0x00, static_cast<jbyte>(kind), 0x5c, 0x3e, 0x4e, 0x2a,
                       static_cast<jbyte>(0x9b), 0x1d, 0x0c, 0x2f, 0x4a, 0x6e, static_cast<jbyte>(0x8d), 0x10};
    jbyteArray array = env->NewByteArray(16);
    if (array != nullptr) {
        env->SetByteArrayRegion(array, 0, 16, bytes);
    }
    return array;
}

XAIR_JNI(jbyteArray, ServiceUUID)(JNIEnv* env, jclass) { return uuidBytes(env, 0x01); }
XAIR_JNI(jbyteArray, CharacteristicUUID)(JNIEnv* env, jclass) { return uuidBytes(env, 0x02); }
XAIR_JNI(jstring, BLEDeviceName)(JNIEnv* env, jclass) { return env->NewStringUTF("XAIRBT"); }

// --- Ranges
XAIR_CONST(MinLinearScaleValue, 0)
XAIR_CONST(MaxLinearScaleValue, 1)
XAIR_CONST(MinGainReduction, 0)
XAIR_CONST(MaxGainReduction, 3)
XAIR_CONST(MinPEQdB, static_cast<int>(kMinPeqdB))
XAIR_CONST(MaxPEQdB, static_cast<int>(kMaxPeqdB))
XAIR_CONST(MinGEQdB, static_cast<int>(kMinGeqdB))
XAIR_CONST(MaxGEQdB, static_cast<int>(kMaxGeqdB))

XAIR_JNI(jfloat, MinPEQQValue)(JNIEnv*, jclass) { return kMinQ; }
XAIR_JNI(jfloat, MaxPEQQValue)(JNIEnv*, jclass) { return kMaxQ; }
XAIR_JNI(jfloat, MinGEQQValue)(JNIEnv*, jclass) { return kMinQ; }
XAIR_JNI(jfloat, MaxGEQQValue)(JNIEnv*, jclass) { return kMaxQ; }

XAIR_JNI(jint, MinPandB)(JNIEnv*, jclass, jint) { return -1; }
XAIR_JNI(jint, MaxPandB)(JNIEnv*, jclass, jint) { return 1; }
XAIR_JNI(jint, MinGaindB)(JNIEnv*, jclass, jint id) { return minGaindB(id); }
XAIR_JNI(jint, MaxGaindB)(JNIEnv*, jclass, jint id) { return maxGaindB(id); }

XAIR_JNI(jint, MinHPFFrequency)(JNIEnv*, jclass, jint id) {
    return isInputChannel(id) ? static_cast<int>(kMinHpfHz) : 0;
}

XAIR_JNI(jint, MaxHPFFrequency)(JNIEnv*, jclass, jint id) {
    return isInputChannel(id) ? static_cast<int>(kMaxHpfHz) : 0;
}

// The compressor amount is a fraction 0..1 (the UI shows it as %).
XAIR_JNI(jint, MinCompressordB)(JNIEnv*, jclass, jint) { return 0; }
XAIR_JNI(jint, MaxCompressordB)(JNIEnv*, jclass, jint) { return 1; }
XAIR_JNI(jint, MinLimiterdB)(JNIEnv*, jclass, jint id) { return hasGeq(id) ? -30 : 0; }
XAIR_JNI(jint, MaxLimiterdB)(JNIEnv*, jclass, jint) { return 0; }
XAIR_JNI(jint, MinPEQFrequency)(JNIEnv*, jclass, jint) { return static_cast<int>(kMinEqHz); }
XAIR_JNI(jint, MaxPEQFrequency)(JNIEnv*, jclass, jint) { return static_cast<int>(kMaxEqHz); }
XAIR_JNI(jint, MinMasterdB)(JNIEnv*, jclass, jint, jint) { return static_cast<int>(kOffdB); }
XAIR_JNI(jint, MaxMasterdB)(JNIEnv*, jclass, jint, jint) { return 10; }
XAIR_JNI(jint, MinMeterdB)(JNIEnv*, jclass, jint) { return static_cast<int>(kOffdB); }
XAIR_JNI(jint, MaxMeterdB)(JNIEnv*, jclass, jint) { return 0; }

// Every caller passes an FX channel id; the ranges do not depend on the preset.
XAIR_JNI(jint, MinFXValue1)(JNIEnv*, jclass, jint) { return 0; }
XAIR_JNI(jint, MaxFXValue1)(JNIEnv*, jclass, jint) { return 100; }
XAIR_JNI(jint, MinFXValue2)(JNIEnv*, jclass, jint) { return 0; }
XAIR_JNI(jint, MaxFXValue2)(JNIEnv*, jclass, jint) { return 1; }

// --- Conversions

XAIR_JNI(jfloat, LinearScaleVolumeTodB)(JNIEnv*, jclass, jfloat value) { return linearToDb(value); }

// No caller; `useNonLinearFrequencies` has no meaning of its own here.
XAIR_JNI(jfloat, LinearScaleValueToEQFrequency)(JNIEnv*, jclass, jfloat value, jint minFrequency, jboolean,
                                                 jboolean logarithmicScale) {
    float minHz = minFrequency > 0 ? static_cast<float>(minFrequency) : kMinEqHz;
    float v = std::clamp(value, 0.0f, 1.0f);
    if (logarithmicScale) {
        return minHz * std::pow(kMaxEqHz / minHz, v);
    }
    return minHz + (kMaxEqHz - minHz) * v;
}
