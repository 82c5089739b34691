// The input-preset library, the presets of the input channels and the wizard's channel search.
// A preset load sets the channel at once and sends the whole InputBlock
// (InputChannelState); the wizard's load also switches sides and phantom power and sends those changes
// after it.
#include "core.h"
#include "com_valtanix_xairbt_NativeModels_XAIRClient.h"

#include <algorithm>
#include <iterator>
#include <vector>

using namespace xair;

namespace {

struct InputPreset {
    int id;
    int type;
    const char* name;   // shown in the lists; InputActivity looks six of them up by this exact spelling
    const char* label;  // becomes the channel label
    int icon;           // NNN of drawable input_icon_NNN
    float gaindB;
    bool hpfOn;
    float hpfHz;
    float hz[kPeqBands];
    float dB[kPeqBands];
    float compressor;
    const char* description;
};

// Ids are unique across types; 0 = no preset. Every band keeps its default Q.
const InputPreset kPresets[] = {
    {1, kTypeDynamicMic, "Vocal mic", "Vocal", 100, 30, true, 100, {200, 2000, 5000, 8000}, {-2, -1, 3, 2}, 0.30f,
     "Lead or backing vocal on a dynamic microphone."},
    {2, kTypeDynamicMic, "Bass Drum", "Kick", 100, 20, false, 40, {50, 200, 500, 3000}, {4, -3, -4, 3}, 0.20f,
     "Kick drum, close miked."},
    {3, kTypeDynamicMic, "Snare Drum", "Snare", 100, 20, true, 80, {100, 500, 2000, 8000}, {0, -2, 2, 2}, 0.30f,
     "Snare drum, top microphone."},
    {4, kTypeDynamicMic, "Speech", "Speech", 100, 30, true, 120, {100, 500, 2000, 8000}, {-3, 0, 2, 0}, 0.40f,
     "Spoken word, presenter or MC."},
    {5, kTypeCondenserMic, "Condenser Mic", "Cond", 103, 25, true, 80, {100, 500, 2000, 10000}, {0, 0, 1, 2}, 0.20f,
     "General-purpose condenser microphone (48 V)."},
    {6, kTypeCondenserMic, "Overheads", "OH", 103, 20, true, 150, {100, 500, 2000, 10000}, {-2, 0, 0, 2}, 0.10f,
     "Drum overheads or room."},
    {7, kTypeCondenserMic, "Choir", "Choir", 103, 30, true, 120, {100, 500, 2000, 10000}, {-2, 0, 1, 1}, 0.20f,
     "Choir or ensemble, area miking."},
    {8, kTypeLineInstrument, "Keyboard", "Keys", 403, 0, false, 40, {100, 500, 2000, 12000}, {0, 0, 0, 0}, 0.0f,
     "Keyboard or synth, line level."},
    {9, kTypeLineInstrument, "Line Input", "Line", 403, 0, false, 40, {100, 500, 2000, 8000}, {0, 0, 0, 0}, 0.0f,
     "Generic line-level source."},
    {10, kTypeLineInstrument, "Playback", "Playback", 403, 0, false, 40, {100, 500, 2000, 8000}, {0, 0, 0, 0}, 0.0f,
     "Music from a player or laptop."},
    {11, kTypeGuitarOrBass, "Acoustic Guitar", "Ac Gtr", 300, 10, true, 80, {100, 800, 2000, 8000}, {-2, -2, 2, 1},
     0.20f, "Acoustic guitar via pickup or DI."},
    {12, kTypeGuitarOrBass, "Electric Guitar", "El Gtr", 300, 10, true, 80, {100, 500, 2000, 8000}, {0, -1, 2, 0},
     0.10f, "Electric guitar, direct or modelled."},
    {13, kTypeGuitarOrBass, "Bass Guitar", "Bass", 300, 10, false, 40, {50, 200, 800, 3000}, {2, 0, 1, 0}, 0.30f,
     "Bass guitar, direct."},
};

const InputPreset* presetWithId(int id) {
    for (const InputPreset& p : kPresets) {
        if (p.id == id) {
            return &p;
        }
    }
    return nullptr;
}

// The index-th preset of a type, in table order.
const InputPreset* presetAt(int index, int type) {
    for (const InputPreset& p : kPresets) {
        if (p.type == type && index-- == 0) {
            return &p;
        }
    }
    return nullptr;
}

// The position of a preset in its type's list, -1 for none.
int indexOfPreset(int id) {
    const InputPreset* preset = presetWithId(id);
    int index = 0;
    for (const InputPreset& p : kPresets) {
        if (&p == preset) {
            return index;
        }
        index += preset != nullptr && p.type == preset->type ? 1 : 0;
    }
    return -1;
}

// Inputs that take presets: 1-4, 5/6 and 7/8 (BT/USB takes none).
bool takesPresets(int ch) { return ch >= kInput1 && ch <= kInput78; }

// Capabilities: 1 and 2 take every type, 3 and 4 no condenser, 5/6 and 7/8 line and guitar only.
bool allowsType(int ch, int type) {
    switch (type) {
        case kTypeDynamicMic:
            return ch >= kInput1 && ch <= kInput4;
        case kTypeCondenserMic:
            return hasPhantomPower(ch);
        case kTypeLineInstrument:
        case kTypeGuitarOrBass:
            return takesPresets(ch);
        default:
            return false;
    }
}

// Lock held. The preset's processing, type, icon and label; without a preset the processing goes back to
// its defaults and the type, icon and label stay.
void applyPreset(Channel& c, int ch, const InputPreset* p) {
    const Channel defaults = defaultModel().ch[ch];
    c.presetId = p != nullptr ? p->id : 0;
    c.gaindB = defaults.gaindB;
    c.hpfOn = defaults.hpfOn;
    c.hpfHz = defaults.hpfHz;
    c.compressor = defaults.compressor;
    for (int b = 0; b < kPeqBands; b++) {
        c.peq[b] = defaultPeqBand(b);
    }
    if (p == nullptr) {
        return;
    }
    c.inputType = p->type;
    c.iconId = p->icon;
    c.label = truncateUtf8(p->label, kMaxLabelBytes);
    c.gaindB = std::clamp(p->gaindB, static_cast<float>(minGaindB(ch)), static_cast<float>(maxGaindB(ch)));
    c.hpfOn = p->hpfOn;
    c.hpfHz = p->hpfHz;
    c.compressor = p->compressor;
    for (int b = 0; b < kPeqBands; b++) {
        c.peq[b].hz = p->hz[b];
        c.peq[b].gaindB = p->dB[b];
    }
}

// Lock held.
bool queueInputState(int ch) {
    Writer w;
    writeChannelBlock(w, core().model.ch[ch], ch);
    return queueMessage(kOpInputChannelState, ch, -1, w.bytes);
}

jbyteArray text(JNIEnv* env, const InputPreset* p, const char* InputPreset::*field) {
    return utf8ToByteArray(env, p != nullptr ? p->*field : "");
}

}  // namespace

