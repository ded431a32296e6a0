/* Stand-in for the SDK library's media engine (com.velvavia.MediaLiveContext natives): a plain
 * MP4 muxer. It encodes nothing: each video frame (YUV bytes, or a 4-byte GL texture id) and each
 * audio frame (PCM or AAC) is written as given, as one sample of its track, timed by its ms stamp.
 * It sends the messages the Java side waits for: ML_START_SUCCESS (1) once started, and the
 * recorded ms as ML_VIDEO_PUSH_PROGRESS (4) after each video frame. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { unsigned char *p; size_t n, cap; } Buf;
typedef struct { Buf offsets, sizes, times; int count; } Track;
typedef struct {
    jobject ref;
    FILE *file;
    long mdat;
    int hasVideo, hasAudio, width, height, fps, channels, rate, bits, started;
    Track video, audio;
} Ctx;

#define MAX_CTX 4
static Ctx *ctxs[MAX_CTX];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void put(Buf *b, const void *d, size_t n) {
    if (b->n + n > b->cap) {
        b->cap = (b->n + n) * 2 + 256;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, d, n);
    b->n += n;
}
static void u32(Buf *b, unsigned v) {
    unsigned char c[4] = {v >> 24, v >> 16, v >> 8, v};
    put(b, c, 4);
}
static void u16(Buf *b, unsigned v) {
    unsigned char c[2] = {v >> 8, v};
    put(b, c, 2);
}
static void zeros(Buf *b, int n) {
    while (n-- > 0) put(b, "", 1);
}
static unsigned at(Buf *b, int i) {
    unsigned char *c = b->p + i * 4;
    return (unsigned) c[0] << 24 | c[1] << 16 | c[2] << 8 | c[3];
}
static size_t open_box(Buf *b, const char *type) {
    size_t at = b->n;
    u32(b, 0);
    put(b, type, 4);
    return at;
}
static void close_box(Buf *b, size_t at) {
    unsigned v = (unsigned) (b->n - at);
    unsigned char c[4] = {v >> 24, v >> 16, v >> 8, v};
    memcpy(b->p + at, c, 4);
}
static size_t full_box(Buf *b, const char *type, unsigned flags) {
    size_t at = open_box(b, type);
    u32(b, flags);
    return at;
}
static void free_track(Track *t) {
    free(t->offsets.p);
    free(t->sizes.p);
    free(t->times.p);
}

static Ctx *find(JNIEnv *env, jobject thiz) {
    for (int i = 0; i < MAX_CTX; i++)
        if (ctxs[i] && (*env)->IsSameObject(env, ctxs[i]->ref, thiz)) return ctxs[i];
    return NULL;
}

static void message(JNIEnv *env, jobject thiz, int type, int param) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "onMsgCallback", "(II)V");
    (*env)->CallVoidMethod(env, thiz, m, type, param);
}

static int field(JNIEnv *env, jobject o, const char *name) {
    return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"));
}

/* Duration of sample i: up to the next one, the last one by its own length. */
static unsigned duration(Track *t, int i, unsigned last) {
    if (i + 1 < t->count) {
        unsigned a = at(&t->times, i), b = at(&t->times, i + 1);
        return b > a ? b - a : 0;
    }
    return last;
}

static unsigned track_ms(Track *t, unsigned last) {
    return t->count ? at(&t->times, t->count - 1) + last - at(&t->times, 0) : 0;
}

