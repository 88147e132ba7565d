// Stand-in for the app's JNI library "phovue", whose source is not in this project. See README,
// "Stand-ins".
//  - database/sql: real SQLite (Debian's, FTS5 included) with the sqlite-vec extension loaded at
//    open from vec0.so beside this library; sql runs every statement of its string and returns the
//    rows as a JSON array of objects whose values are strings or null; an error throws.
//  - tokenizer/tokens: real SentencePiece, ids in the XLM-R layout the E5 model expects.
//  - load/describe/cancel/release/backendName/isLoaded: a plain stand-in for the on-device
//    vision-language engine. load accepts two files that begin with "GGUF"; describe decodes the
//    image and answers the analysis JSON from its pixels (colours, brightness, shape).
#include <jni.h>
#include <dlfcn.h>
#include <sqlite3.h>
#include <sentencepiece_processor.h>

#include <atomic>
#include <cmath>
#include <cstdio>
#include <fstream>
#include <memory>
#include <mutex>
#include <string>
#include <vector>

#define STB_IMAGE_IMPLEMENTATION
#define STBI_ONLY_JPEG
#define STBI_ONLY_PNG
#include <stb/stb_image.h>

namespace {

std::string utf8(JNIEnv* env, jstring value) {
    std::string out;
    if (value == nullptr) return out;
    const jsize length = env->GetStringLength(value);
    const jchar* chars = env->GetStringChars(value, nullptr);
    for (jsize i = 0; i < length; i++) {
        uint32_t c = chars[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < length && chars[i + 1] >= 0xDC00 && chars[i + 1] < 0xE000)
            c = 0x10000 + ((c - 0xD800) << 10) + (chars[++i] - 0xDC00);
        if (c < 0x80) out += char(c);
        else if (c < 0x800) { out += char(0xC0 | (c >> 6)); out += char(0x80 | (c & 0x3F)); }
        else if (c < 0x10000) { out += char(0xE0 | (c >> 12)); out += char(0x80 | ((c >> 6) & 0x3F)); out += char(0x80 | (c & 0x3F)); }
        else { out += char(0xF0 | (c >> 18)); out += char(0x80 | ((c >> 12) & 0x3F)); out += char(0x80 | ((c >> 6) & 0x3F)); out += char(0x80 | (c & 0x3F)); }
    }
    env->ReleaseStringChars(value, chars);
    return out;
}

jstring jstr(JNIEnv* env, const std::string& text) {
    std::vector<jchar> units;
    for (size_t i = 0; i < text.size();) {
        unsigned char b = text[i];
        uint32_t c; int extra;
        if (b < 0x80) { c = b; extra = 0; }
        else if ((b >> 5) == 6) { c = b & 0x1F; extra = 1; }
        else if ((b >> 4) == 14) { c = b & 0x0F; extra = 2; }
        else { c = b & 0x07; extra = 3; }
        i++;
        for (int k = 0; k < extra && i < text.size(); k++, i++) c = (c << 6) | (text[i] & 0x3F);
        if (c >= 0x10000) { c -= 0x10000; units.push_back(jchar(0xD800 + (c >> 10))); units.push_back(jchar(0xDC00 + (c & 0x3FF))); }
        else units.push_back(jchar(c));
    }
    return env->NewString(units.data(), jsize(units.size()));
}

void raise(JNIEnv* env, const char* type, const std::string& message) {
    jclass error = env->FindClass(type);
    if (error == nullptr) { env->ExceptionClear(); error = env->FindClass("java/lang/RuntimeException"); }
    env->ThrowNew(error, message.c_str());
}

void quote(std::string& out, const char* text) {
    out += '"';
    for (const char* p = text; *p; p++) {
        unsigned char c = *p;
        if (c == '"' || c == '\\') { out += '\\'; out += char(c); }
        else if (c == '\n') out += "\\n";
        else if (c == '\r') out += "\\r";
        else if (c == '\t') out += "\\t";
        else if (c < 0x20) { char buffer[8]; std::snprintf(buffer, sizeof buffer, "\\u%04x", c); out += buffer; }
        else out += char(c);
    }
    out += '"';
}

std::string here() {
    Dl_info info{};
    dladdr(reinterpret_cast<void*>(&here), &info);
    std::string path = info.dli_fname ? info.dli_fname : "";
    return path.substr(0, path.find_last_of('/') + 1);
}

sentencepiece::SentencePieceProcessor* pieces = nullptr;
std::mutex piecesLock;

std::mutex engineLock;
bool engineLoaded = false;
std::atomic<bool> cancelled{false};

bool ggufFile(const std::string& path) {
    std::ifstream in(path, std::ios::binary);
    char magic[4] = {};
    return in.read(magic, 4) && std::string(magic, 4) == "GGUF";
}

const char* const names[] = {"red", "orange", "yellow", "green", "cyan", "blue", "purple", "pink", "brown", "white", "gray", "black"};
enum { RED, ORANGE, YELLOW, GREEN, CYAN, BLUE, PURPLE, PINK, BROWN, WHITE, GRAY, BLACK };

// Hue family of a pixel, as an index into names.
int colourOf(float r, float g, float b) {
    float mx = std::fmax(r, std::fmax(g, b)), mn = std::fmin(r, std::fmin(g, b));
    float value = mx, saturation = mx <= 0 ? 0 : (mx - mn) / mx;
    if (value < 0.2f) return BLACK;
    if (saturation < 0.25f) return value > 0.8f ? WHITE : GRAY;
    float d = mx - mn, hue;
    if (mx == r) hue = 60 * std::fmod((g - b) / d, 6.0f);
    else if (mx == g) hue = 60 * ((b - r) / d + 2);
    else hue = 60 * ((r - g) / d + 4);
    if (hue < 0) hue += 360;
    if (hue < 15 || hue >= 345) return RED;
    if (hue < 40) return value < 0.6f ? BROWN : ORANGE;
    if (hue < 70) return YELLOW;
    if (hue < 160) return GREEN;
    if (hue < 200) return CYAN;
    if (hue < 260) return BLUE;
    if (hue < 290) return PURPLE;
    return PINK;
}

}  // namespace

