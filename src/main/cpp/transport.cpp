// Lifecycle, transport, handshake and session: frames in and out, the
// outgoing queue, the dispatch of complete messages with their up-calls, meters and the saved state.
#include "core.h"
#include "com_valtanix_xairbt_NativeModels_XAIRClient.h"

#include <algorithm>
#include <cmath>
#include <cstdio>
#include <fstream>
#include <iterator>

namespace xair {
namespace {

// Frame control byte.
constexpr uint8_t kStart = 0x80;
constexpr uint8_t kEnd = 0x40;
constexpr uint8_t kOriginApp = 0x20;
constexpr size_t kHeaderSize = 6;
constexpr size_t kMaxMessageSize = 4096;
constexpr long long kRequestTimeoutMs = 3000;
constexpr int kNone = 0xFF;

const char* const kStateFileName = "current_state.json";
const char* const kDeviceFileName = "last_connected_device.txt";

// Classes and members cached in JNI_OnLoad (its FindClass uses the app's class loader).
struct JavaRefs {
    jclass client = nullptr;
    jmethodID onCommand = nullptr;
    jmethodID onHandshake = nullptr;
    jmethodID onHandshakeReply = nullptr;
    jclass command = nullptr;
    jmethodID init = nullptr;
    jmethodID setCommandType = nullptr;
    jmethodID setChannelId = nullptr;
    jmethodID setPeqId = nullptr;
    jmethodID setGeqId = nullptr;
    jmethodID setDestinationChannelId = nullptr;
    jmethodID setParameterId = nullptr;
    jmethodID setErrorCode = nullptr;
    jmethodID setSnapshotSlot = nullptr;
    jfieldID packetData = nullptr;
} java;

// One up-call to make once the lock is released. Fields that do not apply stay -1.
struct Notice {
    enum Kind { kCommand, kHandshake, kHandshakeReply };
    Kind kind = kCommand;
    int type = 0;
    int channel = -1;
    int peq = -1;
    int geq = -1;
    int destination = -1;
    int parameter = -1;
    int error = 0;
    int slot = -1;
};

bool isRequest(int op) {
    return op == kOpGetChannelState || op == kOpGetChannelLabels || op == kOpGetSnapshotNames ||
           op == kOpGetMixerState || op == kOpGetSetting;
}

// Messages whose newer value may replace an older queued one.
bool isCoalescing(int op, size_t payloadSize) {
    switch (op) {
        case kOpChannelMaster:
        case kOpChannelPan:
        case kOpChannelGain:
        case kOpChannelHpf:
        case kOpChannelCompressor:
        case kOpChannelLimiter:
        case kOpChannelPeq:
        case kOpChannelGeq:
        case kOpFxSetup:
        case kOpFxTempo:
            return true;
        case kOpSetting:
            return payloadSize == 1;
        default:
            return false;
    }
}

int wireId(int id) { return id < 0 ? kNone : (id & 0xFF); }
int modelId(int id) { return id == kNone ? -1 : id; }

std::vector<uint8_t> encodeMessage(const OutMessage& m) {
    std::vector<uint8_t> out;
    out.reserve(kHeaderSize + m.payload.size());
    out.push_back(static_cast<uint8_t>(m.opcode));
    out.push_back(0);
    out.push_back(static_cast<uint8_t>(wireId(m.channel)));
    out.push_back(static_cast<uint8_t>(wireId(m.sub)));
    out.push_back(static_cast<uint8_t>(m.payload.size() & 0xFF));
    out.push_back(static_cast<uint8_t>((m.payload.size() >> 8) & 0xFF));
    out.insert(out.end(), m.payload.begin(), m.payload.end());
    return out;
}

std::string filePath(const std::string& name) {
    return core().persistentDir.empty() ? "" : core().persistentDir + "/" + name;
}

bool readFile(const std::string& path, std::vector<uint8_t>& out) {
    std::ifstream in(path, std::ios::binary);
    if (!in) {
        return false;
    }
    out.assign(std::istreambuf_iterator<char>(in), std::istreambuf_iterator<char>());
    return true;
}

// Writes through a temporary file so a crash never leaves half a file.
bool writeFile(const std::string& path, const std::vector<uint8_t>& data) {
    std::string tmp = path + ".tmp";
    {
        std::ofstream out(tmp, std::ios::binary | std::ios::trunc);
        if (!out) {
            return false;
        }
        out.write(reinterpret_cast<const char*>(data.data()), static_cast<std::streamsize>(data.size()));
        if (!out) {
            return false;
        }
    }
    return std::rename(tmp.c_str(), path.c_str()) == 0;
}

// The fields of the XAIRCommand for a message.
Notice noticeFor(int op, int ch, int sub) {
    Notice n;
    n.type = op;
    switch (op) {
        case kOpMixerState:
        case kOpChannelLabels:
        case kOpFxTempo:
        case kOpSnapshotNames:
        case kOpFactoryReset:
            break;
        case kOpChannelMaster:
            n.channel = ch;
            n.destination = sub;
            break;
        case kOpChannelPeq:
            n.channel = ch;
            n.peq = sub >= 0 && sub < kPeqBands ? sub : -1;
            break;
        case kOpChannelGeq:
            n.channel = ch;
            n.geq = sub >= 0 && sub < kGeqBands ? sub : -1;
            break;
        case kOpSetting:
        case kOpFxLoadPreset:
        case kOpFxSetup:
            n.channel = ch;
            n.parameter = sub;
            break;
        case kOpSnapshotSave:
        case kOpSnapshotRename:
        case kOpSnapshotDelete:
        case kOpSnapshotLoad:
            n.slot = sub >= 0 && sub < kSnapshotSlots ? sub : -1;
            break;
        default:
            n.channel = ch;
            break;
    }
    return n;
}

// Replaces the model by `next`, keeping what only the hardware knows (jack detection).
void replaceModel(const Model& next) {
    Model& m = core().model;
    Model kept = next;
    for (int id = 0; id < kChannelCount; id++) {
        kept.ch[id].leftConnected = m.ch[id].leftConnected;
        kept.ch[id].rightConnected = m.ch[id].rightConnected;
    }
    kept.deviceName = m.deviceName;
    m = kept;
    core().stateDirty = true;
}

void clearSlots() {
    for (SnapshotSlot& s : core().slots) {
        s = SnapshotSlot();
    }
}

// Everything but the mutex and the directory back to a fresh start.
void resetCore() {
    Core& c = core();
    c.model = defaultModel();
    for (Meter& meter : c.meters) {
        meter = Meter();
    }
    clearSlots();
    c.handshakeSeen = false;
    c.mixerProtocol = 0;
    c.firmwareBuild = 0;
    c.mixerName.clear();
    c.fetchMixerState = true;
    c.fetchSnapshotNames = true;
    c.demo = false;
    c.modelFilled = false;
    c.stateDirty = false;
    c.lastMeterUpdateMs = 0;
    c.meterTick = 0;
    c.lastDeviceId.clear();
    c.lastPeqChannel = -1;
    c.tapTimesMs.clear();
    c.queue.clear();
    c.outSeq = 0;
    c.handedOutFrame = false;
    c.pendingRequests.clear();
    c.inBuffer.clear();
    c.inOpen = false;
    c.inSeq = 0;
}

float clampf(float v, float lo, float hi) { return std::min(hi, std::max(lo, v)); }

// Applies a Setting message (opcode 24) to the model.
void applySetting(Model& m, int ch, int id, Reader& r) {
    switch (id) {
        case kSettingChannelStates: {
            int n = r.u8();
            for (int i = 0; i < n && r.ok(); i++) {
                int cid = r.u8();
                int bits = r.u8();
                if (r.ok() && isValidChannel(cid)) {
                    m.ch[cid].leftOn = bits & 1;
                    m.ch[cid].rightOn = isStereoChannel(cid) && (bits & 2);
                }
            }
            break;
        }
        case kSettingDeviceName:
            m.deviceName = truncateUtf8(r.str(), kMaxDeviceNameBytes);
            break;
        case kSettingFxRouting:
            if (isFxChannel(ch)) {
                m.ch[ch].fxRouting = static_cast<uint8_t>(r.u8() & 7);
            }
            break;
        case kSettingMon12Routing:
            m.setting[id] = static_cast<uint8_t>(std::min(r.u8(), 2));
            break;
        case kSettingSnapshotScope:
            m.setting[id] = static_cast<uint8_t>(r.u8() & 31);
            break;
        default:
            if ((id >= kSettingClientLinked && id <= kSettingBtUsbSwitchMode) ||
                (id >= kSettingUsbStreaming && id <= kSettingMon10dBVPad)) {
                m.setting[id] = r.u8() != 0 ? 1 : 0;
            }
            break;
    }
}

// MeterUpdate (36): u8 n, n × {u8 id, u8 L, u8 R, u8 GR}, level byte = dBFS + 144.
void applyMeters(Reader& r) {
    Core& c = core();
    int n = r.u8();
    for (int i = 0; i < n && r.ok(); i++) {
        int id = r.u8();
        int left = r.u8();
        int right = r.u8();
        int gr = r.u8();
        if (r.ok() && isValidChannel(id)) {
            c.meters[id].leftdB = std::min(0.0f, left - 144.0f);
            c.meters[id].rightdB = std::min(0.0f, right - 144.0f);
            c.meters[id].gainReduction = std::min(gr, 3);
        }
    }
    c.lastMeterUpdateMs = nowMs();
}

// Applies one complete message (lock held) and collects the up-calls to make.
// `fromApp` = our own message looped back (demo): requests are answered from the model.
void dispatch(int op, bool isError, int ch, int sub, Reader& r, bool fromApp, std::vector<Notice>& out) {
    Core& c = core();
    Model& m = c.model;
    const int rawSub = sub;
    ch = modelId(ch);
    sub = modelId(sub);

    if (isError) {
        // An error answers the message with this key: no apply, refetch the state later.
        int code = r.u8();
        c.fetchMixerState = true;
        c.pendingRequests.erase(std::make_tuple(op, ch, sub));
        Notice n = noticeFor(op, ch, sub);
        n.error = code != 0 ? code : kErrorMalformed;
        out.push_back(n);
        return;
    }

    // A newer value of ours is still waiting to go out: keep it in the model, notify anyway.
    const bool stale = hasUnsentMessage(op, ch, sub);

    switch (op) {
        case kOpMixerState: {
            if (r.atEnd()) {
                // Empty payload = factory defaults.
                replaceModel(defaultModel());
            } else {
                Model next = m;
                if (!readMixerState(r, next)) {
                    c.fetchMixerState = true;
                    return;
                }
                replaceModel(next);
            }
            c.fetchMixerState = false;
            c.modelFilled = true;
            c.pendingRequests.erase(std::make_tuple(kOpGetMixerState, -1, -1));
            out.push_back(noticeFor(op, -1, -1));
            return;
        }
        case kOpInputChannelState:
        case kOpOutputChannelState:
        case kOpFxChannelState: {
            bool kindMatches = (op == kOpInputChannelState && isInputChannel(ch)) ||
                               (op == kOpFxChannelState && isFxChannel(ch)) ||
                               (op == kOpOutputChannelState && hasGeq(ch));
            if (!kindMatches) {
                return;
            }
            Channel before = m.ch[ch];
            Channel next = before;
            if (!readChannelBlock(r, next, ch) || !r.atEnd()) {
                return;
            }
            c.pendingRequests.erase(std::make_tuple(kOpGetChannelState, ch, -1));
            out.push_back(noticeFor(op, ch, -1));
            if (stale) {
                return;
            }
            m.ch[ch] = next;
            c.stateDirty = true;
            if (before.leftOn != next.leftOn || before.rightOn != next.rightOn) {
                out.push_back(noticeFor(kOpSetting, -1, kSettingChannelStates));
            }
            if (before.phantom != next.phantom) {
                out.push_back(noticeFor(kOpChannelPhantomPower, ch, -1));
            }
            return;
        }
        case kOpGetChannelState:
            if (fromApp && isValidChannel(ch)) {
                c.pendingRequests.erase(std::make_tuple(op, ch, -1));
                int kind = isInputChannel(ch) ? kOpInputChannelState
                                              : (isFxChannel(ch) ? kOpFxChannelState : kOpOutputChannelState);
                out.push_back(noticeFor(kind, ch, -1));
            }
            return;
        case kOpChannelLabel: {
            std::string label = truncateUtf8(r.str(), kMaxLabelBytes);
            int icon = r.u16();
            if (!r.ok() || !isValidChannel(ch)) {
                return;
            }
            if (!stale) {
                m.ch[ch].label = label;
                m.ch[ch].iconId = icon;
                c.stateDirty = true;
            }
            out.push_back(noticeFor(op, ch, -1));
            return;
        }
        case kOpChannelLabels: {
            int n = r.u8();
            for (int i = 0; i < n && r.ok(); i++) {
                int id = r.u8();
                int icon = r.u16();
                std::string label = truncateUtf8(r.str(), kMaxLabelBytes);
                if (r.ok() && isValidChannel(id)) {
                    m.ch[id].iconId = icon;
                    m.ch[id].label = label;
                }
            }
            c.stateDirty = true;
            c.pendingRequests.erase(std::make_tuple(kOpGetChannelLabels, -1, -1));
            out.push_back(noticeFor(op, -1, -1));
            return;
        }
        case kOpGetChannelLabels:
            if (fromApp) {
                c.pendingRequests.erase(std::make_tuple(op, -1, -1));
                out.push_back(noticeFor(kOpChannelLabels, -1, -1));
            }
            return;
        case kOpSetting:
            if (!r.atEnd() && !stale) {
                // An empty Setting carries no value: notify only.
                applySetting(m, ch, sub, r);
                if (!r.ok()) {
                    return;
                }
                c.stateDirty = true;
            }
            c.pendingRequests.erase(std::make_tuple(kOpGetSetting, ch, sub));
            out.push_back(noticeFor(op, ch, sub));
            return;
        case kOpGetSetting:
            if (fromApp) {
                c.pendingRequests.erase(std::make_tuple(op, ch, sub));
                out.push_back(noticeFor(kOpSetting, ch, sub));
            }
            return;
        case kOpSnapshotNames: {
            int n = r.u8();
            int last = r.i8();
            for (int i = 0; i < n && r.ok(); i++) {
                bool empty = r.u8() != 0;
                std::string name = truncateUtf8(r.str(), kMaxSnapshotNameBytes);
                if (r.ok() && i < kSnapshotSlots) {
                    c.slots[i].empty = empty;
                    c.slots[i].name = empty ? "" : name;
                    c.slots[i].hasCopy = c.slots[i].hasCopy && !empty;
                }
            }
            if (!r.ok()) {
                return;
            }
            m.lastLoaded = last >= 0 && last < kSnapshotSlots ? last : -1;
            c.fetchSnapshotNames = false;
            c.pendingRequests.erase(std::make_tuple(kOpGetSnapshotNames, -1, -1));
            out.push_back(noticeFor(op, -1, -1));
            return;
        }
        case kOpGetSnapshotNames:
            if (fromApp) {
                c.fetchSnapshotNames = false;
                c.pendingRequests.erase(std::make_tuple(op, -1, -1));
                out.push_back(noticeFor(kOpSnapshotNames, -1, -1));
            }
            return;
        case kOpSnapshotSave:
        case kOpSnapshotRename: {
            std::string name = truncateUtf8(r.str(), kMaxSnapshotNameBytes);
            if (!r.ok() || sub < 0 || sub >= kSnapshotSlots) {
                return;
            }
            SnapshotSlot& slot = c.slots[sub];
            slot.name = name;
            slot.empty = false;
            if (op == kOpSnapshotSave && fromApp) {
                // Demo: we are the mixer, so keep the state for a later load.
                slot.copy = m;
                slot.hasCopy = true;
            }
            out.push_back(noticeFor(op, -1, sub));
            return;
        }
        case kOpSnapshotDelete:
            if (sub < 0 || sub >= kSnapshotSlots) {
                return;
            }
            c.slots[sub] = SnapshotSlot();
            if (m.lastLoaded == sub) {
                m.lastLoaded = -1;
            }
            out.push_back(noticeFor(op, -1, sub));
            return;
        case kOpSnapshotLoad: {
            bool isSlot = sub >= 0 && sub < kSnapshotSlots;
            if (!fromApp) {
                // The mixer's echo; it pushes the new MixerState after it.
                m.lastLoaded = isSlot ? sub : -1;
                out.push_back(noticeFor(op, -1, sub));
                return;
            }
            if (isSlot) {
                SnapshotSlot& slot = c.slots[sub];
                if (slot.empty && !slot.hasCopy) {
                    Notice n = noticeFor(op, -1, sub);
                    n.error = kErrorSlotEmpty;
                    out.push_back(n);
                    return;
                }
                if (slot.hasCopy) {
                    replaceModel(slot.copy);
                }
                m.lastLoaded = sub;
            } else if (rawSub == kSlotDefault) {
                replaceModel(defaultModel());
                m.lastLoaded = -1;
            } else {
                // Phone snapshot: its MixerState write came just before and is applied already.
                m.lastLoaded = -1;
                out.push_back(noticeFor(op, -1, -1));
                return;
            }
            c.stateDirty = true;
            out.push_back(noticeFor(op, -1, m.lastLoaded));
            out.push_back(noticeFor(kOpMixerState, -1, -1));
            return;
        }
        case kOpFactoryReset:
            out.push_back(noticeFor(op, -1, -1));
            if (fromApp) {
                replaceModel(defaultModel());
                clearSlots();
                out.push_back(noticeFor(kOpMixerState, -1, -1));
                out.push_back(noticeFor(kOpSnapshotNames, -1, -1));
            }
            return;
        case kOpFxTempo: {
            int bpm = r.u16();
            if (!r.ok()) {
                return;
            }
            if (!stale && bpm > 0) {
                m.tempo = bpm;
                c.stateDirty = true;
            }
            out.push_back(noticeFor(op, -1, -1));
            return;
        }
        case kOpMeterUpdate:
            if (!fromApp) {
                applyMeters(r);
            }
            return;
        case kOpHandshake: {
            if (fromApp) {
                return;
            }
            int protocol = r.u16();
            uint32_t build = r.u32();
            std::string name = truncateUtf8(r.str(), kMaxDeviceNameBytes);
            // A new session: everything is fetched again, nothing old is sent.
            c.handshakeSeen = true;
            c.mixerProtocol = protocol;
            c.firmwareBuild = build;
            c.mixerName = name;
            m.deviceName = name;
            c.fetchMixerState = true;
            c.fetchSnapshotNames = true;
            c.demo = false;
            c.queue.clear();
            c.pendingRequests.clear();
            c.handedOutFrame = false;
            Writer w;
            w.u16(kProtocolVersion);
            queueMessage(kOpHandshakeReply, -1, -1, w.bytes);
            Notice n = noticeFor(op, -1, -1);
            n.kind = Notice::kHandshake;
            out.push_back(n);
            return;
        }
        case kOpHandshakeReply: {
            if (fromApp) {
                return;
            }
            int protocol = r.u16();
            if (r.ok()) {
                c.mixerProtocol = protocol;
            }
            Notice n = noticeFor(op, -1, -1);
            n.kind = Notice::kHandshakeReply;
            out.push_back(n);
            return;
        }
        case kOpGetMixerState:
            if (fromApp) {
                c.fetchMixerState = false;
                c.modelFilled = true;
                c.pendingRequests.erase(std::make_tuple(op, -1, -1));
                out.push_back(noticeFor(kOpMixerState, -1, -1));
            }
            return;
        default:
            break;
    }

    // The per-channel value messages.
    if (!isValidChannel(ch)) {
        return;
    }
    Channel& chan = m.ch[ch];
    Channel next = chan;
    switch (op) {
        case kOpChannelMaster: {
            float level = clampf(r.f32(), 0.0f, 1.0f);
            if (sub == ch) {
                next.level = level;
            } else if (isInputChannel(ch) && isOutputChannel(sub)) {
                next.sends[sub - kMain] = level;
            } else {
                return;
            }
            break;
        }
        case kOpChannelPan:
            next.pan = clampf(r.f32(), -1.0f, 1.0f);
            break;
        case kOpChannelMute:
            next.muted = r.u8() != 0;
            break;
        case kOpChannelSolo:
            next.solo = r.u8() != 0;
            break;
        case kOpChannelGain:
            next.gaindB = clampf(r.f32(), minGaindB(ch), maxGaindB(ch));
            break;
        case kOpChannelHpf:
            next.hpfOn = r.u8() != 0;
            next.hpfHz = clampf(r.f32(), kMinHpfHz, kMaxHpfHz);
            break;
        case kOpChannelCompressor:
            next.compressor = clampf(r.f32(), 0.0f, 1.0f);
            break;
        case kOpChannelLimiter:
            next.limiterdB = clampf(r.f32(), -30.0f, 0.0f);
            break;
        case kOpChannelPeq:
        case kOpChannelGeq: {
            bool peq = op == kOpChannelPeq;
            if (peq ? !(isInputChannel(ch) && sub >= 0 && sub < kPeqBands)
                    : !(hasGeq(ch) && sub >= 0 && sub < kGeqBands)) {
                return;
            }
            EqBand& band = peq ? next.peq[sub] : next.geq[sub];
            float limit = peq ? kMaxPeqdB : kMaxGeqdB;
            band.gaindB = clampf(r.f32(), -limit, limit);
            band.hz = clampf(r.f32(), kMinEqHz, kMaxEqHz);
            band.q = clampf(r.f32(), kMinQ, kMaxQ);
            break;
        }
        case kOpChannelPhantomPower:
            next.phantom = r.u8() != 0;
            break;
        case kOpChannelPhase:
            next.phase = r.u8() != 0;
            break;
        case kOpChannelDelay:
            next.delayMs = std::max(0.0f, r.f32());
            break;
        case kOpChannelConnectionState: {
            int bits = r.u8();
            next.leftConnected = bits & 1;
            next.rightConnected = bits & 2;
            break;
        }
        case kOpSelectOutputChannel:
            if (!isOutputChannel(ch)) {
                return;
            }
            // Unlinked, what the mixer selects leaves the app's own selection alone.
            if (!stale && (fromApp || m.setting[kSettingClientLinked] == 1)) {
                m.selectedOutput = ch;
            }
            break;
        case kOpFxLoadPreset: {
            int p1 = r.i16();
            int p2 = r.u8();
            if (!isFxChannel(ch) || sub < 0 || sub > 3) {
                return;
            }
            next.fxPreset = sub;
            next.fxParam1 = std::clamp(p1, 0, 100);
            next.fxParam2 = std::clamp(p2, 0, 1);
            break;
        }
        case kOpFxSetup: {
            int value = r.i16();
            if (!isFxChannel(ch) || (sub != 1 && sub != 2)) {
                return;
            }
            if (sub == 1) {
                next.fxParam1 = std::clamp(value, 0, 100);
            } else {
                next.fxParam2 = std::clamp(value, 0, 1);
            }
            break;
        }
        default:
            return;
    }
    if (!r.ok()) {
        return;
    }
    if (!stale) {
        chan = next;
        c.stateDirty = true;
    }
    out.push_back(noticeFor(op, ch, sub));
}

// Makes the up-calls; stops at the first pending Java exception (it propagates to the caller).
void deliver(JNIEnv* env, const std::vector<Notice>& notices) {
    for (const Notice& n : notices) {
        jobject command = env->NewObject(java.command, java.init);
        if (command == nullptr) {
            return;
        }
        env->CallVoidMethod(command, java.setCommandType, n.type);
        env->CallVoidMethod(command, java.setChannelId, n.channel);
        env->CallVoidMethod(command, java.setPeqId, n.peq);
        env->CallVoidMethod(command, java.setGeqId, n.geq);
        env->CallVoidMethod(command, java.setDestinationChannelId, n.destination);
        env->CallVoidMethod(command, java.setParameterId, n.parameter);
        env->CallVoidMethod(command, java.setErrorCode, n.error);
        env->CallVoidMethod(command, java.setSnapshotSlot, n.slot);
        jmethodID target = n.kind == Notice::kHandshake
                               ? java.onHandshake
                               : (n.kind == Notice::kHandshakeReply ? java.onHandshakeReply : java.onCommand);
        env->CallStaticVoidMethod(java.client, target, command);
        env->DeleteLocalRef(command);
        if (env->ExceptionCheck()) {
            return;
        }
    }
}

void handleMessage(JNIEnv* env, const std::vector<uint8_t>& msg, bool fromApp) {
    if (msg.size() < kHeaderSize) {
        return;
    }
    size_t length = msg[4] | (msg[5] << 8);
    if (msg.size() != kHeaderSize + length) {
        return;
    }
    Reader r(msg.data() + kHeaderSize, length);
    std::vector<Notice> notices;
    {
        std::lock_guard<std::mutex> lock(core().mutex);
        dispatch(msg[0], (msg[1] & 1) != 0, msg[2], msg[3], r, fromApp, notices);
    }
    deliver(env, notices);
}

// Demo meters (deterministic): a slow sine around -18 dBFS plus the channel's fader; inputs follow
// their send to the selected output, so meters move with faders and mutes.
void synthesiseMeters() {
    Core& c = core();
    Model& m = c.model;
    c.meterTick++;
    for (int id = 0; id < kChannelCount; id++) {
        const Channel& ch = m.ch[id];
        Meter& meter = c.meters[id];
        meter.leftdB = meter.rightdB = kOffdB;
        meter.gainReduction = 0;
        if (!(ch.leftOn || ch.rightOn) || ch.muted) {
            continue;
        }
        float fader = isInputChannel(id) ? ch.sends[m.selectedOutput - kMain] : ch.level;
        float left = -18.0f + 6.0f * std::sin(0.7f * c.meterTick + id) + linearToDb(fader);
        left = clampf(left, kOffdB, 0.0f);
        meter.leftdB = left;
        meter.rightdB = isStereoChannel(id) ? std::max(kOffdB, left - 1.0f) : left;
        float amount = isInputChannel(id) ? ch.compressor : (hasGeq(id) ? -ch.limiterdB / 30.0f : 0.0f);
        if (amount > 0.0f && left > -12.0f) {
            meter.gainReduction = std::min(3, static_cast<int>(std::lround(3.0f * amount)));
        }
    }
}

// Peak hold 1 s (10 calls), then -1.5 dB per call.
void updatePeak(float level, float& peak, int& hold) {
    if (level >= peak) {
        peak = level;
        hold = 10;
    } else if (hold > 0) {
        hold--;
    } else {
        peak = std::max(level, peak - 1.5f);
    }
}

}  // namespace

// ---------------------------------------------------------------------------------------------------------
// Outgoing queue

bool hasUnsentMessage(int opcode, int channel, int sub) {
    for (const OutMessage& m : core().queue) {
        if (m.opcode == opcode && m.channel == channel && m.sub == sub) {
            return true;
        }
    }
    return false;
}

bool queueMessage(int opcode, int channel, int sub, const std::vector<uint8_t>& payload) {
    Core& c = core();
    channel = modelId(wireId(channel));
    sub = modelId(wireId(sub));
    if (isRequest(opcode)) {
        auto key = std::make_tuple(opcode, channel, sub);
        auto it = c.pendingRequests.find(key);
        long long now = nowMs();
        if (it != c.pendingRequests.end() && now - it->second < kRequestTimeoutMs) {
            return false;
        }
        c.pendingRequests[key] = now;
    } else if (isCoalescing(opcode, payload.size())) {
        for (OutMessage& m : c.queue) {
            if (m.opcode == opcode && m.channel == channel && m.sub == sub && m.encoded.empty()) {
                m.payload = payload;
                return true;
            }
        }
    }
    OutMessage m;
    m.opcode = opcode;
    m.channel = channel;
    m.sub = sub;
    m.payload = payload;
    c.queue.push_back(std::move(m));
    return true;
}

}  // namespace xair

