// The channel model: levels and meters, getters, commands and EQ.
// Every command changes the model at once and queues its message; the echo (or the demo loop-back) brings
// the notification. A command returns false when it queued nothing (invalid id, or no change).
#include "core.h"
#include "com_valtanix_xairbt_NativeModels_XAIRClient.h"

#include <algorithm>
#include <cmath>

using namespace xair;

namespace {

std::mutex& mutex() { return core().mutex; }
Model& model() { return core().model; }

float clampf(float v, float lo, float hi) {
    if (std::isnan(v)) {
        return lo;
    }
    return std::min(hi, std::max(lo, v));
}

// Lock held. Queues unless the value is unchanged and no message with this key waits.
bool queueIfChanged(bool changed, int op, int ch, int sub, const std::vector<uint8_t>& payload) {
    if (!changed && !hasUnsentMessage(op, ch, sub)) {
        return false;
    }
    return queueMessage(op, ch, sub, payload);
}

std::vector<uint8_t> floatPayload(float v) {
    Writer w;
    w.f32(v);
    return w.bytes;
}

std::vector<uint8_t> boolPayload(bool v) { return std::vector<uint8_t>{static_cast<uint8_t>(v ? 1 : 0)}; }

bool hasPeq(int id) { return isInputChannel(id); }
bool isAnalogInput(int id) { return id >= kInput1 && id <= kInput78; }
bool validPeq(int ch, int band) { return hasPeq(ch) && band >= 0 && band < kPeqBands; }
bool validGeq(int ch, int band) { return hasGeq(ch) && band >= 0 && band < kGeqBands; }

// EQ frequency law: f = lo·(hi/lo)^v. `bandRange` is what every caller passes as its boolean
// (= !fullRange): true → the band's own range, false → 20..20000 Hz.
void eqRange(bool peq, int band, bool bandRange, float& lo, float& hi) {
    lo = kMinEqHz;
    hi = kMaxEqHz;
    if (!bandRange) {
        return;
    }
    if (peq) {
        static const float los[kPeqBands] = {20, 100, 500, 2000};
        static const float his[kPeqBands] = {500, 2000, 10000, 20000};
        lo = los[band];
        hi = his[band];
    } else {
        float centre = defaultGeqBand(band).hz;
        lo = std::max(kMinEqHz, centre / 2);
        hi = std::min(kMaxEqHz, centre * 2);
    }
}

float frequencyFromLinear(bool peq, int band, float v, bool bandRange) {
    float lo, hi;
    eqRange(peq, band, bandRange, lo, hi);
    return lo * std::pow(hi / lo, clampf(v, 0.0f, 1.0f));
}

float linearFromFrequency(bool peq, int band, float hz, bool bandRange) {
    float lo, hi;
    eqRange(peq, band, bandRange, lo, hi);
    return clampf(std::log(std::max(hz, 1.0f) / lo) / std::log(hi / lo), 0.0f, 1.0f);
}

// Lock held. Sets one EQ band (clamped) and queues ChannelPEQ/ChannelGEQ with the whole band.
bool queueBand(bool peq, int ch, int band, EqBand next) {
    EqBand& cur = peq ? model().ch[ch].peq[band] : model().ch[ch].geq[band];
    float limit = peq ? kMaxPeqdB : kMaxGeqdB;
    next.gaindB = clampf(next.gaindB, -limit, limit);
    next.hz = clampf(next.hz, kMinEqHz, kMaxEqHz);
    next.q = clampf(next.q, kMinQ, kMaxQ);
    bool changed = next.gaindB != cur.gaindB || next.hz != cur.hz || next.q != cur.q;
    cur = next;
    Writer w;
    w.f32(next.gaindB);
    w.f32(next.hz);
    w.f32(next.q);
    return queueIfChanged(changed, peq ? kOpChannelPeq : kOpChannelGeq, ch, band, w.bytes);
}

// Lock held. Queues Setting(ChannelStates) for the given channels.
bool queueChannelStates(const std::vector<int>& ids) {
    Writer w;
    writeChannelStates(w, model(), ids);
    return queueMessage(kOpSetting, -1, kSettingChannelStates, w.bytes);
}

// Lock held. Sets the side flags of one channel (mono channels have no right side).
bool setSides(int id, bool left, bool right) {
    Channel& c = model().ch[id];
    right = right && isStereoChannel(id);
    if (c.leftOn == left && c.rightOn == right && !hasUnsentMessage(kOpSetting, -1, kSettingChannelStates)) {
        return false;
    }
    c.leftOn = left;
    c.rightOn = right;
    return queueChannelStates({id});
}

// Lock held. Level 0..1 of `in` as heard on `out`: an input's send, or a channel's own level (in == out).
float linearVolume(int out, int in) {
    const Model& m = model();
    if (in == out && isValidChannel(out)) {
        return m.ch[out].level;
    }
    if (isInputChannel(in) && isOutputChannel(out)) {
        return m.ch[in].sends[out - kMain];
    }
    return 0.0f;
}

// Lock held. Own level of an output; for an input its send to the selected output.
float linearVolume(int id) {
    if (isInputChannel(id)) {
        return linearVolume(model().selectedOutput, id);
    }
    return linearVolume(id, id);
}

Meter meterOf(int id) {
    std::lock_guard<std::mutex> lock(mutex());
    return isValidChannel(id) ? core().meters[id] : Meter();
}

// A mono channel's right meter is its left one.
float rightMeter(int id, const Meter& meter) { return isStereoChannel(id) ? meter.rightdB : meter.leftdB; }

// Reads one channel under the lock; invalid ids give `fallback`.
template <typename T, typename F>
T readChannel(int id, T fallback, F read) {
    std::lock_guard<std::mutex> lock(mutex());
    return isValidChannel(id) ? static_cast<T>(read(model().ch[id])) : fallback;
}

template <typename T, typename F>
T readBand(bool peq, int ch, int band, T fallback, F read) {
    std::lock_guard<std::mutex> lock(mutex());
    if (peq ? !validPeq(ch, band) : !validGeq(ch, band)) {
        return fallback;
    }
    return static_cast<T>(read(peq ? model().ch[ch].peq[band] : model().ch[ch].geq[band]));
}

}  // namespace