static void write_trak(Buf *b, Track *t, int id, int video, Ctx *c, unsigned last) {
    unsigned ms = track_ms(t, last);
    size_t trak = open_box(b, "trak"), box;
    box = full_box(b, "tkhd", 3);
    u32(b, 0); u32(b, 0); u32(b, id); u32(b, 0); u32(b, ms); zeros(b, 8);
    u16(b, 0); u16(b, 0); u16(b, video ? 0 : 0x0100); u16(b, 0);
    u32(b, 0x10000); zeros(b, 12); u32(b, 0x10000); zeros(b, 12); u32(b, 0x40000000);
    u32(b, video ? c->width << 16 : 0); u32(b, video ? c->height << 16 : 0);
    close_box(b, box);
    size_t mdia = open_box(b, "mdia");
    box = full_box(b, "mdhd", 0);
    u32(b, 0); u32(b, 0); u32(b, 1000); u32(b, ms); u16(b, 0x55c4); u16(b, 0);
    close_box(b, box);
    box = full_box(b, "hdlr", 0);
    u32(b, 0); put(b, video ? "vide" : "soun", 4); zeros(b, 12); put(b, video ? "Video" : "Audio", 6);
    close_box(b, box);
    size_t minf = open_box(b, "minf");
    if (video) { box = full_box(b, "vmhd", 1); zeros(b, 8); }
    else { box = full_box(b, "smhd", 0); zeros(b, 4); }
    close_box(b, box);
    size_t dinf = open_box(b, "dinf"), dref = full_box(b, "dref", 0);
    u32(b, 1);
    box = full_box(b, "url ", 1);
    close_box(b, box); close_box(b, dref); close_box(b, dinf);
    size_t stbl = open_box(b, "stbl");
    box = full_box(b, "stsd", 0);
    u32(b, 1);
    size_t entry = open_box(b, video ? "avc1" : "mp4a");
    zeros(b, 6); u16(b, 1);
    if (video) {
        zeros(b, 16); u16(b, c->width); u16(b, c->height); u32(b, 0x480000); u32(b, 0x480000);
        u32(b, 0); u16(b, 1); zeros(b, 32); u16(b, 24); u16(b, 0xffff);
    } else {
        zeros(b, 8); u16(b, c->channels); u16(b, c->bits); u32(b, 0); u32(b, (unsigned) c->rate << 16);
    }
    close_box(b, entry); close_box(b, box);
    box = full_box(b, "stts", 0);
    u32(b, t->count);
    for (int i = 0; i < t->count; i++) { u32(b, 1); u32(b, duration(t, i, last)); }
    close_box(b, box);
    box = full_box(b, "stsc", 0);
    u32(b, 1); u32(b, 1); u32(b, 1); u32(b, 1);
    close_box(b, box);
    box = full_box(b, "stsz", 0);
    u32(b, 0); u32(b, t->count); put(b, t->sizes.p, t->sizes.n);
    close_box(b, box);
    box = full_box(b, "stco", 0);
    u32(b, t->count); put(b, t->offsets.p, t->offsets.n);
    close_box(b, box);
    close_box(b, stbl); close_box(b, minf); close_box(b, mdia); close_box(b, trak);
}

/* Writes the index and closes the file. */
static void finish(Ctx *c) {
    if (c->file && c->mdat > 0) {
        Buf b = {0};
        long end = ftell(c->file);
        unsigned vlast = c->fps > 0 ? 1000 / c->fps : 40;
        unsigned alast = c->audio.count && c->rate && c->channels && c->bits
                ? at(&c->audio.sizes, c->audio.count - 1) * 8000ULL / c->rate / c->channels / c->bits : 0;
        unsigned vms = track_ms(&c->video, vlast), ams = track_ms(&c->audio, alast);
        int tracks = (c->hasVideo && c->video.count) + (c->hasAudio && c->audio.count);
        size_t moov = open_box(&b, "moov"), box = full_box(&b, "mvhd", 0);
        u32(&b, 0); u32(&b, 0); u32(&b, 1000); u32(&b, vms > ams ? vms : ams);
        u32(&b, 0x10000); u16(&b, 0x0100); zeros(&b, 10);
        u32(&b, 0x10000); zeros(&b, 12); u32(&b, 0x10000); zeros(&b, 12); u32(&b, 0x40000000);
        zeros(&b, 24); u32(&b, tracks + 1);
        close_box(&b, box);
        if (c->hasVideo && c->video.count) write_trak(&b, &c->video, 1, 1, c, vlast);
        if (c->hasAudio && c->audio.count) write_trak(&b, &c->audio, 2, 0, c, alast);
        close_box(&b, moov);
        fwrite(b.p, 1, b.n, c->file);
        free(b.p);
        unsigned size = (unsigned) (end - c->mdat);
        unsigned char s[4] = {size >> 24, size >> 16, size >> 8, size};
        fseek(c->file, c->mdat, SEEK_SET);
        fwrite(s, 1, 4, c->file);
    }
    if (c->file) fclose(c->file);
    c->file = NULL;
}

