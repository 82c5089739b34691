// The model, its defaults, payload encoding and the string helpers.
#include "core.h"

#include <algorithm>
#include <chrono>
#include <cmath>
#include <cstring>

namespace xair {

Core& core() {
    static Core instance;
    return instance;
}

long long nowMs() {
    using namespace std::chrono;
    return duration_cast<milliseconds>(steady_clock::now().time_since_epoch()).count();
}

float linearToDb(float linear) {
    if (!(linear > 0.0f)) {
        return kOffdB;
    }
    return std::min(10.0f, -40.0f + 50.0f * linear);
}

float dbToLinear(float dB) {
    if (!(dB > -40.0f)) {
        return 0.0f;
    }
    return std::min(1.0f, (dB + 40.0f) / 50.0f);
}

int minGaindB(int id) { return id >= kInput56 && id <= kInputBtUsb ? -20 : 0; }

int maxGaindB(int id) {
    if (id >= kInput1 && id <= kInput4) {
        return 60;
    }
    return id >= kInput56 && id <= kInputBtUsb ? 20 : 0;
}

bool isValidChannel(int id) { return id >= 0 && id < kChannelCount; }
bool isInputChannel(int id) { return id >= kInput1 && id <= kInputBtUsb; }
bool isOutputChannel(int id) { return id >= kMain && id <= kMon2; }
bool isFxChannel(int id) { return id == kFx1 || id == kFx2; }
bool isStereoChannel(int id) { return id >= kInput56 && id <= kFx2; }
bool hasPhantomPower(int id) { return id == kInput1 || id == kInput2; }
bool hasGeq(int id) { return id == kMain || id == kMon1 || id == kMon2; }

EqBand defaultPeqBand(int band) {
    static const float hz[kPeqBands] = {100.0f, 500.0f, 2000.0f, 8000.0f};
    EqBand b;
    b.hz = hz[std::clamp(band, 0, kPeqBands - 1)];
    // Low and High are shelves (Q 0).
    b.q = (band == 0 || band == kPeqBands - 1) ? 0.0f : 1.0f;
    return b;
}

EqBand defaultGeqBand(int band) {
    static const float hz[kGeqBands] = {63, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
    EqBand b;
    b.hz = hz[std::clamp(band, 0, kGeqBands - 1)];
    b.q = (band == 0 || band == kGeqBands - 1) ? 0.0f : 1.4f;
    return b;
}

Model defaultModel() {
    static const char* labels[kChannelCount] = {"Ch 1", "Ch 2", "Ch 3", "Ch 4", "Ch 5/6", "Ch 7/8",
                                                "BT/USB", "Main", "FX 1", "FX 2", "Mon 1", "Mon 2"};
    Model m;
    for (int id = 0; id < kChannelCount; id++) {
        Channel& c = m.ch[id];
        c.label = labels[id];
        for (int b = 0; b < kPeqBands; b++) {
            c.peq[b] = defaultPeqBand(b);
        }
        for (int b = 0; b < kGeqBands; b++) {
            c.geq[b] = defaultGeqBand(b);
        }
        if (isInputChannel(id)) {
            c.inputType = id <= kInput4 ? kTypeDynamicMic : kTypeLineInstrument;
            c.gaindB = id <= kInput4 ? 20.0f : 0.0f;
            // Sends: to Main at unity, to FX and monitors off.
            c.sends[kMain - kMain] = 0.8f;
        }
        // Inputs 1..7/8 are off until the wizard assigns them; monitors are mono.
        c.leftOn = id >= kInputBtUsb;
        c.rightOn = id >= kInputBtUsb && id != kMon1 && id != kMon2;
    }
    // FX preset 0 of each bus with its defaults (Hall, Decay 50; Delay, Feedback 35).
    m.ch[kFx1].fxParam1 = 50;
    m.ch[kFx2].fxParam1 = 35;
    m.setting[kSettingSnapshotScope] = kScopeInput | kScopeFx | kScopeMain | kScopeMon | kScopeRouting;
    return m;
}

uint8_t channelFlags(const Channel& c) {
    return (c.muted ? 1 : 0) | (c.solo ? 2 : 0) | (c.leftOn ? 4 : 0) | (c.rightOn ? 8 : 0) |
           (c.leftConnected ? 16 : 0) | (c.rightConnected ? 32 : 0) | (c.phantom ? 64 : 0) |
           (c.phase ? 128 : 0);
}

void setChannelFlags(Channel& c, uint8_t f) {
    c.muted = f & 1;
    c.solo = f & 2;
    c.leftOn = f & 4;
    c.rightOn = f & 8;
    c.leftConnected = f & 16;
    c.rightConnected = f & 32;
    c.phantom = f & 64;
    c.phase = f & 128;
}

// ---------------------------------------------------------------------------------------------------------
// Writer / Reader

void Writer::u8(int v) { bytes.push_back(static_cast<uint8_t>(v)); }
void Writer::i8(int v) { bytes.push_back(static_cast<uint8_t>(static_cast<int8_t>(v))); }

void Writer::u16(int v) {
    bytes.push_back(static_cast<uint8_t>(v & 0xFF));
    bytes.push_back(static_cast<uint8_t>((v >> 8) & 0xFF));
}

void Writer::i16(int v) { u16(static_cast<uint16_t>(static_cast<int16_t>(v))); }

void Writer::u32(uint32_t v) {
    for (int i = 0; i < 4; i++) {
        bytes.push_back(static_cast<uint8_t>((v >> (8 * i)) & 0xFF));
    }
}

void Writer::f32(float v) {
    uint32_t bits;
    std::memcpy(&bits, &v, 4);
    u32(bits);
}

void Writer::str(const std::string& s) {
    std::string t = truncateUtf8(s, 255);
    u8(static_cast<int>(t.size()));
    bytes.insert(bytes.end(), t.begin(), t.end());
}

int Reader::u8() {
    if (pos_ + 1 > size_) {
        ok_ = false;
        return 0;
    }
    return data_[pos_++];
}

int Reader::i8() { return static_cast<int8_t>(static_cast<uint8_t>(u8())); }

int Reader::u16() {
    int lo = u8();
    int hi = u8();
    return lo | (hi << 8);
}

int Reader::i16() { return static_cast<int16_t>(static_cast<uint16_t>(u16())); }

uint32_t Reader::u32() {
    uint32_t v = 0;
    for (int i = 0; i < 4; i++) {
        v |= static_cast<uint32_t>(u8()) << (8 * i);
    }
    return v;
}

float Reader::f32() {
    uint32_t bits = u32();
    float v;
    std::memcpy(&v, &bits, 4);
    // A NaN or infinity from the wire would poison the model.
    return std::isfinite(v) ? v : 0.0f;
}

std::string Reader::str() {
    size_t n = static_cast<size_t>(u8());
    if (!ok_ || pos_ + n > size_) {
        ok_ = false;
        return "";
    }
    std::string s(reinterpret_cast<const char*>(data_ + pos_), n);
    pos_ += n;
    return s;
}

// ---------------------------------------------------------------------------------------------------------
// Blocks

static void writeBand(Writer& w, const EqBand& b) {
    w.f32(b.gaindB);
    w.f32(b.hz);
    w.f32(b.q);
}

static void readBand(Reader& r, EqBand& b) {
    b.gaindB = r.f32();
    b.hz = r.f32();
    b.q = r.f32();
}

void writeChannelBlock(Writer& w, const Channel& c, int id) {
    w.u8(channelFlags(c));
    if (isInputChannel(id)) {
        w.u8(c.inputType);
        w.u16(c.presetId);
        w.u16(c.iconId);
        w.str(c.label);
        w.f32(c.pan);
        w.f32(c.gaindB);
        w.u8(c.hpfOn ? 1 : 0);
        w.f32(c.hpfHz);
        w.f32(c.compressor);
        for (float s : c.sends) {
            w.f32(s);
        }
        for (const EqBand& b : c.peq) {
            writeBand(w, b);
        }
    } else if (isFxChannel(id)) {
        w.u16(c.iconId);
        w.str(c.label);
        w.f32(c.level);
        w.f32(c.pan);
        w.u8(c.fxPreset);
        w.i16(c.fxParam1);
        w.u8(c.fxParam2);
        w.u8(c.fxRouting);
    } else {
        w.u16(c.iconId);
        w.str(c.label);
        w.f32(c.level);
        w.f32(c.pan);
        w.f32(c.limiterdB);
        w.f32(c.delayMs);
        for (const EqBand& b : c.geq) {
            writeBand(w, b);
        }
    }
}

bool readChannelBlock(Reader& r, Channel& c, int id) {
    setChannelFlags(c, static_cast<uint8_t>(r.u8()));
    if (isInputChannel(id)) {
        int type = r.u8();
        c.inputType = type >= kTypeDynamicMic && type <= kTypeGuitarOrBass ? type : c.inputType;
        c.presetId = r.u16();
        c.iconId = r.u16();
        c.label = truncateUtf8(r.str(), kMaxLabelBytes);
        c.pan = r.f32();
        c.gaindB = r.f32();
        c.hpfOn = r.u8() != 0;
        c.hpfHz = r.f32();
        c.compressor = r.f32();
        for (float& s : c.sends) {
            s = r.f32();
        }
        for (EqBand& b : c.peq) {
            readBand(r, b);
        }
    } else if (isFxChannel(id)) {
        c.iconId = r.u16();
        c.label = truncateUtf8(r.str(), kMaxLabelBytes);
        c.level = r.f32();
        c.pan = r.f32();
        c.fxPreset = r.u8();
        c.fxParam1 = r.i16();
        c.fxParam2 = r.u8();
        c.fxRouting = static_cast<uint8_t>(r.u8());
    } else {
        c.iconId = r.u16();
        c.label = truncateUtf8(r.str(), kMaxLabelBytes);
        c.level = r.f32();
        c.pan = r.f32();
        c.limiterdB = r.f32();
        c.delayMs = r.f32();
        for (EqBand& b : c.geq) {
            readBand(r, b);
        }
    }
    return r.ok();
}

// Settings bits of the GlobalBlock, in bit order.
static const int kSettingsBits[] = {kSettingClientLinked, kSettingFootSwitchMode, kSettingPhonesOnly,
                                    kSettingMonitorPost, kSettingBtUsbSwitchMode};
static const int kRoutingBits[] = {kSettingUsbStreaming,   kSettingHpUseMon,       kSettingHpUsePost,
                                   kSettingMonStereoLink,  kSettingChannel56Usb12, kSettingChannel78Usb34,
                                   kSettingMain10dBVPad,   kSettingMon10dBVPad};

static int packBits(const Model& m, const int* ids, int n) {
    int bits = 0;
    for (int i = 0; i < n; i++) {
        if (m.setting[ids[i]] != 0) {
            bits |= 1 << i;
        }
    }
    return bits;
}

static void unpackBits(Model& m, const int* ids, int n, int bits) {
    for (int i = 0; i < n; i++) {
        m.setting[ids[i]] = (bits >> i) & 1;
    }
}

void writeMixerState(Writer& w, const Model& m) {
    w.u8(m.selectedOutput);
    w.u16(m.tempo);
    w.u8(packBits(m, kSettingsBits, 5));
    w.u8(packBits(m, kRoutingBits, 8));
    w.u8(m.setting[kSettingMon12Routing]);
    w.u8(m.setting[kSettingSnapshotScope]);
    w.i8(m.lastLoaded);
    w.str(m.deviceName);
    w.u8(kChannelCount);
    for (int id = 0; id < kChannelCount; id++) {
        w.u8(id);
        writeChannelBlock(w, m.ch[id], id);
    }
}

bool readMixerState(Reader& r, Model& out) {
    Model m = out;
    int selected = r.u8();
    m.selectedOutput = isOutputChannel(selected) ? selected : m.selectedOutput;
    m.tempo = r.u16();
    unpackBits(m, kSettingsBits, 5, r.u8());
    unpackBits(m, kRoutingBits, 8, r.u8());
    m.setting[kSettingMon12Routing] = static_cast<uint8_t>(std::min(r.u8(), 2));
    m.setting[kSettingSnapshotScope] = static_cast<uint8_t>(r.u8() & 31);
    int last = r.i8();
    m.lastLoaded = last >= 0 && last < kSnapshotSlots ? last : -1;
    m.deviceName = truncateUtf8(r.str(), kMaxDeviceNameBytes);
    int n = r.u8();
    for (int i = 0; i < n && r.ok(); i++) {
        int id = r.u8();
        if (!isValidChannel(id)) {
            return false;
        }
        readChannelBlock(r, m.ch[id], id);
    }
    if (!r.ok() || !r.atEnd()) {
        return false;
    }
    out = m;
    return true;
}

void writeChannelStates(Writer& w, const Model& m, const std::vector<int>& ids) {
    w.u8(static_cast<int>(ids.size()));
    for (int id : ids) {
        w.u8(id);
        w.u8((m.ch[id].leftOn ? 1 : 0) | (m.ch[id].rightOn ? 2 : 0));
    }
}

// ---------------------------------------------------------------------------------------------------------
// Strings

std::string truncateUtf8(const std::string& s, size_t maxBytes) {
    if (s.size() <= maxBytes) {
        return s;
    }
    size_t end = maxBytes;
    // Step back over continuation bytes (10xxxxxx) so a code point is never cut.
    while (end > 0 && (static_cast<uint8_t>(s[end]) & 0xC0) == 0x80) {
        end--;
    }
    return s.substr(0, end);
}

void appendUtf8(std::string& out, uint32_t cp) {
    if (cp < 0x80) {
        out += static_cast<char>(cp);
    } else if (cp < 0x800) {
        out += static_cast<char>(0xC0 | (cp >> 6));
        out += static_cast<char>(0x80 | (cp & 0x3F));
    } else if (cp < 0x10000) {
        out += static_cast<char>(0xE0 | (cp >> 12));
        out += static_cast<char>(0x80 | ((cp >> 6) & 0x3F));
        out += static_cast<char>(0x80 | (cp & 0x3F));
    } else {
        out += static_cast<char>(0xF0 | (cp >> 18));
        out += static_cast<char>(0x80 | ((cp >> 12) & 0x3F));
        out += static_cast<char>(0x80 | ((cp >> 6) & 0x3F));
        out += static_cast<char>(0x80 | (cp & 0x3F));
    }
}

std::string jstringToUtf8(JNIEnv* env, jstring js) {
    if (js == nullptr) {
        return "";
    }
    // GetStringUTFChars gives modified UTF-8; convert the UTF-16 chars ourselves.
    jsize n = env->GetStringLength(js);
    const jchar* chars = env->GetStringChars(js, nullptr);
    if (chars == nullptr) {
        return "";
    }
    std::string out;
    for (jsize i = 0; i < n; i++) {
        uint32_t cp = chars[i];
        if (cp >= 0xD800 && cp <= 0xDBFF && i + 1 < n && chars[i + 1] >= 0xDC00 && chars[i + 1] <= 0xDFFF) {
            cp = 0x10000 + ((cp - 0xD800) << 10) + (chars[i + 1] - 0xDC00);
            i++;
        } else if (cp >= 0xD800 && cp <= 0xDFFF) {
            cp = 0xFFFD;  // lone surrogate
        }
        appendUtf8(out, cp);
    }
    env->ReleaseStringChars(js, chars);
    return out;
}

jbyteArray utf8ToByteArray(JNIEnv* env, const std::string& s) {
    jbyteArray array = env->NewByteArray(static_cast<jsize>(s.size()));
    if (array != nullptr && !s.empty()) {
        env->SetByteArrayRegion(array, 0, static_cast<jsize>(s.size()), reinterpret_cast<const jbyte*>(s.data()));
    }
    return array;
}

}  // namespace xair