// --- Levels, meters, EQ positions

XAIR_JNI(jfloat, getChannelLinearScaleVolume)(JNIEnv*, jobject, jint id) {
    std::lock_guard<std::mutex> lock(mutex());
    return linearVolume(id);
}

XAIR_JNI(jfloat, getChannelLinearScaleVolumeForInputChannelId)(JNIEnv*, jobject, jint outputId, jint inputId) {
    std::lock_guard<std::mutex> lock(mutex());
    return linearVolume(outputId, inputId);
}

XAIR_JNI(jfloat, getChannelVolumedB)(JNIEnv*, jobject, jint id) {
    std::lock_guard<std::mutex> lock(mutex());
    return linearToDb(linearVolume(id));
}

XAIR_JNI(jfloat, getChannelVolumedBForInputChannelId)(JNIEnv*, jobject, jint outputId, jint inputId) {
    std::lock_guard<std::mutex> lock(mutex());
    return linearToDb(linearVolume(outputId, inputId));
}

XAIR_JNI(jfloat, getChannelLinearScaleMeterdB)(JNIEnv*, jobject, jint id) {
    Meter m = meterOf(id);
    return dbToLinear(std::max(m.leftdB, rightMeter(id, m)));
}

XAIR_JNI(jfloat, getChannelLinearScaleLeftMeterdB)(JNIEnv*, jobject, jint id) { return dbToLinear(meterOf(id).leftdB); }

XAIR_JNI(jfloat, getChannelLinearScaleRightMeterdB)(JNIEnv*, jobject, jint id) {
    return dbToLinear(rightMeter(id, meterOf(id)));
}

XAIR_JNI(jfloat, getChannelMeterdB)(JNIEnv*, jobject, jint id) {
    Meter m = meterOf(id);
    return std::max(m.leftdB, rightMeter(id, m));
}

XAIR_JNI(jfloat, getChannelLeftMeterdB)(JNIEnv*, jobject, jint id) { return meterOf(id).leftdB; }
XAIR_JNI(jfloat, getChannelRightMeterdB)(JNIEnv*, jobject, jint id) { return rightMeter(id, meterOf(id)); }
XAIR_JNI(jfloat, getChannelLeftMeterPeakdB)(JNIEnv*, jobject, jint id) { return meterOf(id).peakLeftdB; }