// --- Input presets. The "AtIndex" natives take (index, inputType), as every caller passes them.

XAIR_JNI(jint, getNumberOfInputChannelPresets)(JNIEnv*, jobject, jint type) {
    return static_cast<jint>(std::count_if(std::begin(kPresets), std::end(kPresets),
                                           [type](const InputPreset& p) { return p.type == type; }));
}

// Index -1 (the "no preset" row) or out of range gives 0 = no preset.
XAIR_JNI(jint, getInputChannelPresetIdAtIndex)(JNIEnv*, jobject, jint index, jint type) {
    const InputPreset* p = presetAt(index, type);
    return p != nullptr ? p->id : 0;
}

XAIR_JNI(jbyteArray, getInputChannelPresetNameBytesAtIndex)(JNIEnv* env, jobject, jint index, jint type) {
    return text(env, presetAt(index, type), &InputPreset::name);
}

XAIR_JNI(jbyteArray, getInputChannelPresetDescriptionBytesAtIndex)(JNIEnv* env, jobject, jint index, jint type) {
    return text(env, presetAt(index, type), &InputPreset::description);
}

XAIR_JNI(jint, getInputChannelPresetIconIdAtIndex)(JNIEnv*, jobject, jint index, jint type) {
    const InputPreset* p = presetAt(index, type);
    return p != nullptr ? p->icon : 0;
}

