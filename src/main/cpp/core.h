// Native core of the app: the mixer model, the wire protocol and the shared helpers.
//
// core.cpp holds the model, its defaults and the payload encoding; transport.cpp the lifecycle, the
// transport, the dispatch of incoming messages and the saved state; the other files the JNI natives
// (Java_com_valtanix_xairbt_NativeModels_XAIRClient_<name>) by subject.
//
// How the natives and the dispatch work together:
// * All state lives in core() and is guarded by core().mutex. Hold it (std::lock_guard) while reading or
//   changing the model or queueing; never hold it across a JNI call back into Java.
// * A native that changes something changes core().model at once (local first), then queues the
//   message with queueMessage() and returns its result. It makes no up-call itself: the echo of the mixer,
//   or the loop-back of the frame in demo mode, comes back through addPacketData, whose dispatch
//   applies the payload and raises the notification. So a message's payload must say everything the
//   receiver needs (e.g. InputChannelState carries the whole InputBlock, FXLoadPreset carries p1/p2).
// * Derived notifications: when an incoming Input/Output/FXChannelState changes side flags or phantom power,
//   the dispatch also notifies Setting{ChannelStates} / ChannelPhantomPower. It compares with the model
//   before applying, so a native that already changed the model locally must itself queue, after the
//   InputChannelState, a Setting(kSettingChannelStates) message (payload writeChannelStates) and/or a
//   ChannelPhantomPower message (u8) when its change altered them; those come back as notifications too.
// * The dispatch also marks the current state dirty; it is saved to the persistent directory from
//   updateMeters (file current_state.json, in the phone-snapshot form; last_connected_device.txt also
//   lives there; neither matches snapshot_*.json).
// * Messages the preset, FX and snapshot natives queue (queueMessage(opcode, channel, sub, payload)), as the
//   dispatch reads them:
//   InputChannelState (2): channel = input, sub -1, payload writeChannelBlock.
//   FXLoadPreset (25): channel = FX id, sub = preset index 0..3, payload i16 p1, u8 p2.
//   FXSetup (26): channel = FX id, sub = 1 or 2, payload i16 value.   FXTempo (27): -1/-1, payload u16 BPM.
//   ChannelMute (11): channel, sub -1, payload u8.
//   Phone snapshot load: MixerState (1) -1/-1 with writeMixerState of the merged model, then
//   SnapshotLoad (33) sub kSlotPhone with no payload; loop-back notifies MixerState then SnapshotLoad{-1}.
#pragma once

#include <jni.h>

#include <array>
#include <cstdint>
#include <deque>
#include <map>
#include <mutex>
#include <string>
#include <tuple>
#include <vector>

// Defines a JNI native of XAIRClient, e.g. XAIR_JNI(jint, getFXTempo)(JNIEnv*, jobject) { ... }
#define XAIR_JNI(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_valtanix_xairbt_NativeModels_XAIRClient_##name

