// Snapshots stored on the phone: JSON files `snapshot_<createdAtMs>[_n].json` in the
// persistent directory, a small JSON reader and writer for them, the sorted list the screens page through,
// and the load that merges a file into the model by the snapshot scope and sends it as a full MixerState.
#include "core.h"
#include "com_valtanix_xairbt_NativeModels_XAIRClient.h"

#include <algorithm>
#include <cctype>
#include <chrono>
#include <cmath>
#include <cstdio>
#include <cstdlib>
#include <filesystem>
#include <fstream>
#include <iterator>

using namespace xair;

namespace {

// ---------------------------------------------------------------------------------------------------------
// JSON: just what the snapshot format needs (objects keep their member order).

struct Json {
    enum Kind { kNull, kBool, kNumber, kString, kArray, kObject };
    Kind kind = kNull;
    bool flag = false;
    double number = 0.0;
    std::string text;
    std::vector<Json> items;
    std::vector<std::pair<std::string, Json>> members;

    static Json boolean(bool b) {
        Json j;
        j.kind = kBool;
        j.flag = b;
        return j;
    }
    static Json num(double v) {
        Json j;
        j.kind = kNumber;
        j.number = v;
        return j;
    }
    static Json str(const std::string& s) {
        Json j;
        j.kind = kString;
        j.text = s;
        return j;
    }
    static Json array() {
        Json j;
        j.kind = kArray;
        return j;
    }
    static Json object() {
        Json j;
        j.kind = kObject;
        return j;
    }

    const Json* get(const std::string& key) const {
        for (const auto& m : members) {
            if (m.first == key) {
                return &m.second;
            }
        }
        return nullptr;
    }

    // Objects: replaces the member with this key, else appends it.
    Json& set(const std::string& key, Json value) {
        for (auto& m : members) {
            if (m.first == key) {
                m.second = std::move(value);
                return *this;
            }
        }
        members.emplace_back(key, std::move(value));
        return *this;
    }
};

class JsonParser {
public:
    explicit JsonParser(const std::string& s) : s_(s) {}

    // The whole text must be one value.
    bool parse(Json& out) {
        if (!value(out, 0)) {
            return false;
        }
        space();
        return pos_ == s_.size();
    }

private:
    static constexpr int kMaxDepth = 32;
    const std::string& s_;
    size_t pos_ = 0;

    void space() {
        while (pos_ < s_.size() && (s_[pos_] == ' ' || s_[pos_] == '\t' || s_[pos_] == '\n' || s_[pos_] == '\r')) {
            pos_++;
        }
    }

    bool literal(const char* word) {
        size_t n = std::char_traits<char>::length(word);
        if (s_.compare(pos_, n, word) != 0) {
            return false;
        }
        pos_ += n;
        return true;
    }

    bool value(Json& out, int depth) {
        space();
        if (pos_ >= s_.size() || depth > kMaxDepth) {
            return false;
        }
        char c = s_[pos_];
        if (c == '{') {
            return object(out, depth);
        }
        if (c == '[') {
            return array(out, depth);
        }
        if (c == '"') {
            out.kind = Json::kString;
            return string(out.text);
        }
        if (literal("true") || literal("false")) {
            out = Json::boolean(c == 't');
            return true;
        }
        if (literal("null")) {
            out = Json();
            return true;
        }
        return number(out);
    }

    bool object(Json& out, int depth) {
        out = Json::object();
        pos_++;
        space();
        if (pos_ < s_.size() && s_[pos_] == '}') {
            pos_++;
            return true;
        }
        while (true) {
            std::string key;
            Json member;
            space();
            if (pos_ >= s_.size() || s_[pos_] != '"' || !string(key)) {
                return false;
            }
            space();
            if (pos_ >= s_.size() || s_[pos_++] != ':' || !value(member, depth + 1)) {
                return false;
            }
            out.members.emplace_back(std::move(key), std::move(member));
            space();
            if (pos_ >= s_.size()) {
                return false;
            }
            char c = s_[pos_++];
            if (c == '}') {
                return true;
            }
            if (c != ',') {
                return false;
            }
        }
    }