extern "C" {

JNIEXPORT jlong JNICALL Java_dev_privalix_phovue_Native_database(JNIEnv* env, jobject, jstring path) {
    sqlite3* db = nullptr;
    const std::string file = utf8(env, path);
    if (sqlite3_open_v2(file.c_str(), &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE | SQLITE_OPEN_FULLMUTEX, nullptr) != SQLITE_OK) {
        raise(env, "android/database/sqlite/SQLiteException", db ? sqlite3_errmsg(db) : "open failed");
        sqlite3_close(db);
        return 0;
    }
    sqlite3_busy_timeout(db, 5000);
    sqlite3_enable_load_extension(db, 1);
    char* error = nullptr;
    const std::string vec = here() + "vec0.so";
    if (sqlite3_load_extension(db, vec.c_str(), "sqlite3_vec_init", &error) != SQLITE_OK) {
        raise(env, "android/database/sqlite/SQLiteException", std::string("sqlite-vec: ") + (error ? error : "not loaded"));
        sqlite3_free(error);
        sqlite3_close(db);
        return 0;
    }
    sqlite3_enable_load_extension(db, 0);
    return reinterpret_cast<jlong>(db);
}

JNIEXPORT jstring JNICALL Java_dev_privalix_phovue_Native_sql(JNIEnv* env, jobject, jlong handle, jstring query) {
    sqlite3* db = reinterpret_cast<sqlite3*>(handle);
    const std::string text = utf8(env, query);
    std::string out = "[";
    bool first = true;
    const char* tail = text.c_str();
    while (tail && *tail) {
        sqlite3_stmt* statement = nullptr;
        if (sqlite3_prepare_v2(db, tail, -1, &statement, &tail) != SQLITE_OK) {
            raise(env, "android/database/sqlite/SQLiteException", sqlite3_errmsg(db));
            return nullptr;
        }
        if (statement == nullptr) continue;  // only white space or a comment was left
        int step;
        while ((step = sqlite3_step(statement)) == SQLITE_ROW) {
            out += first ? "{" : ",{";
            first = false;
            for (int column = 0; column < sqlite3_column_count(statement); column++) {
                if (column) out += ',';
                quote(out, sqlite3_column_name(statement, column));
                out += ':';
                if (sqlite3_column_type(statement, column) == SQLITE_NULL) out += "null";
                else quote(out, reinterpret_cast<const char*>(sqlite3_column_text(statement, column)));
            }
            out += '}';
        }
        if (step != SQLITE_DONE) {
            std::string message = sqlite3_errmsg(db);
            sqlite3_finalize(statement);
            raise(env, "android/database/sqlite/SQLiteException", message);
            return nullptr;
        }
        sqlite3_finalize(statement);
    }
    out += ']';
    return jstr(env, out);
}

JNIEXPORT void JNICALL Java_dev_privalix_phovue_Native_tokenizer(JNIEnv* env, jobject, jstring path) {
    std::lock_guard<std::mutex> guard(piecesLock);
    auto* processor = new sentencepiece::SentencePieceProcessor();
    const auto status = processor->Load(utf8(env, path));
    if (!status.ok()) {
        delete processor;
        raise(env, "java/lang/IllegalStateException", status.ToString());
        return;
    }
    delete pieces;
    pieces = processor;
}

// <s> text </s> with SentencePiece ids shifted by one and its unknown piece mapped to 3, the
// layout of the XLM-R vocabulary that E5 uses.
JNIEXPORT jlongArray JNICALL Java_dev_privalix_phovue_Native_tokens(JNIEnv* env, jobject, jstring text) {
    std::lock_guard<std::mutex> guard(piecesLock);
    if (pieces == nullptr) {
        raise(env, "java/lang/IllegalStateException", "Tokenizer not loaded");
        return nullptr;
    }
    std::vector<int> ids;
    pieces->Encode(utf8(env, text), &ids);
    std::vector<jlong> out{0};
    for (int id : ids) out.push_back(id == pieces->unk_id() ? 3 : id + 1);
    out.push_back(2);
    jlongArray array = env->NewLongArray(jsize(out.size()));
    env->SetLongArrayRegion(array, 0, jsize(out.size()), out.data());
    return array;
}

JNIEXPORT jboolean JNICALL Java_dev_privalix_phovue_Native_load(JNIEnv* env, jobject, jstring model, jstring projector, jboolean) {
    std::lock_guard<std::mutex> guard(engineLock);
    engineLoaded = ggufFile(utf8(env, model)) && ggufFile(utf8(env, projector));
    return engineLoaded;
}

JNIEXPORT jboolean JNICALL Java_dev_privalix_phovue_Native_isLoaded(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> guard(engineLock);
    return engineLoaded;
}

JNIEXPORT jstring JNICALL Java_dev_privalix_phovue_Native_backendName(JNIEnv* env, jobject) {
    return jstr(env, "CPU");
}

JNIEXPORT void JNICALL Java_dev_privalix_phovue_Native_cancel(JNIEnv*, jobject) { cancelled = true; }

JNIEXPORT void JNICALL Java_dev_privalix_phovue_Native_release(JNIEnv*, jobject) {
    std::lock_guard<std::mutex> guard(engineLock);
    engineLoaded = false;
}

JNIEXPORT jstring JNICALL Java_dev_privalix_phovue_Native_describe(JNIEnv* env, jobject, jstring image) {
    std::lock_guard<std::mutex> guard(engineLock);
    cancelled = false;
    if (!engineLoaded) { raise(env, "java/lang/IllegalStateException", "Model not loaded"); return nullptr; }
    int width = 0, height = 0, channels = 0;
    std::unique_ptr<unsigned char, void (*)(void*)> pixels(stbi_load(utf8(env, image).c_str(), &width, &height, &channels, 3), stbi_image_free);
    if (!pixels) { raise(env, "java/lang/IllegalArgumentException", "Unable to decode the image"); return nullptr; }
    double counts[12] = {}, brightness = 0, topBlue = 0;
    const long total = long(width) * height;
    for (long i = 0; i < total; i++) {
        if (cancelled) { raise(env, "java/util/concurrent/CancellationException", "Cancelled"); return nullptr; }
        const unsigned char* p = pixels.get() + i * 3;
        const float r = p[0] / 255.0f, g = p[1] / 255.0f, b = p[2] / 255.0f;
        brightness += (0.299 * r + 0.587 * g + 0.114 * b);
        const int colour = colourOf(r, g, b);
        counts[colour]++;
        if (colour == BLUE && i < total / 2) topBlue++;
    }
    brightness /= double(total);
    int best = 0, second = -1;
    for (int k = 1; k < 12; k++) if (counts[k] > counts[best]) best = k;
    for (int k = 0; k < 12; k++) if (k != best && counts[k] >= total * 0.15 && (second < 0 || counts[k] > counts[second])) second = k;
    const std::string light = brightness >= 0.6 ? "bright" : brightness < 0.3 ? "dark" : "evenly lit";
    const std::string shape = width > height ? "landscape" : width < height ? "portrait" : "square";
    // Scene words by colour, chosen so that the app's scene categories can pick them up.
    std::string scene = "photo", place;
    if (best == GREEN) { scene = "outdoor"; place = "park tree"; }
    else if (best == BLUE) { scene = "outdoor"; place = topBlue > total * 0.2 ? "sky beach" : "water"; }
    else if (best == WHITE && brightness > 0.7) { scene = "document"; place = "paper document"; }
    else if (best == ORANGE || best == RED) { scene = "outdoor"; place = "sunset"; }
    std::string caption = "A " + light + " " + shape + " picture in " + names[best] + (second >= 0 ? std::string(" and ") + names[second] : "") + " tones";
    if (!place.empty()) caption += ", like a " + place.substr(0, place.find(' '));
    std::string json = "{\"caption\":";
    quote(json, caption.c_str());
    json += ",\"ocr_text\":\"\",\"tags\":[";
    quote(json, names[best]);
    if (second >= 0) { json += ','; quote(json, names[second]); }
    json += ','; quote(json, light.c_str());
    json += ','; quote(json, shape.c_str());
    if (!place.empty()) { json += ','; quote(json, place.c_str()); }
    json += "],\"scene_type\":";
    quote(json, scene.c_str());
    json += '}';
    return jstr(env, json);
}

}  // extern "C"