using namespace xair;

// ---------------------------------------------------------------------------------------------------------
// JNI

extern "C" JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM* vm, void*) {
    JNIEnv* env = nullptr;
    if (vm->GetEnv(reinterpret_cast<void**>(&env), JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    const char* commandSig = "(Lcom/valtanix/xairbt/NativeModels/XAIRCommand;)V";
    jclass client = env->FindClass("com/valtanix/xairbt/NativeModels/XAIRClient");
    jclass command = env->FindClass("com/valtanix/xairbt/NativeModels/XAIRCommand");
    jclass packet = env->FindClass("com/valtanix/xairbt/NativeModels/XAIRPacket");
    if (client == nullptr || command == nullptr || packet == nullptr) {
        return JNI_ERR;
    }
    java.client = static_cast<jclass>(env->NewGlobalRef(client));
    java.command = static_cast<jclass>(env->NewGlobalRef(command));
    java.onCommand = env->GetStaticMethodID(client, "onCommandReceived", commandSig);
    java.onHandshake = env->GetStaticMethodID(client, "onHandshakeCommandReceived", commandSig);
    java.onHandshakeReply = env->GetStaticMethodID(client, "onHandshakeReplyCommandReceived", commandSig);
    java.init = env->GetMethodID(command, "<init>", "()V");
    java.setCommandType = env->GetMethodID(command, "setCommandType", "(I)V");
    java.setChannelId = env->GetMethodID(command, "setChannelId", "(I)V");
    java.setPeqId = env->GetMethodID(command, "setPeqId", "(I)V");
    java.setGeqId = env->GetMethodID(command, "setGeqId", "(I)V");
    java.setDestinationChannelId = env->GetMethodID(command, "setDestinationChannelId", "(I)V");
    java.setParameterId = env->GetMethodID(command, "setParameterId", "(I)V");
    java.setErrorCode = env->GetMethodID(command, "setErrorCode", "(I)V");
    java.setSnapshotSlot = env->GetMethodID(command, "setSnapshotSlot", "(I)V");
    java.packetData = env->GetFieldID(packet, "packetData", "[B");
    if (env->ExceptionCheck()) {
        return JNI_ERR;
    }
    return JNI_VERSION_1_6;
}

// --- Lifecycle and transport

XAIR_JNI(jlong, createXAIRClient)(JNIEnv*, jobject) {
    // One process-wide client; instance natives use it whatever `this` is.
    return reinterpret_cast<jlong>(&core());
}

XAIR_JNI(void, freeXAIRClient)(JNIEnv*, jobject) {
    // The singleton lives as long as the process.
}

XAIR_JNI(void, setPersistentDirectoryPath)(JNIEnv* env, jobject, jstring path) {
    std::string dir = jstringToUtf8(env, path);
    while (dir.size() > 1 && dir.back() == '/') {
        dir.pop_back();
    }
    bool changed = false;
    {
        std::lock_guard<std::mutex> lock(core().mutex);
        Core& c = core();
        changed = dir != c.persistentDir;
        if (changed) {
            // Another directory is another app's data: start from scratch and pick up its saved files.
            resetCore();
            c.persistentDir = dir;
            std::vector<uint8_t> id;
            if (!dir.empty() && readFile(filePath(kDeviceFileName), id)) {
                c.lastDeviceId.assign(id.begin(), id.end());
            }
        }
    }
    if (changed) {
        onPersistentDirectoryChanged();
    }
}

XAIR_JNI(void, addPacketData)(JNIEnv* env, jobject, jbyteArray bytes, jint length) {
    if (bytes == nullptr) {
        return;
    }
    jsize n = std::min<jsize>(length, env->GetArrayLength(bytes));
    if (n < 1) {
        return;
    }
    std::vector<uint8_t> frame(static_cast<size_t>(n));
    env->GetByteArrayRegion(bytes, 0, n, reinterpret_cast<jbyte*>(frame.data()));

    std::vector<uint8_t> message;
    bool fromApp = false;
    {
        std::lock_guard<std::mutex> lock(core().mutex);
        Core& c = core();
        uint8_t control = frame[0];
        int seq = control & 0x1F;
        fromApp = (control & kOriginApp) != 0;
        if (fromApp) {
            // Our own frame came back: we are in loop-back, so the drain may go on.
            c.demo = true;
            c.handedOutFrame = false;
        }
        if (control & kStart) {
            // A new message; an unfinished one is dropped.
            c.inBuffer.clear();
            c.inOpen = true;
        } else if (!c.inOpen || seq != ((c.inSeq + 1) & 0x1F)) {
            // A fragment was lost: the message is dropped.
            c.inBuffer.clear();
            c.inOpen = false;
            return;
        }
        c.inSeq = seq;
        c.inBuffer.insert(c.inBuffer.end(), frame.begin() + 1, frame.end());
        if (c.inBuffer.size() > kMaxMessageSize) {
            c.inBuffer.clear();
            c.inOpen = false;
            return;
        }
        if (!(control & kEnd)) {
            return;
        }
        // Copy the message out and reset the buffer before dispatching: listeners re-enter.
        message.swap(c.inBuffer);
        c.inOpen = false;
    }
    handleMessage(env, message, fromApp);
}

XAIR_JNI(jboolean, getQueuedPacketData)(JNIEnv* env, jobject, jobject packet) {
    if (packet == nullptr) {
        return JNI_FALSE;
    }
    std::vector<uint8_t> frame;
    {
        std::lock_guard<std::mutex> lock(core().mutex);
        Core& c = core();
        // Pacing: one frame per drain loop, so CommandCharacteristic's queue of ten never overflows.
        // In loop-back the frame we handed out comes back first and clears the flag.
        if (c.handedOutFrame) {
            c.handedOutFrame = false;
            return JNI_FALSE;
        }
        if (c.queue.empty()) {
            return JNI_FALSE;
        }
        OutMessage& m = c.queue.front();
        if (m.encoded.empty()) {
            m.encoded = encodeMessage(m);
        }
        size_t chunk = std::min(c.frameSize - 1, m.encoded.size() - m.handedOut);
        uint8_t control = kOriginApp | static_cast<uint8_t>(c.outSeq);
        if (m.handedOut == 0) {
            control |= kStart;
        }
        if (m.handedOut + chunk == m.encoded.size()) {
            control |= kEnd;
        }
        c.outSeq = (c.outSeq + 1) & 0x1F;
        frame.push_back(control);
        frame.insert(frame.end(), m.encoded.begin() + m.handedOut, m.encoded.begin() + m.handedOut + chunk);
        m.handedOut += chunk;
        if (m.handedOut == m.encoded.size()) {
            c.queue.pop_front();
        }
        c.handedOutFrame = true;
    }
    jbyteArray array = env->NewByteArray(static_cast<jsize>(frame.size()));
    if (array == nullptr) {
        return JNI_FALSE;
    }
    env->SetByteArrayRegion(array, 0, static_cast<jsize>(frame.size()), reinterpret_cast<const jbyte*>(frame.data()));
    env->SetObjectField(packet, java.packetData, array);
    env->DeleteLocalRef(array);
    return JNI_TRUE;
}

XAIR_JNI(void, updateMtuSize)(JNIEnv*, jobject, jint mtu) {
    std::lock_guard<std::mutex> lock(core().mutex);
    // ATT header takes 3 bytes of the MTU.
    core().frameSize = static_cast<size_t>(std::clamp(mtu - 3, 20, 512));
}

XAIR_JNI(void, updateMeters)(JNIEnv*, jobject) {
    std::string state;
    std::string path;
    {
        std::lock_guard<std::mutex> lock(core().mutex);
        Core& c = core();
        if (c.demo) {
            synthesiseMeters();
        } else if (nowMs() - c.lastMeterUpdateMs > 500) {
            // No meter data from the mixer lately: let the levels fall.
            for (Meter& meter : c.meters) {
                meter.leftdB = std::max(kOffdB, meter.leftdB - 3.0f);
                meter.rightdB = std::max(kOffdB, meter.rightdB - 3.0f);
                meter.gainReduction = 0;
            }
        }
        for (Meter& meter : c.meters) {
            updatePeak(meter.leftdB, meter.peakLeftdB, meter.peakHoldLeft);
            updatePeak(meter.rightdB, meter.peakRightdB, meter.peakHoldRight);
        }
        // Save the current state (at most every 100 ms, on the main thread) so demo starts from it.
        if (c.stateDirty && c.modelFilled && !c.persistentDir.empty()) {
            state = currentStateJson(c.model);
            path = filePath(kStateFileName);
            c.stateDirty = false;
        }
    }
    if (!state.empty()) {
        writeFile(path, std::vector<uint8_t>(state.begin(), state.end()));
    }
}

XAIR_JNI(jboolean, loadCurrentMixerState)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> lock(core().mutex);
    Core& c = core();
    c.demo = true;
    if (!c.modelFilled) {
        // Start from the last saved state, else from the defaults.
        Model m = defaultModel();
        std::vector<uint8_t> data;
        if (!c.persistentDir.empty() && readFile(filePath(kStateFileName), data)) {
            readCurrentStateJson(std::string(data.begin(), data.end()), m);
        }
        c.model = m;
        c.modelFilled = true;
    }
    c.fetchMixerState = false;
    return JNI_TRUE;
}

XAIR_JNI(jboolean, queueGetMixerStateCommandPackets)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> lock(core().mutex);
    return queueMessage(kOpGetMixerState, -1, -1);
}