    bool array(Json& out, int depth) {
        out = Json::array();
        pos_++;
        space();
        if (pos_ < s_.size() && s_[pos_] == ']') {
            pos_++;
            return true;
        }
        while (true) {
            Json item;
            if (!value(item, depth + 1)) {
                return false;
            }
            out.items.push_back(std::move(item));
            space();
            if (pos_ >= s_.size()) {
                return false;
            }
            char c = s_[pos_++];
            if (c == ']') {
                return true;
            }
            if (c != ',') {
                return false;
            }
        }
    }

    bool hex4(uint32_t& v) {
        if (pos_ + 4 > s_.size()) {
            return false;
        }
        v = 0;
        for (int i = 0; i < 4; i++) {
            char c = s_[pos_++];
            v <<= 4;
            if (c >= '0' && c <= '9') {
                v |= c - '0';
            } else if (c >= 'a' && c <= 'f') {
                v |= c - 'a' + 10;
            } else if (c >= 'A' && c <= 'F') {
                v |= c - 'A' + 10;
            } else {
                return false;
            }
        }
        return true;
    }

    // At the opening quote. UTF-8 bytes pass through; \uXXXX (with surrogate pairs) becomes UTF-8.
    bool string(std::string& out) {
        pos_++;
        out.clear();
        while (pos_ < s_.size()) {
            char c = s_[pos_++];
            if (c == '"') {
                return true;
            }
            if (static_cast<unsigned char>(c) < 0x20) {
                return false;
            }
            if (c != '\\') {
                out += c;
                continue;
            }
            if (pos_ >= s_.size()) {
                return false;
            }
            char e = s_[pos_++];
            switch (e) {
                case '"': out += '"'; break;
                case '\\': out += '\\'; break;
                case '/': out += '/'; break;
                case 'b': out += '\b'; break;
                case 'f': out += '\f'; break;
                case 'n': out += '\n'; break;
                case 'r': out += '\r'; break;
                case 't': out += '\t'; break;
                case 'u': {
                    uint32_t cp;
                    if (!hex4(cp)) {
                        return false;
                    }
                    if (cp >= 0xD800 && cp <= 0xDBFF && s_.compare(pos_, 2, "\\u") == 0) {
                        size_t back = pos_;
                        uint32_t low;
                        pos_ += 2;
                        if (hex4(low) && low >= 0xDC00 && low <= 0xDFFF) {
                            cp = 0x10000 + ((cp - 0xD800) << 10) + (low - 0xDC00);
                        } else {
                            pos_ = back;
                        }
                    }
                    if (cp >= 0xD800 && cp <= 0xDFFF) {
                        cp = 0xFFFD;  // a lone surrogate
                    }
                    appendUtf8(out, cp);
                    break;
                }
                default:
                    return false;
            }
        }
        return false;
    }