XAIR_JNI(jfloat, getChannelRightMeterPeakdB)(JNIEnv*, jobject, jint id) {
    Meter m = meterOf(id);
    return isStereoChannel(id) ? m.peakRightdB : m.peakLeftdB;
}

XAIR_JNI(jint, getChannelGainReduction)(JNIEnv*, jobject, jint id) {
    // Inputs carry the compressor's, Main and monitors the limiter's; others have none.
    return isInputChannel(id) || hasGeq(id) ? meterOf(id).gainReduction : 0;
}

XAIR_JNI(jfloat, getChannelLinearScaleFrequencyForPEQId)(JNIEnv*, jobject, jint ch, jint band, jboolean bandRange) {
    return readBand(true, ch, band, 0.0f,
                    [&](const EqBand& b) { return linearFromFrequency(true, band, b.hz, bandRange); });
}

XAIR_JNI(jfloat, getChannelLinearScaleFrequencyForGEQId)(JNIEnv*, jobject, jint ch, jint band, jboolean bandRange) {
    return readBand(false, ch, band, 0.0f,
                    [&](const EqBand& b) { return linearFromFrequency(false, band, b.hz, bandRange); });
}

// --- Channel getters

XAIR_JNI(jfloat, getChannelPandB)(JNIEnv*, jobject, jint id) {
    return readChannel(id, 0.0f, [](const Channel& c) { return c.pan; });
}

XAIR_JNI(jboolean, getChannelIsMuted)(JNIEnv*, jobject, jint id) {
    return readChannel(id, false, [](const Channel& c) { return c.muted; });
}

XAIR_JNI(jboolean, getChannelIsSolo)(JNIEnv*, jobject, jint id) {
    return readChannel(id, false, [](const Channel& c) { return c.solo; });
}

XAIR_JNI(jboolean, getChannelIsOn)(JNIEnv*, jobject, jint id) {
    return readChannel(id, false, [](const Channel& c) { return c.leftOn || c.rightOn; });
}

XAIR_JNI(jboolean, getChannelIsLeftOn)(JNIEnv*, jobject, jint id) {
    return readChannel(id, false, [](const Channel& c) { return c.leftOn; });
}

XAIR_JNI(jboolean, getChannelIsRightOn)(JNIEnv*, jobject, jint id) {
    return readChannel(id, false, [&](const Channel& c) { return isStereoChannel(id) && c.rightOn; });
}

// Jack detection exists on the stereo inputs 5/6 and 7/8 only.
XAIR_JNI(jboolean, getChannelIsLeftConnected)(JNIEnv*, jobject, jint id) {
    return readChannel(id, false, [&](const Channel& c) { return (id == kInput56 || id == kInput78) && c.leftConnected; });
}

XAIR_JNI(jboolean, getChannelIsRightConnected)(JNIEnv*, jobject, jint id) {
    return readChannel(id, false, [&](const Channel& c) { return (id == kInput56 || id == kInput78) && c.rightConnected; });
}

XAIR_JNI(jboolean, getChannelIsStereo)(JNIEnv*, jobject, jint id) { return isStereoChannel(id); }
XAIR_JNI(jboolean, getChannelHasPhantomPower)(JNIEnv*, jobject, jint id) { return hasPhantomPower(id); }

XAIR_JNI(jboolean, getChannelIsPhantomPowerOn)(JNIEnv*, jobject, jint id) {
    return readChannel(id, false, [](const Channel& c) { return c.phantom; });
}

XAIR_JNI(jboolean, getChannelIsPhaseInverted)(JNIEnv*, jobject, jint id) {
    return readChannel(id, false, [](const Channel& c) { return c.phase; });
}

XAIR_JNI(jfloat, getChannelGaindB)(JNIEnv*, jobject, jint id) {
    return readChannel(id, 0.0f, [](const Channel& c) { return c.gaindB; });
}

