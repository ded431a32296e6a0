/* Stand-in for libmedialive's codec helpers (cn.talvafen.anymedialib): DataSink's pixel copies,
 * SoftEncoder's encoder, which writes the samples it gets to the output file as they come, and
 * Utility's MP4 stream/remux, whose output holds the input unchanged. */
#include <jni.h>
#include <stdio.h>
#include <string.h>

/* Appends the file at path to out; returns the bytes copied, or -1 if it can't be read. */
long media_append_file(FILE *out, const char *path) {
    FILE *in = fopen(path, "rb");
    char buf[65536];
    size_t n;
    long total = 0;
    if (!in) return -1;
    while ((n = fread(buf, 1, sizeof buf, in)) > 0) total += fwrite(buf, 1, n, out);
    fclose(in);
    return total;
}

JNIEXPORT jint JNICALL Java_cn_talvafen_anymedialib_DataSink_CopyMemory(JNIEnv *env, jobject thiz,
        jbyteArray dest, jbyteArray source, jint size) {
    jsize n = (*env)->GetArrayLength(env, source);
    if ((*env)->GetArrayLength(env, dest) < n) n = (*env)->GetArrayLength(env, dest);
    if (size < n) n = size;
    jbyte *s = (*env)->GetByteArrayElements(env, source, NULL);
    (*env)->SetByteArrayRegion(env, dest, 0, n, s);
    (*env)->ReleaseByteArrayElements(env, source, s, JNI_ABORT);
    return 0;
}

/* Scales an NV12 frame to the destination size (nearest sample). */
JNIEXPORT jint JNICALL Java_cn_talvafen_anymedialib_DataSink_VideoDataProcess(JNIEnv *env, jobject thiz,
        jbyteArray src, jint sw, jint sh, jbyteArray dst, jint dw, jint dh) {
    if ((*env)->GetArrayLength(env, src) < sw * sh * 3 / 2 || (*env)->GetArrayLength(env, dst) < dw * dh * 3 / 2)
        return -1;
    jbyte *s = (*env)->GetByteArrayElements(env, src, NULL);
    jbyte *d = (*env)->GetByteArrayElements(env, dst, NULL);
    for (int y = 0; y < dh; y++)
        for (int x = 0; x < dw; x++)
            d[y * dw + x] = s[(y * sh / dh) * sw + x * sw / dw];
    for (int y = 0; y < dh / 2; y++)
        for (int x = 0; x < dw / 2; x++) {
            int from = sw * sh + (y * (sh / 2) / (dh / 2)) * sw + (x * (sw / 2) / (dw / 2)) * 2;
            d[dw * dh + y * dw + x * 2] = s[from];
            d[dw * dh + y * dw + x * 2 + 1] = s[from + 1];
        }
    (*env)->ReleaseByteArrayElements(env, src, s, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dst, d, 0);
    return 0;
}

static char out_path[4096];
static FILE *out_file;

JNIEXPORT jint JNICALL Java_cn_talvafen_anymedialib_SoftEncoder_SetOutputFile(JNIEnv *env, jobject thiz, jstring path) {
    if (!path) return -1;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(out_path, sizeof out_path, "%s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return 0;
}

JNIEXPORT void JNICALL Java_cn_talvafen_anymedialib_SoftEncoder_SetVideoSettings(JNIEnv *env, jobject thiz,
        jint width, jint height, jint fps, jint bitrate) {}

JNIEXPORT void JNICALL Java_cn_talvafen_anymedialib_SoftEncoder_SetAudioSettings(JNIEnv *env, jobject thiz,
        jint rate, jint channels, jint bitrate) {}

JNIEXPORT void JNICALL Java_cn_talvafen_anymedialib_SoftEncoder_SetVideoBufferInfo(JNIEnv *env, jobject thiz,
        jint width, jint height) {}

JNIEXPORT jint JNICALL Java_cn_talvafen_anymedialib_SoftEncoder_OpenEncoder(JNIEnv *env, jobject thiz) {
    out_file = fopen(out_path, "wb");
    return out_file ? 0 : -1;
}

JNIEXPORT void JNICALL Java_cn_talvafen_anymedialib_SoftEncoder_CloseEncoder(JNIEnv *env, jobject thiz) {
    if (out_file) fclose(out_file);
    out_file = NULL;
}

static jint write_sample(JNIEnv *env, jbyteArray buffer, jint length) {
    if (!out_file || !buffer) return -1;
    jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
    size_t n = fwrite(b, 1, length, out_file);
    (*env)->ReleaseByteArrayElements(env, buffer, b, JNI_ABORT);
    return n == (size_t) length ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_cn_talvafen_anymedialib_SoftEncoder_WriteVideoSample(JNIEnv *env, jobject thiz,
        jbyteArray buffer, jint length, jlong pts) {
    return write_sample(env, buffer, length);
}

JNIEXPORT jint JNICALL Java_cn_talvafen_anymedialib_SoftEncoder_WriteAudioSample(JNIEnv *env, jobject thiz,
        jbyteArray buffer, jint length, jlong pts) {
    return write_sample(env, buffer, length);
}

JNIEXPORT jint JNICALL Java_cn_talvafen_anymedialib_Utility_Mp4Stream(JNIEnv *env, jobject thiz, jstring source, jstring target) {
    const char *s = (*env)->GetStringUTFChars(env, source, NULL);
    const char *t = (*env)->GetStringUTFChars(env, target, NULL);
    FILE *out = fopen(t, "wb");
    long n = out ? media_append_file(out, s) : -1;
    if (out) fclose(out);
    (*env)->ReleaseStringUTFChars(env, source, s);
    (*env)->ReleaseStringUTFChars(env, target, t);
    return n < 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_cn_talvafen_anymedialib_Utility_Mp4Remuxer(JNIEnv *env, jobject thiz, jstring path, jint direction) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!f) return -1;
    fclose(f);
    return 0;
}
