/* Stand-in for libmedialive's editing natives (cn.talvafen.android.svideoedit): the pixel helpers
 * do their work for real; the video tools are plain: thumbs are the frame Android's
 * MediaMetadataRetriever gives at time 0, a clip holds the whole input, and adding music writes the
 * video followed by the music (repeated to the video's length when looping); the lookup filter
 * passes its texture through. */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <stdlib.h>

long media_append_file(FILE *out, const char *path); /* anymedialib.c */

static jint call_int(JNIEnv *env, jobject obj, const char *name) {
    jclass c = (*env)->GetObjectClass(env, obj);
    return (*env)->CallIntMethod(env, obj, (*env)->GetMethodID(env, c, name, "()I"));
}

/* Reads (get) or writes the rows [y, y + h) of a bitmap from or to an int array. */
static void bitmap_pixels(JNIEnv *env, jobject bitmap, jintArray px, int y, int w, int h, const char *name) {
    jclass c = (*env)->GetObjectClass(env, bitmap);
    jmethodID m = (*env)->GetMethodID(env, c, name, "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, m, px, 0, w, 0, y, w, h);
}

static int clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

/* ARGB to YUV 4:2:0 (BT.601): format 0 is NV12 (interleaved UV), 1 is I420 (U plane, V plane). */
JNIEXPORT jint JNICALL Java_cn_talvafen_android_svideoedit_ImageGifMaker_Bitmap2NvData(JNIEnv *env, jobject thiz,
        jobject bitmap, jbyteArray dst, jint format) {
    int w = call_int(env, bitmap, "getWidth"), h = call_int(env, bitmap, "getHeight");
    if ((*env)->GetArrayLength(env, dst) < w * h * 3 / 2) return -1;
    jintArray arr = (*env)->NewIntArray(env, w * h);
    bitmap_pixels(env, bitmap, arr, 0, w, h, "getPixels");
    jint *px = (*env)->GetIntArrayElements(env, arr, NULL);
    jbyte *d = (*env)->GetByteArrayElements(env, dst, NULL);
    int cw = w / 2, ch = h / 2;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int p = px[y * w + x], r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
            d[y * w + x] = (jbyte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
        }
    for (int y = 0; y < ch; y++)
        for (int x = 0; x < cw; x++) {
            int r = 0, g = 0, b = 0;
            for (int k = 0; k < 4; k++) {
                int p = px[(y * 2 + k / 2) * w + x * 2 + k % 2];
                r += (p >> 16) & 255; g += (p >> 8) & 255; b += p & 255;
            }
            r /= 4; g /= 4; b /= 4;
            jbyte u = (jbyte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
            jbyte v = (jbyte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            if (format == 1) {
                d[w * h + y * cw + x] = u;
                d[w * h + cw * ch + y * cw + x] = v;
            } else {
                d[w * h + y * w + x * 2] = u;
                d[w * h + y * w + x * 2 + 1] = v;
            }
        }
    (*env)->ReleaseByteArrayElements(env, dst, d, 0);
    (*env)->ReleaseIntArrayElements(env, arr, px, JNI_ABORT);
    return 0;
}

/* Copies an NV12 frame into a buffer whose stride and slice height are rounded up to 32. */
JNIEXPORT void JNICALL Java_cn_talvafen_android_svideoedit_ImageGifMaker_BufferAlign(JNIEnv *env, jobject thiz,
        jbyteArray src, jbyteArray dst, jint w, jint h) {
    int stride = (w + 31) / 32 * 32, slice = (h + 31) / 32 * 32;
    if ((*env)->GetArrayLength(env, dst) < stride * slice * 3 / 2) return;
    jbyte *s = (*env)->GetByteArrayElements(env, src, NULL);
    for (int y = 0; y < h; y++) (*env)->SetByteArrayRegion(env, dst, y * stride, w, s + y * w);
    for (int y = 0; y < h / 2; y++)
        (*env)->SetByteArrayRegion(env, dst, stride * slice + y * stride, w, s + w * h + y * w);
    (*env)->ReleaseByteArrayElements(env, src, s, JNI_ABORT);
}

/* Fills the bands above yTop and below the centred image in blend with src's most common colour. */
JNIEXPORT void JNICALL Java_cn_talvafen_android_svideoedit_ImageRotater_BitmapMajorColor(JNIEnv *env, jobject thiz,
        jobject src, jobject blend, jint yTop) {
    int w = call_int(env, src, "getWidth"), h = call_int(env, src, "getHeight");
    int bw = call_int(env, blend, "getWidth"), bh = call_int(env, blend, "getHeight");
    if (yTop <= 0 || w <= 0 || h <= 0) return;
    if (yTop > bh) yTop = bh;
    jintArray arr = (*env)->NewIntArray(env, w * h);
    bitmap_pixels(env, src, arr, 0, w, h, "getPixels");
    jint *px = (*env)->GetIntArrayElements(env, arr, NULL);
    int *count = calloc(4096, sizeof(int));
    long (*sum)[3] = calloc(4096, sizeof *sum);
    int best = 0;
    for (int i = 0; i < w * h; i++) {
        int p = px[i], bin = ((p >> 12) & 0xf00) | ((p >> 8) & 0xf0) | ((p >> 4) & 0xf);
        sum[bin][0] += (p >> 16) & 255; sum[bin][1] += (p >> 8) & 255; sum[bin][2] += p & 255;
        if (++count[bin] > count[best]) best = bin;
    }
    jint color = (jint) (0xff000000u | (sum[best][0] / count[best]) << 16 | (sum[best][1] / count[best]) << 8
            | (sum[best][2] / count[best]));
    (*env)->ReleaseIntArrayElements(env, arr, px, JNI_ABORT);
    free(count);
    free(sum);
    jintArray band = (*env)->NewIntArray(env, bw * yTop);
    jint *b = (*env)->GetIntArrayElements(env, band, NULL);
    for (int i = 0; i < bw * yTop; i++) b[i] = color;
    (*env)->ReleaseIntArrayElements(env, band, b, 0);
    bitmap_pixels(env, blend, band, 0, bw, yTop, "setPixels");
    bitmap_pixels(env, blend, band, bh - yTop, bw, yTop, "setPixels");
}

static void report(JNIEnv *env, jobject listener, float progress, int error) {
    if (!listener) return;
    jclass c = (*env)->GetObjectClass(env, listener);
    if (error) (*env)->CallVoidMethod(env, listener, (*env)->GetMethodID(env, c, "onError", "(I)V"), error);
    else (*env)->CallVoidMethod(env, listener, (*env)->GetMethodID(env, c, "onProgress", "(F)V"), progress);
}

/* Saves the frame at time 0 of the video as a JPEG; 0 on success, -1 if there is no frame. */
static int save_thumb(JNIEnv *env, jstring path, jstring dst, jobject listener) {
    jclass rc = (*env)->FindClass(env, "android/media/MediaMetadataRetriever");
    jobject r = (*env)->NewObject(env, rc, (*env)->GetMethodID(env, rc, "<init>", "()V"));
    (*env)->CallVoidMethod(env, r, (*env)->GetMethodID(env, rc, "setDataSource", "(Ljava/lang/String;)V"), path);
    jobject frame = (*env)->ExceptionCheck(env) ? NULL
            : (*env)->CallObjectMethod(env, r, (*env)->GetMethodID(env, rc, "getFrameAtTime", "(JI)Landroid/graphics/Bitmap;"),
                    (jlong) 0, 2 /* OPTION_CLOSEST_SYNC */);
    (*env)->ExceptionClear(env);
    (*env)->CallVoidMethod(env, r, (*env)->GetMethodID(env, rc, "release", "()V"));
    (*env)->ExceptionClear(env);
    if (frame) {
        jclass fc = (*env)->FindClass(env, "java/io/FileOutputStream");
        jobject out = (*env)->NewObject(env, fc, (*env)->GetMethodID(env, fc, "<init>", "(Ljava/lang/String;)V"), dst);
        if (!(*env)->ExceptionCheck(env)) {
            jclass ff = (*env)->FindClass(env, "android/graphics/Bitmap$CompressFormat");
            jobject jpeg = (*env)->GetStaticObjectField(env, ff,
                    (*env)->GetStaticFieldID(env, ff, "JPEG", "Landroid/graphics/Bitmap$CompressFormat;"));
            jboolean ok = (*env)->CallBooleanMethod(env, frame, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, frame),
                    "compress", "(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z"), jpeg, 90, out);
            (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, fc, "close", "()V"));
            if (ok && !(*env)->ExceptionCheck(env)) {
                report(env, listener, 1.0f, 0);
                return 0;
            }
        }
        (*env)->ExceptionClear(env);
    }
    report(env, listener, 0, -1);
    return -1;
}