    bool number(Json& out) {
        size_t start = pos_;
        while (pos_ < s_.size() && std::string("+-0123456789.eE").find(s_[pos_]) != std::string::npos) {
            pos_++;
        }
        if (pos_ == start) {
            return false;
        }
        std::string digits = s_.substr(start, pos_ - start);
        char* end = nullptr;
        double v = std::strtod(digits.c_str(), &end);
        if (end != digits.c_str() + digits.size()) {
            return false;
        }
        out = Json::num(v);
        return true;
    }
};

void writeString(const std::string& s, std::string& out) {
    out += '"';
    for (char c : s) {
        unsigned char u = static_cast<unsigned char>(c);
        if (c == '"' || c == '\\') {
            out += '\\';
            out += c;
        } else if (u < 0x20) {
            char buf[8];
            std::snprintf(buf, sizeof buf, "\\u%04x", u);
            out += buf;
        } else {
            out += c;
        }
    }
    out += '"';
}

// Whole numbers (ids, milliseconds) print exactly; the rest are floats of the model and print with the
// fewest digits that read back as the same float.
void writeNumber(double v, std::string& out) {
    char buf[32];
    if (!std::isfinite(v)) {
        v = 0.0;
    }
    if (v == std::floor(v) && std::fabs(v) < 9e15) {
        std::snprintf(buf, sizeof buf, "%lld", static_cast<long long>(v));
    } else {
        for (int digits = 6; digits <= 9; digits++) {
            std::snprintf(buf, sizeof buf, "%.*g", digits, v);
            if (static_cast<float>(std::strtod(buf, nullptr)) == static_cast<float>(v)) {
                break;
            }
        }
    }
    out += buf;
}

void writeJson(const Json& v, std::string& out) {
    switch (v.kind) {
        case Json::kNull: out += "null"; break;
        case Json::kBool: out += v.flag ? "true" : "false"; break;
        case Json::kNumber: writeNumber(v.number, out); break;
        case Json::kString: writeString(v.text, out); break;
        case Json::kArray:
            out += '[';
            for (size_t i = 0; i < v.items.size(); i++) {
                if (i > 0) {
                    out += ',';
                }
                writeJson(v.items[i], out);
            }
            out += ']';
            break;
        case Json::kObject:
            out += '{';
            for (size_t i = 0; i < v.members.size(); i++) {
                if (i > 0) {
                    out += ',';
                }
                writeString(v.members[i].first, out);
                out += ':';
                writeJson(v.members[i].second, out);
            }
            out += '}';
            break;
    }
}

// Reading fields: a missing or mistyped field gives the fallback.
double numberOf(const Json* o, const char* key, double fallback) {
    const Json* v = o != nullptr ? o->get(key) : nullptr;
    return v != nullptr && v->kind == Json::kNumber && std::isfinite(v->number) ? v->number : fallback;
}

float floatOf(const Json* o, const char* key, float fallback, float lo, float hi) {
    return std::clamp(static_cast<float>(numberOf(o, key, fallback)), lo, hi);
}

int intOf(const Json* o, const char* key, int fallback, int lo, int hi) {
    double v = std::clamp(numberOf(o, key, fallback), static_cast<double>(lo), static_cast<double>(hi));
    return static_cast<int>(std::lround(v));
}

bool flagOf(const Json* o, const char* key, bool fallback) {
    const Json* v = o != nullptr ? o->get(key) : nullptr;
    return v != nullptr && v->kind == Json::kBool ? v->flag : fallback;
}

std::string textOf(const Json* o, const char* key, const std::string& fallback) {
    const Json* v = o != nullptr ? o->get(key) : nullptr;
    return v != nullptr && v->kind == Json::kString ? v->text : fallback;
}

const Json* arrayOf(const Json* o, const char* key) {
    const Json* v = o != nullptr ? o->get(key) : nullptr;
    return v != nullptr && v->kind == Json::kArray ? v : nullptr;
}

// ---------------------------------------------------------------------------------------------------------
// The snapshot format.

const char* const kFormat = "xairbt-snapshot";
constexpr int kVersion = 1;
constexpr int kMaxIconId = 699;

// Entry order of "channels": MainActivity reads channels[8] as Mon 2.
const int kEntryOrder[kChannelCount] = {kInput1, kInput2, kInput3,  kInput4, kInput56, kInput78,
                                        kInputBtUsb, kMon1, kMon2, kMain, kFx1, kFx2};

// The one-byte settings of the "global" object, by name. The snapshot scope is not among them: it is
// the filter of a load, not part of what is loaded.
struct NamedSetting {
    int id;
    const char* name;
};
const NamedSetting kGlobalSettings[] = {
    {kSettingClientLinked, "clientLinked"},     {kSettingFootSwitchMode, "footSwitchMode"},
    {kSettingPhonesOnly, "phonesOnly"},         {kSettingMonitorPost, "monitorPost"},
    {kSettingBtUsbSwitchMode, "btUsbSwitchMode"}, {kSettingUsbStreaming, "usbStreaming"},
    {kSettingHpUseMon, "hpUseMon"},             {kSettingHpUsePost, "hpUsePost"},
    {kSettingMonStereoLink, "monStereoLink"},   {kSettingMon12Routing, "mon12Routing"},
    {kSettingChannel56Usb12, "channel56Usb12"}, {kSettingChannel78Usb34, "channel78Usb34"},
    {kSettingMain10dBVPad, "main10dBVPad"},     {kSettingMon10dBVPad, "mon10dBVPad"},
};

Json bandsJson(const EqBand* bands, int n) {
    Json a = Json::array();
    for (int i = 0; i < n; i++) {
        a.items.push_back(Json::object()
                              .set("gaindB", Json::num(bands[i].gaindB))
                              .set("hz", Json::num(bands[i].hz))
                              .set("q", Json::num(bands[i].q)));
    }
    return a;
}

Json channelJson(const Model& m, int id) {
    const Channel& c = m.ch[id];
    Json e = Json::object();
    e.set("channelId", Json::num(id))
        .set("label", Json::str(c.label))
        .set("iconId", Json::num(c.iconId))
        .set("muted", Json::boolean(c.muted))
        .set("solo", Json::boolean(c.solo))
        .set("leftOn", Json::boolean(c.leftOn))
        .set("rightOn", Json::boolean(c.rightOn))
        .set("phantom", Json::boolean(c.phantom))
        .set("phase", Json::boolean(c.phase))
        .set("pan", Json::num(c.pan))
        .set("volumedB", Json::num(linearToDb(c.level)))
        .set("inputType", Json::num(c.inputType))
        .set("presetId", Json::num(c.presetId))
        .set("gaindB", Json::num(c.gaindB))
        .set("hpfOn", Json::boolean(c.hpfOn))
        .set("hpfHz", Json::num(c.hpfHz))
        .set("compressor", Json::num(c.compressor))
        .set("limiterdB", Json::num(c.limiterdB))
        .set("delayMs", Json::num(c.delayMs))
        .set("peq", bandsJson(c.peq, kPeqBands))
        .set("geq", bandsJson(c.geq, kGeqBands))
        .set("fx", Json::object()
                       .set("preset", Json::num(c.fxPreset))
                       .set("param1", Json::num(c.fxParam1))
                       .set("param2", Json::num(c.fxParam2))
                       .set("main", Json::boolean(c.fxRouting & kFxToMain))
                       .set("mon1", Json::boolean(c.fxRouting & kFxToMon1))
                       .set("mon2", Json::boolean(c.fxRouting & kFxToMon2)));
    if (isOutputChannel(id)) {
        // The send of each input (by input id) into this output, in fader-law dB (-144 = off).
        Json sends = Json::array();
        for (int in = kInput1; in <= kInputBtUsb; in++) {
            sends.items.push_back(Json::object().set("volumedB", Json::num(linearToDb(m.ch[in].sends[id - kMain]))));
        }
        e.set("inputToOutputChannels", sends);
    }
    return e;
}

Json snapshotJson(const Model& m, const std::string& name, long long createdAt) {
    Json global = Json::object();
    global.set("selectedOutput", Json::num(m.selectedOutput)).set("tempo", Json::num(m.tempo));
    for (const NamedSetting& s : kGlobalSettings) {
        global.set(s.name, Json::num(m.setting[s.id]));
    }
    Json channels = Json::array();
    for (int id : kEntryOrder) {
        channels.items.push_back(channelJson(m, id));
    }
    return Json::object()
        .set("format", Json::str(kFormat))
        .set("version", Json::num(kVersion))
        .set("name", Json::str(name))
        .set("createdAt", Json::num(static_cast<double>(createdAt)))
        .set("global", global)
        .set("channels", channels);
}

void readBands(const Json* a, EqBand* bands, int n, float maxdB) {
    if (a == nullptr) {
        return;
    }
    for (int i = 0; i < n && i < static_cast<int>(a->items.size()); i++) {
        const Json* b = &a->items[i];
        bands[i].gaindB = floatOf(b, "gaindB", bands[i].gaindB, -maxdB, maxdB);
        bands[i].hz = floatOf(b, "hz", bands[i].hz, kMinEqHz, kMaxEqHz);
        bands[i].q = floatOf(b, "q", bands[i].q, kMinQ, kMaxQ);
    }
}

// A channel's own fields from its entry (sends and FX routing are read by their own scopes).
void readChannel(const Json* e, Channel& c, int id) {
    c.label = truncateUtf8(textOf(e, "label", c.label), kMaxLabelBytes);
    c.iconId = intOf(e, "iconId", c.iconId, 0, kMaxIconId);
    c.muted = flagOf(e, "muted", c.muted);
    c.solo = flagOf(e, "solo", c.solo);
    c.leftOn = flagOf(e, "leftOn", c.leftOn);
    c.rightOn = isStereoChannel(id) && flagOf(e, "rightOn", c.rightOn);
    c.phantom = hasPhantomPower(id) && flagOf(e, "phantom", c.phantom);
    c.phase = flagOf(e, "phase", c.phase);
    c.pan = floatOf(e, "pan", c.pan, -1.0f, 1.0f);
    c.level = dbToLinear(floatOf(e, "volumedB", linearToDb(c.level), kOffdB, 10.0f));
    if (isInputChannel(id)) {
        int type = intOf(e, "inputType", c.inputType, 0, 255);
        c.inputType = type >= kTypeDynamicMic && type <= kTypeGuitarOrBass ? type : c.inputType;
        c.presetId = intOf(e, "presetId", c.presetId, 0, 0xFFFF);
        c.gaindB = floatOf(e, "gaindB", c.gaindB, minGaindB(id), maxGaindB(id));
        c.hpfOn = flagOf(e, "hpfOn", c.hpfOn);
        c.hpfHz = floatOf(e, "hpfHz", c.hpfHz, kMinHpfHz, kMaxHpfHz);
        c.compressor = floatOf(e, "compressor", c.compressor, 0.0f, 1.0f);
        readBands(arrayOf(e, "peq"), c.peq, kPeqBands, kMaxPeqdB);
    } else if (isFxChannel(id)) {
        const Json* fx = e->get("fx");
        c.fxPreset = intOf(fx, "preset", c.fxPreset, 0, 3);
        c.fxParam1 = intOf(fx, "param1", c.fxParam1, 0, 100);
        c.fxParam2 = intOf(fx, "param2", c.fxParam2, 0, 1);
    } else {
        c.limiterdB = floatOf(e, "limiterdB", c.limiterdB, -30.0f, 0.0f);
        c.delayMs = floatOf(e, "delayMs", c.delayMs, 0.0f, 1000.0f);
        readBands(arrayOf(e, "geq"), c.geq, kGeqBands, kMaxGeqdB);
    }
}

bool inScope(int id, int scope) {
    if (isInputChannel(id)) {
        return scope & kScopeInput;
    }
    if (id == kMain) {
        return scope & kScopeMain;
    }
    return isFxChannel(id) ? (scope & kScopeFx) : (scope & kScopeMon);
}

// Merges a snapshot into the model by the current snapshot scope: input = entries 0-6; main, mon and
// fx = their entries plus the sends into them (fx also the tempo); routing = the global settings and the
// FX routing. The selected output keeps its value.
void mergeSnapshot(const Json& doc, Model& m) {
    const int scope = m.setting[kSettingSnapshotScope];
    const Json* channels = arrayOf(&doc, "channels");
    const Json* global = doc.get("global");
    for (const Json& e : channels->items) {
        int id = intOf(&e, "channelId", -1, -1, kChannelCount);
        if (e.kind != Json::kObject || !isValidChannel(id)) {
            continue;
        }
        if (inScope(id, scope)) {
            readChannel(&e, m.ch[id], id);
            const Json* sends = isOutputChannel(id) ? arrayOf(&e, "inputToOutputChannels") : nullptr;
            int count = sends != nullptr ? std::min(static_cast<int>(sends->items.size()), kInputBtUsb + 1) : 0;
            for (int in = kInput1; in < count; in++) {
                float& send = m.ch[in].sends[id - kMain];
                send = dbToLinear(floatOf(&sends->items[in], "volumedB", linearToDb(send), kOffdB, 10.0f));
            }
        }
        if (isFxChannel(id) && (scope & kScopeRouting)) {
            const Json* fx = e.get("fx");
            Channel& c = m.ch[id];
            c.fxRouting = (flagOf(fx, "main", c.fxRouting & kFxToMain) ? kFxToMain : 0) |
                          (flagOf(fx, "mon1", c.fxRouting & kFxToMon1) ? kFxToMon1 : 0) |
                          (flagOf(fx, "mon2", c.fxRouting & kFxToMon2) ? kFxToMon2 : 0);
        }
    }
    if (scope & kScopeFx) {
        m.tempo = intOf(global, "tempo", m.tempo, 30, 300);
    }
    if (scope & kScopeRouting) {
        for (const NamedSetting& s : kGlobalSettings) {
            int max = s.id == kSettingMon12Routing ? kMon12RouteUsb34 : 1;
            m.setting[s.id] = static_cast<uint8_t>(intOf(global, s.name, m.setting[s.id], 0, max));
        }
    }
    m.lastLoaded = -1;
}

// ---------------------------------------------------------------------------------------------------------
// Files. All file work holds `filesMutex`; it and core().mutex are never held together.

struct Entry {
    std::string fileName;
    std::string name;
    long long createdAt = 0;
};

std::mutex filesMutex;
std::vector<Entry> entries;  // the directory's snapshots as last scanned, unsorted
bool scanned = false;

std::string persistentDir() {
    std::lock_guard<std::mutex> lock(core().mutex);
    return core().persistentDir;
}

// Only bare names of our own files, so a caller cannot reach outside the directory.
bool isSnapshotFileName(const std::string& f) {
    const std::string prefix = "snapshot_", suffix = ".json";
    return f.size() > prefix.size() + suffix.size() && f.compare(0, prefix.size(), prefix) == 0 &&
           f.compare(f.size() - suffix.size(), suffix.size(), suffix) == 0 && f.find('/') == std::string::npos;
}

// A snapshot is a JSON object with a "channels" array.
bool readSnapshot(const std::string& dir, const std::string& fileName, Json& doc) {
    if (dir.empty() || !isSnapshotFileName(fileName)) {
        return false;
    }
    std::ifstream in(dir + "/" + fileName, std::ios::binary);
    if (!in) {
        return false;
    }
    std::string text((std::istreambuf_iterator<char>(in)), std::istreambuf_iterator<char>());
    return JsonParser(text).parse(doc) && doc.kind == Json::kObject && arrayOf(&doc, "channels") != nullptr;
}

// Writes through a temporary file, so a failed write never leaves half a snapshot.
bool writeSnapshot(const std::string& path, const Json& doc) {
    std::string text;
    writeJson(doc, text);
    text += '\n';
    std::string tmp = path + ".tmp";
    {
        std::ofstream out(tmp, std::ios::binary | std::ios::trunc);
        if (!out) {
            return false;
        }
        out << text;
        if (!out) {
            return false;
        }
    }
    return std::rename(tmp.c_str(), path.c_str()) == 0;
}

// filesMutex held.
void scan(const std::string& dir) {
    entries.clear();
    scanned = true;
    if (dir.empty()) {
        return;
    }
    // The error_code forms: no exception may cross JNI.
    std::error_code error;
    for (std::filesystem::directory_iterator it(dir, error), end; !error && it != end; it.increment(error)) {
        std::string fileName = it->path().filename().string();
        Json doc;
        if (readSnapshot(dir, fileName, doc)) {
            entries.push_back({fileName, textOf(&doc, "name", ""),
                               static_cast<long long>(numberOf(&doc, "createdAt", 0.0))});
        }
    }
}

std::string lowered(const std::string& s) {
    std::string out = s;
    std::transform(out.begin(), out.end(), out.begin(), [](unsigned char c) { return std::tolower(c); });
    return out;
}

// Sort 0 = name (case-insensitive, then createdAt, then file name); anything else = createdAt (then
// file name). Ascending = A to Z, oldest first; descending is the exact reverse.
bool entryAt(int row, int sort, bool ascending, Entry& out) {
    std::string dir = persistentDir();
    std::lock_guard<std::mutex> lock(filesMutex);
    if (!scanned) {
        scan(dir);
    }
    if (row < 0 || row >= static_cast<int>(entries.size())) {
        return false;
    }
    std::vector<Entry> sorted = entries;
    std::sort(sorted.begin(), sorted.end(), [sort](const Entry& a, const Entry& b) {
        if (sort == 0) {
            std::string la = lowered(a.name), lb = lowered(b.name);
            if (la != lb) {
                return la < lb;
            }
        }
        if (a.createdAt != b.createdAt) {
            return a.createdAt < b.createdAt;
        }
        return a.fileName < b.fileName;
    });
    out = sorted[ascending ? row : sorted.size() - 1 - row];
    return true;
}

// A label that can be split back by the caller (XAIRController splits on "#$#$" and parses what follows).
std::string separableLabel(std::string label) {
    for (size_t p; (p = label.find("#$#$")) != std::string::npos;) {
        label.erase(p, 4);
    }
    if (label.size() >= 2 && label.compare(label.size() - 2, 2, "#$") == 0) {
        label.pop_back();
    }
    return label;
}

long long wallClockMs() {
    using namespace std::chrono;
    return duration_cast<milliseconds>(system_clock::now().time_since_epoch()).count();
}

}  // namespace