namespace xair {

// ---------------------------------------------------------------------------------------------------------
// Identifiers. Channel ids are array indices.

enum ChannelId {
    kInput1 = 0,
    kInput2 = 1,
    kInput3 = 2,
    kInput4 = 3,
    kInput56 = 4,
    kInput78 = 5,
    kInputBtUsb = 6,
    kMain = 7,
    kFx1 = 8,
    kFx2 = 9,
    kMon1 = 10,
    kMon2 = 11,
    kChannelCount = 12
};

// An input's sends go to the outputs 7..11; send index = destination - kMain.
constexpr int kSendCount = 5;
constexpr int kPeqBands = 4;
constexpr int kGeqBands = 9;
constexpr int kSnapshotSlots = 15;

enum InputType {
    kTypeDynamicMic = 101,
    kTypeCondenserMic = 102,
    kTypeLineInstrument = 103,
    kTypeGuitarOrBass = 104
};

// Wire opcodes = the CommandType values the Java code reads, plus the internal ones.
enum Opcode {
    kOpMixerState = 1,
    kOpInputChannelState = 2,
    kOpOutputChannelState = 3,
    kOpFxChannelState = 4,
    kOpGetChannelState = 5,
    kOpChannelLabel = 6,
    kOpChannelLabels = 7,
    kOpGetChannelLabels = 8,
    kOpChannelMaster = 9,
    kOpChannelPan = 10,
    kOpChannelMute = 11,
    kOpChannelSolo = 12,
    kOpChannelGain = 13,
    kOpChannelHpf = 14,
    kOpChannelCompressor = 15,
    kOpChannelLimiter = 16,
    kOpChannelPeq = 17,
    kOpChannelGeq = 18,
    kOpChannelPhantomPower = 19,
    kOpChannelPhase = 20,
    kOpChannelDelay = 21,
    kOpChannelConnectionState = 22,
    kOpSelectOutputChannel = 23,
    kOpSetting = 24,
    kOpFxLoadPreset = 25,
    kOpFxSetup = 26,
    kOpFxTempo = 27,
    kOpSnapshotNames = 28,
    kOpGetSnapshotNames = 29,
    kOpSnapshotSave = 30,
    kOpSnapshotRename = 31,
    kOpSnapshotDelete = 32,
    kOpSnapshotLoad = 33,
    kOpFactoryReset = 34,
    kOpMeterRequest = 35,
    kOpMeterUpdate = 36,
    kOpHandshake = 0x40,
    kOpHandshakeReply = 0x41,
    kOpGetMixerState = 0x42,
    kOpGetSetting = 0x43,
    kOpMidiDump = 0x44
};

// Setting ids. All are one byte on the wire except kSettingChannelStates (a list) and
// kSettingDeviceName (a string). kSettingFxRouting travels with channel = FX id.
enum SettingId {
    kSettingChannelStates = 1,
    kSettingClientLinked = 2,
    kSettingFootSwitchMode = 3,
    kSettingPhonesOnly = 4,
    kSettingMonitorPost = 5,
    kSettingBtUsbSwitchMode = 6,
    kSettingDeviceName = 7,
    kSettingUsbStreaming = 16,
    kSettingHpUseMon = 17,
    kSettingHpUsePost = 18,
    kSettingMonStereoLink = 19,
    kSettingMon12Routing = 20,
    kSettingChannel56Usb12 = 21,
    kSettingChannel78Usb34 = 22,
    kSettingMain10dBVPad = 23,
    kSettingMon10dBVPad = 24,
    kSettingSnapshotScope = 25,
    kSettingFxRouting = 26,
    kSettingCount = 32
};

enum Mon12Route { kMon12RouteMon12 = 0, kMon12RouteUsb12 = 1, kMon12RouteUsb34 = 2 };

// Snapshot scope bits (setting 25), and FX routing bits (setting 26, Channel::fxRouting).
enum ScopeBit { kScopeInput = 1, kScopeFx = 2, kScopeMain = 4, kScopeMon = 8, kScopeRouting = 16 };
enum FxRoutingBit { kFxToMain = 1, kFxToMon1 = 2, kFxToMon2 = 4 };

enum ErrorCode {
    kErrorBadChannel = 1,
    kErrorBadValue = 2,
    kErrorSlotEmpty = 3,
    kErrorUnsupported = 4,
    kErrorNotReady = 5,
    kErrorMalformed = 6
};

// Sub values of SnapshotLoad that are not slots.
constexpr int kSlotDefault = 0xFF;
constexpr int kSlotPhone = 0xFE;

constexpr int kProtocolVersion = 1;

// UTF-8 byte limits.
constexpr size_t kMaxLabelBytes = 16;
constexpr size_t kMaxSnapshotNameBytes = 16;
constexpr size_t kMaxDeviceNameBytes = 20;
constexpr size_t kMaxInternalSnapshotNameBytes = 64;

// Ranges.
constexpr float kOffdB = -144.0f;
constexpr float kMinPeqdB = -15.0f, kMaxPeqdB = 15.0f;
constexpr float kMinGeqdB = -12.0f, kMaxGeqdB = 12.0f;
constexpr float kMinQ = 0.0f, kMaxQ = 10.0f;
constexpr float kMinEqHz = 20.0f, kMaxEqHz = 20000.0f;

// Fader law: 0 → -144 dB (off), 0.8 → 0 dB, 1 → +10 dB; dbToLinear is its inverse (≤ -40 dB → 0).
float linearToDb(float linear);
float dbToLinear(float dB);

// Input gain range by channel: ids 0-3 0..60 dB, 4-6 -20..20 dB, others 0..0.
int minGaindB(int id);
int maxGaindB(int id);
constexpr float kMinHpfHz = 20.0f, kMaxHpfHz = 400.0f;

bool isValidChannel(int id);
bool isInputChannel(int id);   // 0..6
bool isOutputChannel(int id);  // 7..11
bool isFxChannel(int id);      // 8, 9
bool isStereoChannel(int id);  // capability: 4..9
bool hasPhantomPower(int id);  // 0, 1
bool hasGeq(int id);           // 7, 10, 11

// ---------------------------------------------------------------------------------------------------------
// The model.

struct EqBand {
    float gaindB = 0.0f;
    float hz = 1000.0f;
    float q = 0.0f;  // 0 = shelf
};

struct Channel {
    std::string label;
    int iconId = 0;
    bool muted = false;
    bool solo = false;
    bool leftOn = false;
    bool rightOn = false;
    bool leftConnected = false;
    bool rightConnected = false;
    bool phantom = false;
    bool phase = false;
    float pan = 0.0f;                  // -1..1
    float level = 0.8f;                // own level 0..1 (outputs, FX returns)
    float sends[kSendCount] = {};      // inputs: level 0..1 into outputs 7..11
    float gaindB = 0.0f;
    bool hpfOn = false;
    float hpfHz = 80.0f;
    float compressor = 0.0f;           // 0..1
    float limiterdB = 0.0f;            // -30..0
    float delayMs = 0.0f;              // Main only, set by the mixer
    EqBand peq[kPeqBands];
    EqBand geq[kGeqBands];
    int inputType = 0;                 // InputType, inputs only
    int presetId = 0;                  // input preset, 0 = none
    int fxPreset = 0;                  // FX returns: preset index 0..3
    int fxParam1 = 0;                  // 0..100
    int fxParam2 = 0;                  // 0..1
    uint8_t fxRouting = kFxToMain;     // FxRoutingBit
};

// Everything a MixerState message carries.
struct Model {
    Channel ch[kChannelCount];
    int selectedOutput = kMain;
    int tempo = 120;
    uint8_t setting[kSettingCount] = {};  // one-byte settings by SettingId; [25] = scope bits
    int lastLoaded = -1;                  // mixer snapshot slot, -1 = none
    std::string deviceName;
};

// The factory/demo defaults, also the "default snapshot".
Model defaultModel();
EqBand defaultPeqBand(int band);
EqBand defaultGeqBand(int band);

// Channel flags byte: b0 muted, b1 solo, b2 leftOn, b3 rightOn, b4 leftConnected, b5 rightConnected,
// b6 phantom, b7 phase.
uint8_t channelFlags(const Channel& c);
void setChannelFlags(Channel& c, uint8_t flags);

struct SnapshotSlot {
    std::string name;
    bool empty = true;
    bool hasCopy = false;  // loop-back only: the model saved into this slot
    Model copy;
};

struct Meter {
    float leftdB = kOffdB;
    float rightdB = kOffdB;
    float peakLeftdB = kOffdB;
    float peakRightdB = kOffdB;
    int peakHoldLeft = 0;   // updateMeters calls left before the peak decays
    int peakHoldRight = 0;
    int gainReduction = 0;  // 0..3
};

// One message waiting to go out.
struct OutMessage {
    int opcode = 0;
    int channel = -1;
    int sub = -1;
    std::vector<uint8_t> payload;
    std::vector<uint8_t> encoded;  // header + payload, built when the first frame is handed out
    size_t handedOut = 0;          // bytes of `encoded` handed out so far
};

struct Core {
    std::mutex mutex;