/* Returns the time in seconds of the chosen frame, or -1. */
JNIEXPORT jfloat JNICALL Java_cn_talvafen_android_svideoedit_VideoMisc_GetBestThumbFromVideo(JNIEnv *env, jobject thiz,
        jstring path, jstring dst, jobject listener) {
    return save_thumb(env, path, dst, listener) == 0 ? 0.0f : -1.0f;
}

JNIEXPORT jint JNICALL Java_cn_talvafen_android_svideoedit_VideoMisc_GetVideoFilmThumb(JNIEnv *env, jobject thiz,
        jstring path, jstring dst, jobject listener) {
    return save_thumb(env, path, dst, listener);
}

/* Writes each of paths[0..n) into dst, times[i] times; 0, or -1 (and onError) if one can't be read. */
static int write_files(JNIEnv *env, jstring dst, jstring *paths, int *times, int n, jobject listener) {
    const char *d = (*env)->GetStringUTFChars(env, dst, NULL);
    FILE *out = fopen(d, "wb");
    (*env)->ReleaseStringUTFChars(env, dst, d);
    int ret = out ? 0 : -1;
    for (int i = 0; i < n && ret == 0; i++) {
        const char *p = (*env)->GetStringUTFChars(env, paths[i], NULL);
        for (int t = 0; t < times[i] && ret == 0; t++) ret = media_append_file(out, p) < 0 ? -1 : 0;
        (*env)->ReleaseStringUTFChars(env, paths[i], p);
    }
    if (out) fclose(out);
    report(env, listener, 1.0f, ret);
    return ret;
}