XAIR_JNI(jboolean, getChannelIsHPFOn)(JNIEnv*, jobject, jint id) {
    return readChannel(id, false, [](const Channel& c) { return c.hpfOn; });
}

XAIR_JNI(jlong, getChannelHPFFrequency)(JNIEnv*, jobject, jint id) {
    return readChannel(id, static_cast<jlong>(0), [](const Channel& c) { return std::lround(c.hpfHz); });
}

XAIR_JNI(jfloat, getChannelCompressordB)(JNIEnv*, jobject, jint id) {
    return readChannel(id, 0.0f, [](const Channel& c) { return c.compressor; });
}

XAIR_JNI(jfloat, getChannelLimiterdB)(JNIEnv*, jobject, jint id) {
    return readChannel(id, 0.0f, [](const Channel& c) { return c.limiterdB; });
}

XAIR_JNI(jfloat, getChannelDelay)(JNIEnv*, jobject, jint id) {
    return readChannel(id, 0.0f, [](const Channel& c) { return c.delayMs; });
}

XAIR_JNI(jbyteArray, getChannelLabelBytes)(JNIEnv* env, jobject, jint id) {
    std::string label = readChannel(id, std::string(), [](const Channel& c) { return c.label; });
    return utf8ToByteArray(env, label);
}

XAIR_JNI(jint, getChannelIconId)(JNIEnv*, jobject, jint id) {
    return readChannel(id, 0, [](const Channel& c) { return c.iconId; });
}

XAIR_JNI(jint, getSelectedOutputChannelId)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> lock(mutex());
    return model().selectedOutput;
}

XAIR_JNI(jfloat, getChannelGaindBForPEQId)(JNIEnv*, jobject, jint ch, jint band) {
    return readBand(true, ch, band, 0.0f, [](const EqBand& b) { return b.gaindB; });
}

XAIR_JNI(jfloat, getChannelQValueForPEQId)(JNIEnv*, jobject, jint ch, jint band) {
    return readBand(true, ch, band, 0.0f, [](const EqBand& b) { return b.q; });
}

XAIR_JNI(jint, getChannelFrequencyForPEQId)(JNIEnv*, jobject, jint ch, jint band) {
    return readBand(true, ch, band, 0, [](const EqBand& b) { return std::lround(b.hz); });
}

XAIR_JNI(jfloat, getChannelGaindBForGEQId)(JNIEnv*, jobject, jint ch, jint band) {
    return readBand(false, ch, band, 0.0f, [](const EqBand& b) { return b.gaindB; });
}

XAIR_JNI(jfloat, getChannelQValueForGEQId)(JNIEnv*, jobject, jint ch, jint band) {
    return readBand(false, ch, band, 0.0f, [](const EqBand& b) { return b.q; });
}

XAIR_JNI(jint, getChannelFrequencyForGEQId)(JNIEnv*, jobject, jint ch, jint band) {
    return readBand(false, ch, band, 0, [](const EqBand& b) { return std::lround(b.hz); });
}

// "Default" = the band's default: frequency to the Hz, Q within 0.01, gain within 0.05 dB.
XAIR_JNI(jboolean, isDefaultChannelFrequencyForPEQId)(JNIEnv*, jobject, jint ch, jint band) {
    return readBand(true, ch, band, false,
                    [&](const EqBand& b) { return std::lround(b.hz) == std::lround(defaultPeqBand(band).hz); });
}

XAIR_JNI(jboolean, isDefaultChannelQValueForPEQId)(JNIEnv*, jobject, jint ch, jint band) {
    return readBand(true, ch, band, false,
                    [&](const EqBand& b) { return std::fabs(b.q - defaultPeqBand(band).q) <= 0.01f; });
}

XAIR_JNI(jboolean, isDefaultChannelGaindBForPEQId)(JNIEnv*, jobject, jint ch, jint band) {
    return readBand(true, ch, band, false, [](const EqBand& b) { return std::fabs(b.gaindB) <= 0.05f; });
}

XAIR_JNI(jboolean, isDefaultChannelFrequencyForGEQId)(JNIEnv*, jobject, jint ch, jint band) {
    return readBand(false, ch, band, false,
                    [&](const EqBand& b) { return std::lround(b.hz) == std::lround(defaultGeqBand(band).hz); });
}