namespace xair {

// setPersistentDirectoryPath calls this after the directory changed: the list belongs to the old one.
void onPersistentDirectoryChanged() {
    std::lock_guard<std::mutex> lock(filesMutex);
    entries.clear();
    scanned = false;
}

std::string currentStateJson(const Model& m) {
    std::string text;
    writeJson(snapshotJson(m, "", wallClockMs()), text);
    return text + '\n';
}

bool readCurrentStateJson(const std::string& text, Model& m) {
    Json doc;
    if (!JsonParser(text).parse(doc) || doc.kind != Json::kObject || arrayOf(&doc, "channels") == nullptr) {
        return false;
    }
    // Every scope, then the scope setting back as it was.
    const uint8_t scope = m.setting[kSettingSnapshotScope];
    m.setting[kSettingSnapshotScope] = kScopeInput | kScopeFx | kScopeMain | kScopeMon | kScopeRouting;
    mergeSnapshot(doc, m);
    m.setting[kSettingSnapshotScope] = scope;
    int selected = intOf(doc.get("global"), "selectedOutput", m.selectedOutput, -1, kChannelCount);
    m.selectedOutput = isOutputChannel(selected) ? selected : m.selectedOutput;
    return true;
}

}  // namespace xair

// --- Phone snapshots

XAIR_JNI(jboolean, addInternalSnapshot)(JNIEnv* env, jobject, jstring name) {
    std::string text = truncateUtf8(jstringToUtf8(env, name), kMaxInternalSnapshotNameBytes);
    Model m;
    std::string dir;
    {
        std::lock_guard<std::mutex> lock(core().mutex);
        m = core().model;
        dir = core().persistentDir;
    }
    if (dir.empty()) {
        return false;
    }
    std::lock_guard<std::mutex> lock(filesMutex);
    long long createdAt = wallClockMs();
    std::string base = "snapshot_" + std::to_string(createdAt);
    std::string fileName = base + ".json";
    std::error_code error;
    for (int n = 1; std::filesystem::exists(dir + "/" + fileName, error); n++) {
        fileName = base + "_" + std::to_string(n) + ".json";
    }
    scanned = false;
    return writeSnapshot(dir + "/" + fileName, snapshotJson(m, text, createdAt));
}