XAIR_JNI(jbyteArray, getInputChannelPresetNameBytesWithPresetId)(JNIEnv* env, jobject, jint id) {
    return text(env, presetWithId(id), &InputPreset::name);
}

XAIR_JNI(jbyteArray, getInputChannelPresetLabelBytesWithPresetId)(JNIEnv* env, jobject, jint id) {
    return text(env, presetWithId(id), &InputPreset::label);
}

XAIR_JNI(jbyteArray, getInputChannelPresetDescriptionBytesWithPresetId)(JNIEnv* env, jobject, jint id) {
    return text(env, presetWithId(id), &InputPreset::description);
}

XAIR_JNI(jint, getInputChannelPresetIconIdWithPresetId)(JNIEnv*, jobject, jint id) {
    const InputPreset* p = presetWithId(id);
    return p != nullptr ? p->icon : 0;
}

// From the input popover: (channel, presetId); 0 = no preset. A preset whose type the channel cannot
// take is refused.
XAIR_JNI(jboolean, queueInputChannelStateCommandPackets)(JNIEnv*, jobject, jint ch, jint presetId) {
    const InputPreset* p = presetWithId(presetId);
    if (!takesPresets(ch) || (presetId != 0 && (p == nullptr || !allowsType(ch, p->type)))) {
        return false;
    }
    std::lock_guard<std::mutex> lock(core().mutex);
    applyPreset(core().model.ch[ch], ch, p);
    return queueInputState(ch);
}

// From the wizard: (channel, presetId, inputType, left, right, phantom). The type is the wizard's; the
// chosen sides are switched on (a mono channel has only its left side) and phantom power follows the
// wizard's answer on inputs 1 and 2. Side and phantom changes go out after the block, so their
// notifications follow InputChannelState.
XAIR_JNI(jboolean, queueInputChannelStateWithOnStatesCommandPackets)(JNIEnv*, jobject, jint ch, jint presetId,
                                                                     jint type, jboolean left, jboolean right,
                                                                     jboolean phantom) {
    const InputPreset* p = presetWithId(presetId);
    if (!takesPresets(ch) || !allowsType(ch, type) ||
        (presetId != 0 && (p == nullptr || !allowsType(ch, p->type)))) {
        return false;
    }
    std::lock_guard<std::mutex> lock(core().mutex);
    Channel& c = core().model.ch[ch];
    const Channel before = c;
    applyPreset(c, ch, p);
    c.inputType = type;
    if (isStereoChannel(ch)) {
        c.leftOn = c.leftOn || left;
        c.rightOn = c.rightOn || right;
    } else {
        c.leftOn = c.leftOn || left || right;
    }
    if (hasPhantomPower(ch)) {
        c.phantom = phantom;
    }
    queueInputState(ch);
    if (c.leftOn != before.leftOn || c.rightOn != before.rightOn) {
        Writer w;
        writeChannelStates(w, core().model, {ch});
        queueMessage(kOpSetting, -1, kSettingChannelStates, w.bytes);
    }
    if (c.phantom != before.phantom) {
        queueMessage(kOpChannelPhantomPower, ch, -1, {static_cast<uint8_t>(c.phantom ? 1 : 0)});
    }
    return true;
}

XAIR_JNI(jint, getSelectedPresetId)(JNIEnv*, jobject, jint ch) {
    std::lock_guard<std::mutex> lock(core().mutex);
    return isInputChannel(ch) ? core().model.ch[ch].presetId : 0;
}

// Always a valid type for the inputs (WizardOverviewActivity shows its name); 0 for other ids.
XAIR_JNI(jint, getSelectedChannelType)(JNIEnv*, jobject, jint ch) {
    if (!isInputChannel(ch)) {
        return 0;
    }
    std::lock_guard<std::mutex> lock(core().mutex);
    int type = core().model.ch[ch].inputType;
    return type >= kTypeDynamicMic && type <= kTypeGuitarOrBass ? type : defaultModel().ch[ch].inputType;
}