XAIR_JNI(jboolean, isDefaultChannelQValueForGEQId)(JNIEnv*, jobject, jint ch, jint band) {
    return readBand(false, ch, band, false,
                    [&](const EqBand& b) { return std::fabs(b.q - defaultGeqBand(band).q) <= 0.01f; });
}

XAIR_JNI(jboolean, isDefaultChannelGaindBForGEQId)(JNIEnv*, jobject, jint ch, jint band) {
    return readBand(false, ch, band, false, [](const EqBand& b) { return std::fabs(b.gaindB) <= 0.05f; });
}

// --- Channel commands

// `src` is an input (send into the bus `dst`) or the bus itself (src == dst: its own level).
XAIR_JNI(jboolean, queueChannelMasterControlCommandPackets)(JNIEnv*, jobject, jint src, jint dst, jfloat level) {
    float v = clampf(level, 0.0f, 1.0f);
    std::lock_guard<std::mutex> lock(mutex());
    float* target = nullptr;
    if (src == dst && isOutputChannel(src)) {
        target = &model().ch[src].level;
    } else if (isInputChannel(src) && isOutputChannel(dst)) {
        target = &model().ch[src].sends[dst - kMain];
    } else {
        return false;
    }
    bool changed = *target != v;
    *target = v;
    return queueIfChanged(changed, kOpChannelMaster, src, dst, floatPayload(v));
}

XAIR_JNI(jboolean, queueChannelPanCommandPackets)(JNIEnv*, jobject, jint id, jfloat pan) {
    if (!isValidChannel(id)) {
        return false;
    }
    float v = clampf(pan, -1.0f, 1.0f);
    std::lock_guard<std::mutex> lock(mutex());
    bool changed = model().ch[id].pan != v;
    model().ch[id].pan = v;
    return queueIfChanged(changed, kOpChannelPan, id, -1, floatPayload(v));
}

XAIR_JNI(jboolean, queueChannelMuteCommandPackets)(JNIEnv*, jobject, jint id, jboolean mute) {
    if (!isValidChannel(id)) {
        return false;
    }
    std::lock_guard<std::mutex> lock(mutex());
    bool changed = model().ch[id].muted != static_cast<bool>(mute);
    model().ch[id].muted = mute;
    return queueIfChanged(changed, kOpChannelMute, id, -1, boolPayload(mute));
}

XAIR_JNI(jboolean, queueChannelSoloCommandPackets)(JNIEnv*, jobject, jint id, jboolean solo) {
    if (!isValidChannel(id)) {
        return false;
    }
    std::lock_guard<std::mutex> lock(mutex());
    bool changed = model().ch[id].solo != static_cast<bool>(solo);
    model().ch[id].solo = solo;
    return queueIfChanged(changed, kOpChannelSolo, id, -1, boolPayload(solo));
}

XAIR_JNI(jboolean, queueChannelGainControlCommandPackets)(JNIEnv*, jobject, jint id, jfloat gain) {
    if (!isInputChannel(id)) {
        return false;
    }
    float v = clampf(gain, minGaindB(id), maxGaindB(id));
    std::lock_guard<std::mutex> lock(mutex());
    bool changed = model().ch[id].gaindB != v;
    model().ch[id].gaindB = v;
    return queueIfChanged(changed, kOpChannelGain, id, -1, floatPayload(v));
}

XAIR_JNI(jboolean, queueChannelHPFControlCommandPackets)(JNIEnv*, jobject, jint id, jboolean on, jint hz) {
    if (!isAnalogInput(id)) {
        return false;
    }
    float v = clampf(static_cast<float>(hz), kMinHpfHz, kMaxHpfHz);
    std::lock_guard<std::mutex> lock(mutex());
    Channel& c = model().ch[id];
    bool changed = c.hpfOn != static_cast<bool>(on) || c.hpfHz != v;
    c.hpfOn = on;
    c.hpfHz = v;
    Writer w;
    w.u8(on ? 1 : 0);
    w.f32(v);
    return queueIfChanged(changed, kOpChannelHpf, id, -1, w.bytes);
}

