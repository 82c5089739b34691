// Settings, routing and snapshot scope, and the snapshots on the mixer.
// Every change comes back as Setting{parameterId} (or the snapshot's own command type).
#include "core.h"
#include "com_valtanix_xairbt_NativeModels_XAIRClient.h"

using namespace xair;

namespace {

std::mutex& mutex() { return core().mutex; }
Model& model() { return core().model; }

bool isByteSetting(int id) {
    return (id >= kSettingClientLinked && id <= kSettingBtUsbSwitchMode) ||
           (id >= kSettingUsbStreaming && id <= kSettingSnapshotScope);
}

// Lock held. Sets a one-byte setting and queues Setting(id) unless nothing changed.
bool queueSetting(int id, int value) {
    if (id == kSettingMon12Routing) {
        if (value < kMon12RouteMon12 || value > kMon12RouteUsb34) {
            return false;
        }
    } else if (id == kSettingSnapshotScope) {
        value &= 31;
    } else {
        value = value != 0 ? 1 : 0;
    }
    uint8_t& current = model().setting[id];
    if (current == value && !hasUnsentMessage(kOpSetting, -1, id)) {
        return false;
    }
    current = static_cast<uint8_t>(value);
    return queueMessage(kOpSetting, -1, id, {static_cast<uint8_t>(value)});
}

bool updateSetting(int id, int value) {
    std::lock_guard<std::mutex> lock(mutex());
    return queueSetting(id, value);
}

int setting(int id) {
    std::lock_guard<std::mutex> lock(mutex());
    return model().setting[id];
}

bool validSlot(int slot) { return slot >= 0 && slot < kSnapshotSlots; }

int fxRouting(int fx) {
    std::lock_guard<std::mutex> lock(mutex());
    return isFxChannel(fx) ? model().ch[fx].fxRouting : 0;
}

}  // namespace

// --- Settings and routing

XAIR_JNI(jboolean, queueSettingByteCommandPackets)(JNIEnv*, jobject, jint id, jbyte value) {
    if (!isByteSetting(id)) {
        return false;
    }
    return updateSetting(id, static_cast<uint8_t>(value));
}

XAIR_JNI(jboolean, queueGetSettingCommandPackets)(JNIEnv*, jobject, jint id) {
    if (!(id >= kSettingChannelStates && id <= kSettingDeviceName) &&
        !(id >= kSettingUsbStreaming && id <= kSettingFxRouting)) {
        return false;
    }
    std::lock_guard<std::mutex> lock(mutex());
    return queueMessage(kOpGetSetting, -1, id);
}

XAIR_JNI(jboolean, queueUpdateDeviceNameCommandPackets)(JNIEnv* env, jobject, jstring name) {
    std::string text = truncateUtf8(jstringToUtf8(env, name), kMaxDeviceNameBytes);
    std::lock_guard<std::mutex> lock(mutex());
    bool changed = model().deviceName != text;
    model().deviceName = text;
    if (!changed && !hasUnsentMessage(kOpSetting, -1, kSettingDeviceName)) {
        return false;
    }
    Writer w;
    w.str(text);
    return queueMessage(kOpSetting, -1, kSettingDeviceName, w.bytes);
}

XAIR_JNI(jboolean, getFootSwitchMode)(JNIEnv*, jobject) { return setting(kSettingFootSwitchMode) != 0; }
XAIR_JNI(jboolean, getPhonesOnlySetting)(JNIEnv*, jobject) { return setting(kSettingPhonesOnly) != 0; }
XAIR_JNI(jboolean, getMonSwitchMode)(JNIEnv*, jobject) { return setting(kSettingMonitorPost) != 0; }
XAIR_JNI(jboolean, getBTUSBSwitchMode)(JNIEnv*, jobject) { return setting(kSettingBtUsbSwitchMode) != 0; }

XAIR_JNI(jboolean, isClientLinkedWithMixerSelectedOutputChannelId)(JNIEnv*, jobject) {
    return setting(kSettingClientLinked) == 1;
}