    Model model;
    Meter meters[kChannelCount];
    SnapshotSlot slots[kSnapshotSlots];

    // Session.
    bool handshakeSeen = false;
    int mixerProtocol = 0;
    uint32_t firmwareBuild = 0;
    std::string mixerName;
    bool fetchMixerState = true;
    bool fetchSnapshotNames = true;
    bool demo = false;             // loop-back: our own frames come back (ORIGIN_APP)
    bool modelFilled = false;      // a full state was applied (mixer, file or defaults) in this session
    bool stateDirty = false;       // save the current state at the next updateMeters
    long long lastMeterUpdateMs = 0;
    int meterTick = 0;

    // Persistence.
    std::string persistentDir;     // "" = file features off
    std::string lastDeviceId;

    // Helpers of single natives.
    int lastPeqChannel = -1;               // setChannelPEQFrequency → setQValuePEQId
    std::vector<long long> tapTimesMs;     // tap tempo

    // Transport.
    std::deque<OutMessage> queue;
    size_t frameSize = 20;
    int outSeq = 0;
    bool handedOutFrame = false;           // pacing: a frame went out and no loop-back frame came since
    std::map<std::tuple<int, int, int>, long long> pendingRequests;  // request key → time queued (ms)
    std::vector<uint8_t> inBuffer;         // reassembly
    bool inOpen = false;
    int inSeq = 0;
};

Core& core();

long long nowMs();

// ---------------------------------------------------------------------------------------------------------
// Payloads: little-endian integers, IEEE f32, u8 booleans, str = u8 length + UTF-8.

class Writer {
public:
    std::vector<uint8_t> bytes;
    void u8(int v);
    void i8(int v);
    void u16(int v);
    void i16(int v);
    void u32(uint32_t v);
    void f32(float v);
    void str(const std::string& s);  // truncated to 255 bytes on a code-point boundary
};

// Reading past the end sets ok() false and returns zeros.
class Reader {
public:
    Reader(const uint8_t* data, size_t size) : data_(data), size_(size) {}
    explicit Reader(const std::vector<uint8_t>& v) : data_(v.data()), size_(v.size()) {}
    int u8();
    int i8();
    int u16();
    int i16();
    uint32_t u32();
    float f32();
    std::string str();
    bool ok() const { return ok_; }
    bool atEnd() const { return pos_ >= size_; }

private:
    const uint8_t* data_;
    size_t size_;
    size_t pos_ = 0;
    bool ok_ = true;
};

// Blocks. The channel block is the InputBlock, OutputBlock or FxBlock by the kind of `id`.
void writeChannelBlock(Writer& w, const Channel& c, int id);
bool readChannelBlock(Reader& r, Channel& c, int id);  // on failure `c` may be half written
void writeMixerState(Writer& w, const Model& m);
bool readMixerState(Reader& r, Model& m);              // all or nothing: on failure `m` is unchanged
// ChannelStates value of setting 1: u8 n, n × {u8 id, u8 b0 leftOn b1 rightOn}.
void writeChannelStates(Writer& w, const Model& m, const std::vector<int>& ids);

// ---------------------------------------------------------------------------------------------------------
// Outgoing queue. Call with core().mutex held. channel/sub -1 = none (0xFF on the wire).
// Value messages replace the payload of a queued, not yet started message with the same key; requests
// (GET_*, GetChannelState/Labels, GetSnapShotNames) are refused while one is queued or awaiting its reply
// (< 3 s). Returns true if something was queued (or a queued message was updated).
bool queueMessage(int opcode, int channel, int sub, const std::vector<uint8_t>& payload = {});
// True if a message with this key is still in the queue (not all of its frames handed out). A queue*
// native whose value equals the model returns false ("no change") only when this is false too.
bool hasUnsentMessage(int opcode, int channel, int sub);

// ---------------------------------------------------------------------------------------------------------
// Strings and JNI.

void appendUtf8(std::string& out, uint32_t cp);           // one code point as UTF-8
std::string jstringToUtf8(JNIEnv* env, jstring s);           // real UTF-8 (not modified UTF-8); null → ""
std::string truncateUtf8(const std::string& s, size_t maxBytes);
jbyteArray utf8ToByteArray(JNIEnv* env, const std::string& s);  // never null

// ---------------------------------------------------------------------------------------------------------
// Hooks that transport.cpp calls and phone_snapshots.cpp defines.

// Called (without the lock) after setPersistentDirectoryPath changed the directory: drop cached file lists.
void onPersistentDirectoryChanged();

// The current state that updateMeters saves and loadCurrentMixerState reads, in the phone-snapshot JSON form
// (defined beside the snapshot code). The read merges every scope and the selected output into `m`; it
// returns false, leaving `m` unchanged, when the text is no such JSON object.
std::string currentStateJson(const Model& m);
bool readCurrentStateJson(const std::string& text, Model& m);

}  // namespace xair