XAIR_JNI(jboolean, deleteInternalSnapshot)(JNIEnv* env, jobject, jstring fileName) {
    std::string file = jstringToUtf8(env, fileName);
    std::string dir = persistentDir();
    if (dir.empty() || !isSnapshotFileName(file)) {
        return false;
    }
    std::lock_guard<std::mutex> lock(filesMutex);
    scanned = false;
    return std::remove((dir + "/" + file).c_str()) == 0;
}

// Rewrites "name" inside the file; the file name and createdAt stay.
XAIR_JNI(jboolean, renameInternalSnapshot)(JNIEnv* env, jobject, jstring fileName, jstring newName) {
    std::string file = jstringToUtf8(env, fileName);
    std::string text = truncateUtf8(jstringToUtf8(env, newName), kMaxInternalSnapshotNameBytes);
    std::string dir = persistentDir();
    std::lock_guard<std::mutex> lock(filesMutex);
    Json doc;
    if (!readSnapshot(dir, file, doc)) {
        return false;
    }
    doc.set("name", Json::str(text));
    scanned = false;
    return writeSnapshot(dir + "/" + file, doc);
}

// Rescans the directory: the list screens call this first, then page through the rows.
XAIR_JNI(jint, getNumberOfInternalSnapshots)(JNIEnv*, jobject) {
    std::string dir = persistentDir();
    std::lock_guard<std::mutex> lock(filesMutex);
    scan(dir);
    return static_cast<jint>(entries.size());
}

