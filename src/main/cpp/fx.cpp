// FX presets, their two parameters, the FX mutes and tap tempo. FX channel ids are
// 8 and 9; each has four presets with a knob (parameter 1, 0..100 %) and a two-way switch (parameter 2).
#include "core.h"
#include "com_valtanix_xairbt_NativeModels_XAIRClient.h"

#include <algorithm>
#include <cmath>
#include <string>

using namespace xair;

namespace {

constexpr int kFxPresets = 4;

struct FxPreset {
    const char* name;
    const char* knob;
    int knobDefault;
    const char* switchName;
    const char* option0;
    const char* option1;
    int switchDefault;
    bool tempo;
};

const FxPreset kFx[2][kFxPresets] = {
    {{"Hall", "Decay", 50, "Tone", "Dark", "Bright", 0, false},
     {"Room", "Size", 40, "Tone", "Dark", "Bright", 0, false},
     {"Plate", "Decay", 60, "Tone", "Dark", "Bright", 1, false},
     {"Ambience", "Size", 30, "Pre-delay", "Short", "Long", 0, false}},
    {{"Delay", "Feedback", 35, "Division", "1/4", "1/8", 0, true},
     {"Echo", "Feedback", 50, "Division", "1/4", "1/8 dotted", 0, true},
     {"Chorus", "Depth", 50, "Speed", "Slow", "Fast", 0, false},
     {"Flanger", "Depth", 50, "Speed", "Slow", "Fast", 0, false}},
};

// Tap tempo: taps 200..2000 ms apart; the mean of the last three intervals at most.
constexpr long long kMinTapMs = 200;
constexpr long long kMaxTapMs = 2000;
constexpr size_t kTapsKept = 4;

const FxPreset* fxPreset(int fx, int index) {
    if (!isFxChannel(fx) || index < 0 || index >= kFxPresets) {
        return nullptr;
    }
    return &kFx[fx - kFx1][index];
}

// Lock held. Sets one parameter (clamped) and queues FXSetup(sub = 1 or 2) unless nothing changed.
bool queueParameter(int fx, int parameter, int value) {
    Channel& c = core().model.ch[fx];
    int& current = parameter == 1 ? c.fxParam1 : c.fxParam2;
    value = std::clamp(value, 0, parameter == 1 ? 100 : 1);
    if (current == value && !hasUnsentMessage(kOpFxSetup, fx, parameter)) {
        return false;
    }
    current = value;
    Writer w;
    w.i16(value);
    return queueMessage(kOpFxSetup, fx, parameter, w.bytes);
}

template <typename T, typename F>
T readFx(int fx, T fallback, F read) {
    if (!isFxChannel(fx)) {
        return fallback;
    }
    std::lock_guard<std::mutex> lock(core().mutex);
    return read(core().model.ch[fx]);
}

}  // namespace

// Loads a preset with its default parameters; FXLoadPreset carries them, so the echo sets the same.
XAIR_JNI(jboolean, queueFXLoadPresetCommandPackets)(JNIEnv*, jobject, jint fx, jint index) {
    const FxPreset* p = fxPreset(fx, index);
    if (p == nullptr) {
        return false;
    }
    std::lock_guard<std::mutex> lock(core().mutex);
    Channel& c = core().model.ch[fx];
    c.fxPreset = index;
    c.fxParam1 = p->knobDefault;
    c.fxParam2 = p->switchDefault;
    Writer w;
    w.i16(c.fxParam1);
    w.u8(c.fxParam2);
    return queueMessage(kOpFxLoadPreset, fx, index, w.bytes);
}

XAIR_JNI(jboolean, queueFXSetupCommandPacketsForValue1)(JNIEnv*, jobject, jint fx, jint value) {
    if (!isFxChannel(fx)) {
        return false;
    }
    std::lock_guard<std::mutex> lock(core().mutex);
    return queueParameter(fx, 1, value);
}

XAIR_JNI(jboolean, queueFXSetupCommandPacketsForValue2)(JNIEnv*, jobject, jint fx, jint value) {
    if (!isFxChannel(fx)) {
        return false;
    }
    std::lock_guard<std::mutex> lock(core().mutex);
    return queueParameter(fx, 2, value);
}