// FX return: its preset index; input: the index of its preset in its type's list, or -1.
XAIR_JNI(jint, getSelectedPresetIndex)(JNIEnv*, jobject, jint ch) {
    std::lock_guard<std::mutex> lock(core().mutex);
    const Channel& c = core().model.ch[isValidChannel(ch) ? ch : 0];
    if (isFxChannel(ch)) {
        return c.fxPreset;
    }
    return isInputChannel(ch) ? indexOfPreset(c.presetId) : -1;
}

// --- Wizard helpers

namespace {

// A free place for a new source: a channel and the side of it to use.
struct FreeSlot {
    int ch = -1;
    bool right = false;
};

bool routedToUsb(const Model& m, int ch) {
    return (ch == kInput56 && m.setting[kSettingChannel56Usb12]) ||
           (ch == kInput78 && m.setting[kSettingChannel78Usb34]);
}

// Lock held. The search for a free place. Stereo: line or guitar on a pair with both sides off (5/6, then 7/8).
// Mono: condenser on 1, 2; dynamic on 3, 4, 1, 2; line and guitar on a free half of 5/6 or 7/8 first,
// then 3, 4, 1, 2. Pairs routed to USB are taken.
FreeSlot nextFreeSlot(int type, bool stereo) {
    const Model& m = core().model;
    const bool lineOrGuitar = type == kTypeLineInstrument || type == kTypeGuitarOrBass;
    FreeSlot slot;
    if (stereo) {
        for (int ch : {kInput56, kInput78}) {
            if (lineOrGuitar && !routedToUsb(m, ch) && !m.ch[ch].leftOn && !m.ch[ch].rightOn) {
                slot.ch = ch;
                return slot;
            }
        }
        return slot;
    }
    if (lineOrGuitar) {
        for (int ch : {kInput56, kInput78}) {
            if (routedToUsb(m, ch)) {
                continue;
            }
            if (!m.ch[ch].leftOn || !m.ch[ch].rightOn) {
                slot.ch = ch;
                slot.right = m.ch[ch].leftOn;
                return slot;
            }
        }
    }
    std::vector<int> order;
    if (type == kTypeCondenserMic) {
        order = {kInput1, kInput2};
    } else if (type == kTypeDynamicMic || lineOrGuitar) {
        order = {kInput3, kInput4, kInput1, kInput2};
    }
    for (int ch : order) {
        if (!m.ch[ch].leftOn) {
            slot.ch = ch;
            return slot;
        }
    }
    return slot;
}

}  // namespace

XAIR_JNI(jint, getNextAvailableInputChannelIdOfType)(JNIEnv*, jobject, jint type, jboolean stereo) {
    std::lock_guard<std::mutex> lock(core().mutex);
    return nextFreeSlot(type, stereo).ch;
}

// True when the free place is the right half of 5/6 or 7/8 (its left half is in use).
XAIR_JNI(jboolean, getShouldUseRightOfNextAvailableInputChannelIdOfType)(JNIEnv*, jobject, jint type,
                                                                         jboolean stereo) {
    std::lock_guard<std::mutex> lock(core().mutex);
    return nextFreeSlot(type, stereo).right;
}

// [dynamic, condenser, line, guitar]: true where a free place exists. Every caller passes stereo = false.
XAIR_JNI(jbooleanArray, getAvailableInputTypes)(JNIEnv* env, jobject, jboolean stereo) {
    const int types[4] = {kTypeDynamicMic, kTypeCondenserMic, kTypeLineInstrument, kTypeGuitarOrBass};
    jboolean available[4];
    {
        std::lock_guard<std::mutex> lock(core().mutex);
        for (int i = 0; i < 4; i++) {
            available[i] = nextFreeSlot(types[i], stereo).ch >= 0;
        }
    }
    jbooleanArray array = env->NewBooleanArray(4);
    if (array != nullptr) {
        env->SetBooleanArrayRegion(array, 0, 4, available);
    }
    return array;
}

// Caller order (inputType, channel). Capability only; the on-state does not matter.
XAIR_JNI(jboolean, canSelectInputType)(JNIEnv*, jobject, jint type, jint ch) { return allowsType(ch, type); }