XAIR_JNI(jboolean, queueChannelCompressorCommandPackets)(JNIEnv*, jobject, jint id, jfloat value) {
    if (!isAnalogInput(id)) {
        return false;
    }
    float v = clampf(value, 0.0f, 1.0f);
    std::lock_guard<std::mutex> lock(mutex());
    bool changed = model().ch[id].compressor != v;
    model().ch[id].compressor = v;
    return queueIfChanged(changed, kOpChannelCompressor, id, -1, floatPayload(v));
}

XAIR_JNI(jboolean, queueChannelLimiterCommandPackets)(JNIEnv*, jobject, jint id, jfloat value) {
    if (!hasGeq(id)) {
        return false;
    }
    float v = clampf(value, -30.0f, 0.0f);
    std::lock_guard<std::mutex> lock(mutex());
    bool changed = model().ch[id].limiterdB != v;
    model().ch[id].limiterdB = v;
    return queueIfChanged(changed, kOpChannelLimiter, id, -1, floatPayload(v));
}

XAIR_JNI(jboolean, queueChannelPhantomPowerCommandPackets)(JNIEnv*, jobject, jint id, jboolean on) {
    if (!hasPhantomPower(id)) {
        return false;
    }
    std::lock_guard<std::mutex> lock(mutex());
    bool changed = model().ch[id].phantom != static_cast<bool>(on);
    model().ch[id].phantom = on;
    return queueIfChanged(changed, kOpChannelPhantomPower, id, -1, boolPayload(on));
}

XAIR_JNI(jboolean, queueChannelPhaseCommandPackets)(JNIEnv*, jobject, jint id, jboolean on) {
    if (!isAnalogInput(id)) {
        return false;
    }
    std::lock_guard<std::mutex> lock(mutex());
    bool changed = model().ch[id].phase != static_cast<bool>(on);
    model().ch[id].phase = on;
    return queueIfChanged(changed, kOpChannelPhase, id, -1, boolPayload(on));
}

// Lock held. ChannelLabel always carries the label and the icon together.
static bool queueLabel(int id, const std::string& label, int icon) {
    Channel& c = model().ch[id];
    std::string text = truncateUtf8(label, kMaxLabelBytes);
    bool changed = c.label != text || c.iconId != icon;
    c.label = text;
    c.iconId = icon;
    Writer w;
    w.str(text);
    w.u16(icon);
    return queueIfChanged(changed, kOpChannelLabel, id, -1, w.bytes);
}

// Icons are the NNN of the drawables input_icon_NNN.
static bool validIcon(int icon) { return icon >= 0 && icon <= 699; }

XAIR_JNI(jboolean, queueChannelLabelControlCommandPackets)(JNIEnv* env, jobject, jint id, jstring label) {
    if (!isValidChannel(id)) {
        return false;
    }
    std::string text = jstringToUtf8(env, label);
    std::lock_guard<std::mutex> lock(mutex());
    return queueLabel(id, text, model().ch[id].iconId);
}

XAIR_JNI(jboolean, queueChannelLabelWithIconCommandPackets)(JNIEnv* env, jobject, jint id, jstring label, jint icon) {
    if (!isValidChannel(id) || !validIcon(icon)) {
        return false;
    }
    std::string text = jstringToUtf8(env, label);
    std::lock_guard<std::mutex> lock(mutex());
    return queueLabel(id, text, icon);
}

XAIR_JNI(jboolean, queueChannelIconIdControlCommandPackets)(JNIEnv*, jobject, jint id, jint icon) {
    if (!isValidChannel(id) || !validIcon(icon)) {
        return false;
    }
    std::lock_guard<std::mutex> lock(mutex());
    return queueLabel(id, model().ch[id].label, icon);
}

XAIR_JNI(jboolean, queueUpdateChannelOnCommandPackets)(JNIEnv*, jobject, jint id, jboolean on) {
    if (!isValidChannel(id)) {
        return false;
    }
    std::lock_guard<std::mutex> lock(mutex());
    return setSides(id, on, on);
}

XAIR_JNI(jboolean, queueUpdateChannelLeftOnCommandPackets)(JNIEnv*, jobject, jint id, jboolean on) {
    if (!isValidChannel(id)) {
        return false;
    }
    std::lock_guard<std::mutex> lock(mutex());
    return setSides(id, on, model().ch[id].rightOn);
}