// The FX screen's mute names no channel: it is the selected output when that is an FX return (the screen
// opens for it), else both returns. One ChannelMute per channel that changes.
XAIR_JNI(jboolean, queueUpdateFXChannelMutesCommandPackets)(JNIEnv*, jobject, jboolean muted) {
    std::lock_guard<std::mutex> lock(core().mutex);
    Model& m = core().model;
    bool queued = false;
    for (int fx : {kFx1, kFx2}) {
        if (isFxChannel(m.selectedOutput) && fx != m.selectedOutput) {
            continue;
        }
        if (m.ch[fx].muted == static_cast<bool>(muted) && !hasUnsentMessage(kOpChannelMute, fx, -1)) {
            continue;
        }
        m.ch[fx].muted = muted;
        queued = queueMessage(kOpChannelMute, fx, -1, {static_cast<uint8_t>(muted ? 1 : 0)}) || queued;
    }
    return queued;
}

// A tap after more than 2 s starts a new series (false); one sooner than 200 ms is a bounce (ignored).
// Otherwise BPM = 60000 / mean of the last three intervals at most, sent as FXTempo when it changed.
XAIR_JNI(jboolean, queueTempoTapCommandPackets)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> lock(core().mutex);
    Core& c = core();
    std::vector<long long>& taps = c.tapTimesMs;
    long long now = nowMs();
    if (!taps.empty() && now - taps.back() < kMinTapMs) {
        return false;
    }
    if (taps.empty() || now - taps.back() > kMaxTapMs) {
        taps.assign(1, now);
        return false;
    }
    taps.push_back(now);
    if (taps.size() > kTapsKept) {
        taps.erase(taps.begin());
    }
    double mean = static_cast<double>(taps.back() - taps.front()) / (taps.size() - 1);
    int bpm = std::clamp(static_cast<int>(std::lround(60000.0 / mean)), 30, 300);
    if (bpm == c.model.tempo && !hasUnsentMessage(kOpFxTempo, -1, -1)) {
        return false;
    }
    c.model.tempo = bpm;
    Writer w;
    w.u16(bpm);
    return queueMessage(kOpFxTempo, -1, -1, w.bytes);
}

// Invalid ids give -1 (no preset selected).
XAIR_JNI(jint, getFXChannelSelectedPreset)(JNIEnv*, jobject, jint fx) {
    return readFx(fx, -1, [](const Channel& c) { return c.fxPreset; });
}

XAIR_JNI(jint, getFXChannelParameter1)(JNIEnv*, jobject, jint fx) {
    return readFx(fx, 0, [](const Channel& c) { return c.fxParam1; });
}

XAIR_JNI(jint, getFXChannelParameter2)(JNIEnv*, jobject, jint fx) {
    return readFx(fx, 0, [](const Channel& c) { return c.fxParam2; });
}

XAIR_JNI(jint, getFXTempo)(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> lock(core().mutex);
    return core().model.tempo;
}

XAIR_JNI(jboolean, fXPresetSupportsTempo)(JNIEnv*, jobject, jint fx, jint index) {
    const FxPreset* p = fxPreset(fx, index);
    return p != nullptr && p->tempo;
}

XAIR_JNI(jbyteArray, fXPresetNameBytes)(JNIEnv* env, jobject, jint fx, jint index) {
    const FxPreset* p = fxPreset(fx, index);
    return utf8ToByteArray(env, p != nullptr ? p->name : "");
}

// Parameter 0 is the knob, 1 the switch.
XAIR_JNI(jbyteArray, fXPresetParameterNameBytes)(JNIEnv* env, jobject, jint fx, jint index, jint parameter) {
    const FxPreset* p = fxPreset(fx, index);
    const char* name = p == nullptr ? "" : (parameter == 0 ? p->knob : (parameter == 1 ? p->switchName : ""));
    return utf8ToByteArray(env, name);
}

// Parameter 1: the label of the switch's option 0 (false) or option 1 (true). Parameter 0: the knob's
// current value, e.g. "35%".
XAIR_JNI(jbyteArray, fXPresetParameterValueBytes)(JNIEnv* env, jobject, jint fx, jint index, jint parameter,
                                                  jboolean secondOption) {
    const FxPreset* p = fxPreset(fx, index);
    std::string value;
    if (p != nullptr && parameter == 1) {
        value = secondOption ? p->option1 : p->option0;
    } else if (p != nullptr && parameter == 0) {
        std::lock_guard<std::mutex> lock(core().mutex);
        value = std::to_string(core().model.ch[fx].fxParam1) + "%";
    }
    return utf8ToByteArray(env, value);
}