// The three row getters take (row, sort, ascending), as every caller passes them.
XAIR_JNI(jbyteArray, getInternalSnapshotNameBytesAtIndex)(JNIEnv* env, jobject, jint row, jint sort,
                                                          jboolean ascending) {
    Entry e;
    entryAt(row, sort, ascending, e);
    return utf8ToByteArray(env, e.name);
}

XAIR_JNI(jbyteArray, getInternalSnapshotFileNameBytesAtIndex)(JNIEnv* env, jobject, jint row, jint sort,
                                                              jboolean ascending) {
    Entry e;
    entryAt(row, sort, ascending, e);
    return utf8ToByteArray(env, e.fileName);
}

XAIR_JNI(jlong, getInternalSnapshotCreatedAtAtIndex)(JNIEnv*, jobject, jint row, jint sort, jboolean ascending) {
    Entry e;
    entryAt(row, sort, ascending, e);
    return e.createdAt;
}

// Merges the file into the model, then sends the whole state and SnapshotLoad(phone): their echoes (or the
// loop-back) notify MixerState, then SnapshotLoad{-1}.
XAIR_JNI(jboolean, queueLoadInternalSnapshotCommandPackets)(JNIEnv* env, jobject, jstring fileName) {
    std::string file = jstringToUtf8(env, fileName);
    std::string dir = persistentDir();
    Json doc;
    {
        std::lock_guard<std::mutex> lock(filesMutex);
        if (!readSnapshot(dir, file, doc)) {
            return false;
        }
    }
    std::lock_guard<std::mutex> lock(core().mutex);
    Model& m = core().model;
    mergeSnapshot(doc, m);
    core().stateDirty = true;
    Writer w;
    writeMixerState(w, m);
    queueMessage(kOpMixerState, -1, -1, w.bytes);
    queueMessage(kOpSnapshotLoad, -1, kSlotPhone);
    return true;
}