XAIR_JNI(jboolean, updateUSBStreamingMode)(JNIEnv*, jobject, jboolean on) { return updateSetting(kSettingUsbStreaming, on); }
XAIR_JNI(jboolean, isUsbStreamingMode)(JNIEnv*, jobject) { return setting(kSettingUsbStreaming) != 0; }
XAIR_JNI(jboolean, updateHPUseMon)(JNIEnv*, jobject, jboolean on) { return updateSetting(kSettingHpUseMon, on); }
XAIR_JNI(jboolean, isHpUseMon)(JNIEnv*, jobject) { return setting(kSettingHpUseMon) != 0; }
XAIR_JNI(jboolean, updateHPUsePost)(JNIEnv*, jobject, jboolean on) { return updateSetting(kSettingHpUsePost, on); }
XAIR_JNI(jboolean, isHpUsePost)(JNIEnv*, jobject) { return setting(kSettingHpUsePost) != 0; }
XAIR_JNI(jboolean, updateMonStereoLink)(JNIEnv*, jobject, jboolean on) { return updateSetting(kSettingMonStereoLink, on); }
XAIR_JNI(jboolean, isMonStereoLink)(JNIEnv*, jobject) { return setting(kSettingMonStereoLink) != 0; }
XAIR_JNI(jboolean, updateMon12Routing)(JNIEnv*, jobject, jint route) { return updateSetting(kSettingMon12Routing, route); }
XAIR_JNI(jint, getMon12Routing)(JNIEnv*, jobject) { return setting(kSettingMon12Routing); }
XAIR_JNI(jboolean, updateChannel56USB12)(JNIEnv*, jobject, jboolean on) { return updateSetting(kSettingChannel56Usb12, on); }
XAIR_JNI(jboolean, isChannel56Usb12)(JNIEnv*, jobject) { return setting(kSettingChannel56Usb12) != 0; }
XAIR_JNI(jboolean, updateChannel78USB34)(JNIEnv*, jobject, jboolean on) { return updateSetting(kSettingChannel78Usb34, on); }
XAIR_JNI(jboolean, isChannel78Usb34)(JNIEnv*, jobject) { return setting(kSettingChannel78Usb34) != 0; }
XAIR_JNI(jboolean, updateMain10dBVPad)(JNIEnv*, jobject, jboolean on) { return updateSetting(kSettingMain10dBVPad, on); }
XAIR_JNI(jboolean, isMain10DBvPad)(JNIEnv*, jobject) { return setting(kSettingMain10dBVPad) != 0; }
XAIR_JNI(jboolean, updateMon10dBVPad)(JNIEnv*, jobject, jboolean on) { return updateSetting(kSettingMon10dBVPad, on); }
XAIR_JNI(jboolean, isMon10DBvPad)(JNIEnv*, jobject) { return setting(kSettingMon10dBVPad) != 0; }

// Setting 26 travels with channel = the FX id.
XAIR_JNI(jboolean, updateFXOutputRouting)(JNIEnv*, jobject, jint fx, jboolean main, jboolean mon1, jboolean mon2) {
    if (!isFxChannel(fx)) {
        return false;
    }
    uint8_t bits = (main ? kFxToMain : 0) | (mon1 ? kFxToMon1 : 0) | (mon2 ? kFxToMon2 : 0);
    std::lock_guard<std::mutex> lock(mutex());
    uint8_t& current = model().ch[fx].fxRouting;
    if (current == bits && !hasUnsentMessage(kOpSetting, fx, kSettingFxRouting)) {
        return false;
    }
    current = bits;
    return queueMessage(kOpSetting, fx, kSettingFxRouting, {bits});
}

XAIR_JNI(jboolean, getFXChannelEnableMain)(JNIEnv*, jobject, jint fx) { return (fxRouting(fx) & kFxToMain) != 0; }
XAIR_JNI(jboolean, getFXChannelEnableMon1)(JNIEnv*, jobject, jint fx) { return (fxRouting(fx) & kFxToMon1) != 0; }
XAIR_JNI(jboolean, getFXChannelEnableMon2)(JNIEnv*, jobject, jint fx) { return (fxRouting(fx) & kFxToMon2) != 0; }

// The declaration names its arguments (mon, fx, routing, input, main), but every caller passes
// (input, fx, main, mon, routing).
XAIR_JNI(jboolean, updateSnapshotScope)(JNIEnv*, jobject, jboolean input, jboolean fx, jboolean main, jboolean mon,
                                        jboolean routing) {
    int bits = (input ? kScopeInput : 0) | (fx ? kScopeFx : 0) | (main ? kScopeMain : 0) | (mon ? kScopeMon : 0) |
               (routing ? kScopeRouting : 0);
    return updateSetting(kSettingSnapshotScope, bits);
}