XAIR_JNI(jboolean, queueUpdateChannelRightOnCommandPackets)(JNIEnv*, jobject, jint id, jboolean on) {
    if (!isStereoChannel(id)) {
        return false;
    }
    std::lock_guard<std::mutex> lock(mutex());
    return setSides(id, model().ch[id].leftOn, on);
}

XAIR_JNI(jboolean, queueSelectOutputChannelCommandPackets)(JNIEnv*, jobject, jint id) {
    if (!isOutputChannel(id)) {
        return false;
    }
    std::lock_guard<std::mutex> lock(mutex());
    bool changed = model().selectedOutput != id;
    model().selectedOutput = id;
    return queueIfChanged(changed, kOpSelectOutputChannel, id, -1, {});
}

XAIR_JNI(jboolean, queueGetChannelStateCommandPackets)(JNIEnv*, jobject, jint id) {
    if (!isValidChannel(id)) {
        return false;
    }
    std::lock_guard<std::mutex> lock(mutex());
    return queueMessage(kOpGetChannelState, id, -1);
}

XAIR_JNI(jboolean, queueGetChannelLabelsCommandPackets)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> lock(mutex());
    return queueMessage(kOpGetChannelLabels, -1, -1);
}

// An action: the mixer (or the loop-back) resets everything and sends the new state and names.
XAIR_JNI(jboolean, queueFactoryResetCommandPackets)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> lock(mutex());
    return queueMessage(kOpFactoryReset, -1, -1);
}

// Inputs 1..7/8 off and without preset (the wizard starts over). Channels whose preset goes send their
// whole InputChannelState; the side flags go in one Setting(ChannelStates).
XAIR_JNI(jboolean, queueResetChannelsSettingsCommandPackets)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> lock(mutex());
    bool queued = false;
    bool sidesChanged = false;
    std::vector<int> ids;
    for (int id = kInput1; id <= kInput78; id++) {
        Channel& c = model().ch[id];
        sidesChanged = sidesChanged || c.leftOn || c.rightOn;
        c.leftOn = false;
        c.rightOn = false;
        ids.push_back(id);
        if (c.presetId != 0) {
            c.presetId = 0;
            Writer w;
            writeChannelBlock(w, c, id);
            queued = queueMessage(kOpInputChannelState, id, -1, w.bytes) || queued;
        }
    }
    if (sidesChanged || hasUnsentMessage(kOpSetting, -1, kSettingChannelStates)) {
        queued = queueChannelStates(ids) || queued;
    }
    return queued;
}

// --- EQ

XAIR_JNI(jboolean, updatePeqGaindB)(JNIEnv*, jobject, jint ch, jint band, jfloat dB) {
    if (!validPeq(ch, band)) {
        return false;
    }
    std::lock_guard<std::mutex> lock(mutex());
    EqBand b = model().ch[ch].peq[band];
    b.gaindB = dB;
    return queueBand(true, ch, band, b);
}

XAIR_JNI(jboolean, updatePeqQValue)(JNIEnv*, jobject, jint ch, jint band, jfloat q) {
    if (!validPeq(ch, band)) {
        return false;
    }
    std::lock_guard<std::mutex> lock(mutex());
    EqBand b = model().ch[ch].peq[band];
    b.q = q;
    return queueBand(true, ch, band, b);
}

XAIR_JNI(jboolean, updatePeqFrequency)(JNIEnv*, jobject, jint ch, jint band, jint hz) {
    if (!validPeq(ch, band)) {
        return false;
    }
    std::lock_guard<std::mutex> lock(mutex());
    EqBand b = model().ch[ch].peq[band];
    b.hz = static_cast<float>(hz);
    return queueBand(true, ch, band, b);
}

XAIR_JNI(jboolean, updateLinearScalePeqFrequency)(JNIEnv*, jobject, jint ch, jint band, jfloat v, jboolean bandRange) {
    if (!validPeq(ch, band)) {
        return false;
    }
    std::lock_guard<std::mutex> lock(mutex());
    EqBand b = model().ch[ch].peq[band];
    b.hz = frequencyFromLinear(true, band, v, bandRange);
    return queueBand(true, ch, band, b);
}