// "#$#$<label>#$#$<iconId>" of an input in the file (channelId as XAIRController passes it, 0..5). When the
// file or the entry is missing, or inputs are not in the snapshot scope (so the load kept them), the
// channel's current label and icon.
XAIR_JNI(jbyteArray, loadInternalSnapshotChannelsFormatted)(JNIEnv* env, jobject, jstring fileName, jint channelId) {
    std::string file = jstringToUtf8(env, fileName);
    std::string dir = persistentDir();
    std::string label;
    int icon = 0;
    bool inputsInScope = false;
    {
        std::lock_guard<std::mutex> lock(core().mutex);
        if (isValidChannel(channelId)) {
            label = core().model.ch[channelId].label;
            icon = core().model.ch[channelId].iconId;
        }
        inputsInScope = core().model.setting[kSettingSnapshotScope] & kScopeInput;
    }
    Json doc;
    bool read = false;
    {
        std::lock_guard<std::mutex> lock(filesMutex);
        read = inputsInScope && isInputChannel(channelId) && readSnapshot(dir, file, doc);
    }
    if (read) {
        for (const Json& e : arrayOf(&doc, "channels")->items) {
            if (e.kind == Json::kObject && intOf(&e, "channelId", -1, -1, kChannelCount) == channelId) {
                label = truncateUtf8(textOf(&e, "label", label), kMaxLabelBytes);
                icon = intOf(&e, "iconId", icon, 0, kMaxIconId);
                break;
            }
        }
    }
    return utf8ToByteArray(env, "#$#$" + separableLabel(label) + "#$#$" + std::to_string(icon));
}