// --- Session, handshake and identity

XAIR_JNI(jboolean, shouldFetchMixerState)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> lock(core().mutex);
    return core().fetchMixerState;
}

XAIR_JNI(jboolean, shouldFetchSnapShotNames)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> lock(core().mutex);
    return core().fetchSnapshotNames;
}

XAIR_JNI(jint, getProtocolVersionNumber)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> lock(core().mutex);
    return core().handshakeSeen ? core().mixerProtocol : kProtocolVersion;
}

XAIR_JNI(jboolean, isMixerProtocolVersionLower)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> lock(core().mutex);
    return core().handshakeSeen && !core().demo && core().mixerProtocol < kProtocolVersion;
}

XAIR_JNI(jboolean, isMixerProtocolVersionHigher)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> lock(core().mutex);
    return core().handshakeSeen && !core().demo && core().mixerProtocol > kProtocolVersion;
}

XAIR_JNI(jint, getFirmwareBuildNumber)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> lock(core().mutex);
    return static_cast<jint>(core().firmwareBuild);
}

XAIR_JNI(jbyteArray, getDeviceNameBytes)(JNIEnv* env, jobject) {
    std::string name;
    {
        std::lock_guard<std::mutex> lock(core().mutex);
        name = core().model.deviceName;
    }
    return utf8ToByteArray(env, name);
}

XAIR_JNI(jbyteArray, getLastConnectedDeviceIdBytes)(JNIEnv* env, jobject) {
    std::string id;
    {
        std::lock_guard<std::mutex> lock(core().mutex);
        id = core().lastDeviceId;
    }
    return utf8ToByteArray(env, id);
}

XAIR_JNI(jboolean, setLastConnectedDeviceId)(JNIEnv* env, jobject, jstring deviceId) {
    std::string id = jstringToUtf8(env, deviceId);
    std::string path;
    {
        std::lock_guard<std::mutex> lock(core().mutex);
        core().lastDeviceId = id;
        path = filePath(kDeviceFileName);
    }
    return !path.empty() && writeFile(path, std::vector<uint8_t>(id.begin(), id.end()));
}