// Model only, no message (InputActivity shows a preset's frequencies this way).
XAIR_JNI(jboolean, setChannelPEQFrequency)(JNIEnv*, jobject, jint ch, jint band, jint hz) {
    if (!validPeq(ch, band)) {
        return false;
    }
    std::lock_guard<std::mutex> lock(mutex());
    model().ch[ch].peq[band].hz = clampf(static_cast<float>(hz), kMinEqHz, kMaxEqHz);
    core().lastPeqChannel = ch;
    return true;
}

// Model only: Q of the band of the channel last given to setChannelPEQFrequency := the band default.
XAIR_JNI(void, setQValuePEQId)(JNIEnv*, jobject, jint band) {
    std::lock_guard<std::mutex> lock(mutex());
    int ch = core().lastPeqChannel;
    if (validPeq(ch, band)) {
        model().ch[ch].peq[band].q = defaultPeqBand(band).q;
    }
}

XAIR_JNI(jboolean, resetPEQForPEQId)(JNIEnv*, jobject, jint ch, jint band) {
    if (!validPeq(ch, band)) {
        return false;
    }
    std::lock_guard<std::mutex> lock(mutex());
    return queueBand(true, ch, band, defaultPeqBand(band));
}

// One message per band that changed (never a wildcard band id).
XAIR_JNI(jboolean, resetPEQ)(JNIEnv*, jobject, jint ch) {
    if (!hasPeq(ch)) {
        return false;
    }
    std::lock_guard<std::mutex> lock(mutex());
    bool queued = false;
    for (int band = 0; band < kPeqBands; band++) {
        queued = queueBand(true, ch, band, defaultPeqBand(band)) || queued;
    }
    return queued;
}

XAIR_JNI(jboolean, updateGeqGaindB)(JNIEnv*, jobject, jint ch, jint band, jfloat dB) {
    if (!validGeq(ch, band)) {
        return false;
    }
    std::lock_guard<std::mutex> lock(mutex());
    EqBand b = model().ch[ch].geq[band];
    b.gaindB = dB;
    return queueBand(false, ch, band, b);
}

XAIR_JNI(jboolean, updateGeqQValue)(JNIEnv*, jobject, jint ch, jint band, jfloat q) {
    if (!validGeq(ch, band)) {
        return false;
    }
    std::lock_guard<std::mutex> lock(mutex());
    EqBand b = model().ch[ch].geq[band];
    b.q = q;
    return queueBand(false, ch, band, b);
}

XAIR_JNI(jboolean, updateGeqFrequency)(JNIEnv*, jobject, jint ch, jint band, jint hz) {
    if (!validGeq(ch, band)) {
        return false;
    }
    std::lock_guard<std::mutex> lock(mutex());
    EqBand b = model().ch[ch].geq[band];
    b.hz = static_cast<float>(hz);
    return queueBand(false, ch, band, b);
}

XAIR_JNI(jboolean, updateLinearScaleGeqFrequency)(JNIEnv*, jobject, jint ch, jint band, jfloat v, jboolean bandRange) {
    if (!validGeq(ch, band)) {
        return false;
    }
    std::lock_guard<std::mutex> lock(mutex());
    EqBand b = model().ch[ch].geq[band];
    b.hz = frequencyFromLinear(false, band, v, bandRange);
    return queueBand(false, ch, band, b);
}

XAIR_JNI(jboolean, resetGEQForGEQId)(JNIEnv*, jobject, jint ch, jint band) {
    if (!validGeq(ch, band)) {
        return false;
    }
    std::lock_guard<std::mutex> lock(mutex());
    return queueBand(false, ch, band, defaultGeqBand(band));
}

XAIR_JNI(jboolean, resetGEQ)(JNIEnv*, jobject, jint ch) {
    if (!hasGeq(ch)) {
        return false;
    }
    std::lock_guard<std::mutex> lock(mutex());
    bool queued = false;
    for (int band = 0; band < kGeqBands; band++) {
        queued = queueBand(false, ch, band, defaultGeqBand(band)) || queued;
    }
    return queued;
}