JNIEXPORT jint JNICALL Java_cn_talvafen_android_svideoedit_VideoMisc_ClipTheMedia(JNIEnv *env, jobject thiz,
        jstring path, jstring dst, jfloat from, jfloat to, jobject listener) {
    int once = 1;
    return write_files(env, dst, &path, &once, 1, listener);
}

JNIEXPORT jint JNICALL Java_cn_talvafen_android_svideoedit_VideoMisc_AddMusicForMedia(JNIEnv *env, jobject thiz,
        jstring video, jstring dst, jstring music, jfloat musicDuration, jfloat videoDuration, jboolean loop,
        jfloat musicVolume, jfloat videoVolume, jobject listener) {
    jstring paths[2] = {video, music};
    int times[2] = {1, 1};
    if (loop && musicDuration > 0 && videoDuration > musicDuration)
        times[1] = (int) (videoDuration / musicDuration + 0.999f);
    return write_files(env, dst, paths, times, 2, listener);
}

JNIEXPORT jlong JNICALL Java_cn_talvafen_android_svideoedit_LookupFilter_LookupInit(JNIEnv *env, jobject thiz, jobject bitmap) {
    return (jlong) (intptr_t) calloc(1, 16);
}

JNIEXPORT jint JNICALL Java_cn_talvafen_android_svideoedit_LookupFilter_LookupProcess(JNIEnv *env, jobject thiz,
        jlong handle, jint texture, jint width, jint height) {
    return texture;
}

JNIEXPORT void JNICALL Java_cn_talvafen_android_svideoedit_LookupFilter_LookupUninit(JNIEnv *env, jobject thiz, jlong handle) {
    free((void *) (intptr_t) handle);
}