XAIR_JNI(jboolean, isIncludeInputChannelsInSnapshots)(JNIEnv*, jobject) { return (setting(kSettingSnapshotScope) & kScopeInput) != 0; }
XAIR_JNI(jboolean, isIncludeFxChannelsInSnapshots)(JNIEnv*, jobject) { return (setting(kSettingSnapshotScope) & kScopeFx) != 0; }
XAIR_JNI(jboolean, isIncludeMainChannelInSnapshots)(JNIEnv*, jobject) { return (setting(kSettingSnapshotScope) & kScopeMain) != 0; }
XAIR_JNI(jboolean, isIncludeMonChannelsInSnapshots)(JNIEnv*, jobject) { return (setting(kSettingSnapshotScope) & kScopeMon) != 0; }
XAIR_JNI(jboolean, isIncludeRoutingInSnapshots)(JNIEnv*, jobject) { return (setting(kSettingSnapshotScope) & kScopeRouting) != 0; }

// The mixer sends its dump on MIDI; nothing changes here.
XAIR_JNI(jboolean, sendMidiDumpCommand)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> lock(mutex());
    return queueMessage(kOpMidiDump, -1, -1);
}

// --- Snapshots on the mixer (15 slots, 0-based)

XAIR_JNI(jboolean, queueSnapShotNamesCommandPackets)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> lock(mutex());
    return queueMessage(kOpGetSnapshotNames, -1, -1);
}

XAIR_JNI(jboolean, queueSaveSnapShotCommandPackets)(JNIEnv* env, jobject, jstring name, jint slot) {
    if (!validSlot(slot)) {
        return false;
    }
    std::string text = truncateUtf8(jstringToUtf8(env, name), kMaxSnapshotNameBytes);
    std::lock_guard<std::mutex> lock(mutex());
    core().slots[slot].name = text;
    core().slots[slot].empty = false;
    Writer w;
    w.str(text);
    return queueMessage(kOpSnapshotSave, -1, slot, w.bytes);
}

XAIR_JNI(jboolean, queueUpdateSnapShotCommandPackets)(JNIEnv* env, jobject, jstring name, jint slot) {
    if (!validSlot(slot)) {
        return false;
    }
    std::string text = truncateUtf8(jstringToUtf8(env, name), kMaxSnapshotNameBytes);
    std::lock_guard<std::mutex> lock(mutex());
    core().slots[slot].name = text;
    Writer w;
    w.str(text);
    return queueMessage(kOpSnapshotRename, -1, slot, w.bytes);
}

XAIR_JNI(jboolean, queueDeleteSnapShotCommandPackets)(JNIEnv*, jobject, jint slot) {
    if (!validSlot(slot)) {
        return false;
    }
    std::lock_guard<std::mutex> lock(mutex());
    core().slots[slot].name.clear();
    core().slots[slot].empty = true;
    return queueMessage(kOpSnapshotDelete, -1, slot);
}

XAIR_JNI(jboolean, queueLoadSnapShotCommandPackets)(JNIEnv*, jobject, jint slot) {
    if (!validSlot(slot)) {
        return false;
    }
    std::lock_guard<std::mutex> lock(mutex());
    model().lastLoaded = slot;
    return queueMessage(kOpSnapshotLoad, -1, slot);
}

XAIR_JNI(jboolean, queueLoadDefaultSnapShotCommandPackets)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> lock(mutex());
    model().lastLoaded = -1;
    return queueMessage(kOpSnapshotLoad, -1, kSlotDefault);
}

XAIR_JNI(jbyteArray, getSnapShotNameBytesAtIndex)(JNIEnv* env, jobject, jint slot) {
    std::string name;
    {
        std::lock_guard<std::mutex> lock(mutex());
        if (validSlot(slot)) {
            name = core().slots[slot].name;
        }
    }
    return utf8ToByteArray(env, name);
}

XAIR_JNI(jboolean, isSnapshotEmptyAtIndex)(JNIEnv*, jobject, jint slot) {
    std::lock_guard<std::mutex> lock(mutex());
    return !validSlot(slot) || core().slots[slot].empty;
}

XAIR_JNI(jint, getLastLoadedSnapshotIndex)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> lock(mutex());
    return model().lastLoaded;
}

XAIR_JNI(jint, getNumberOfSnapShots)(JNIEnv*, jobject) { return kSnapshotSlots; }