static void add_sample(JNIEnv *env, jobject thiz, int video, jbyteArray data, jint size, jlong ms) {
    pthread_mutex_lock(&lock);
    Ctx *c = find(env, thiz);
    int ok = c && c->started && c->file && data && size > 0 && size <= (*env)->GetArrayLength(env, data);
    if (ok) {
        Track *t = video ? &c->video : &c->audio;
        jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
        u32(&t->offsets, (unsigned) ftell(c->file));
        fwrite(d, 1, size, c->file);
        (*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
        u32(&t->sizes, size);
        u32(&t->times, (unsigned) ms);
        t->count++;
        ms = track_ms(t, 0);
    }
    pthread_mutex_unlock(&lock);
    if (ok && video) message(env, thiz, 4, (int) ms);
}

JNIEXPORT void JNICALL Java_com_velvavia_MediaLiveContext__1initMediaLib(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_CTX && !find(env, thiz); i++)
        if (!ctxs[i]) {
            ctxs[i] = calloc(1, sizeof(Ctx));
            ctxs[i]->ref = (*env)->NewGlobalRef(env, thiz);
        }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_velvavia_MediaLiveContext__1setupFileOutput(JNIEnv *env, jobject thiz, jstring path) {
    pthread_mutex_lock(&lock);
    Ctx *c = find(env, thiz);
    if (c && path && !c->file) {
        const char *p = (*env)->GetStringUTFChars(env, path, NULL);
        c->file = fopen(p, "wb");
        (*env)->ReleaseStringUTFChars(env, path, p);
    }
    int ret = c && c->file ? 0 : -1;
    pthread_mutex_unlock(&lock);
    return ret;
}

/* Only the MP4 container (0): writes ftyp and opens mdat. */
JNIEXPORT jint JNICALL Java_com_velvavia_MediaLiveContext__1setupMuxer(JNIEnv *env, jobject thiz, jint type, jint statistic) {
    pthread_mutex_lock(&lock);
    Ctx *c = find(env, thiz);
    int ret = -1;
    if (c && c->file && type == 0) {
        static const unsigned char head[] = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                'i', 's', 'o', 'm', 'm', 'p', '4', '1', 0, 0, 0, 8, 'm', 'd', 'a', 't'};
        fwrite(head, 1, sizeof head, c->file);
        c->mdat = sizeof head - 8;
        ret = 0;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_velvavia_MediaLiveContext__1setupVideoEncoder(JNIEnv *env, jobject thiz, jint type, jobject para) {
    pthread_mutex_lock(&lock);
    Ctx *c = find(env, thiz);
    int ret = -1;
    if (c && para) {
        c->width = field(env, para, "width");
        c->height = field(env, para, "height");
        int den = field(env, para, "fpsDen");
        c->fps = den > 0 ? field(env, para, "fpsNum") / den : 0;
        c->hasVideo = c->width > 0 && c->height > 0;
        ret = c->hasVideo ? 0 : -1;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_velvavia_MediaLiveContext__1setupAudioEncoder(JNIEnv *env, jobject thiz, jint type, jobject para) {
    pthread_mutex_lock(&lock);
    Ctx *c = find(env, thiz);
    int ret = -1;
    if (c && para) {
        c->channels = field(env, para, "channels");
        c->rate = field(env, para, "sampleRate");
        c->bits = field(env, para, "sampleBits");
        c->hasAudio = c->channels > 0 && c->rate > 0 && c->bits > 0;
        ret = c->hasAudio ? 0 : -1;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT void JNICALL Java_com_velvavia_MediaLiveContext__1startMediaLib(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    Ctx *c = find(env, thiz);
    int ok = c && c->file && c->mdat > 0;
    if (ok) c->started = 1;
    pthread_mutex_unlock(&lock);
    if (ok) message(env, thiz, 1, 0);
}

JNIEXPORT void JNICALL Java_com_velvavia_MediaLiveContext__1writeVideoFrame(JNIEnv *env, jobject thiz,
        jbyteArray data, jint resType, jint size, jlong dts, jlong pts) {
    add_sample(env, thiz, 1, data, size, dts);
}

JNIEXPORT void JNICALL Java_com_velvavia_MediaLiveContext__1writeAudioFrame(JNIEnv *env, jobject thiz,
        jbyteArray data, jint resType, jint size, jlong dts) {
    add_sample(env, thiz, 0, data, size, dts);
}

JNIEXPORT void JNICALL Java_com_velvavia_MediaLiveContext__1closeMediaLib(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_CTX; i++)
        if (ctxs[i] && (*env)->IsSameObject(env, ctxs[i]->ref, thiz)) {
            finish(ctxs[i]);
            free_track(&ctxs[i]->video);
            free_track(&ctxs[i]->audio);
            (*env)->DeleteGlobalRef(env, ctxs[i]->ref);
            free(ctxs[i]);
            ctxs[i] = NULL;
        }
    pthread_mutex_unlock(&lock);
}
