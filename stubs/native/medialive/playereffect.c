/* Stand-in for libmedialive's player-effect renderer (cn.talvafen.playereffect.VideoRender): no GL
 * thread; it hands out a SurfaceTexture (calling initEffect when it makes it), runs processEffect
 * on each frame the SurfaceTexture reports, and uninitEffect when stopped. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define TEXTURE_ID 1

struct render {
    jobject owner;   /* the VideoRender, global ref */
    jobject texture; /* SurfaceTexture, global ref, made on first request */
    int width, height;
};

static void call_void(JNIEnv *env, jobject obj, const char *name) {
    (*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, "()V"));
}

JNIEXPORT jlong JNICALL Java_cn_talvafen_playereffect_VideoRender_StartRender(JNIEnv *env, jobject thiz,
        jobject owner, jobject surface, jint width, jint height) {
    struct render *r = calloc(1, sizeof *r);
    r->owner = (*env)->NewGlobalRef(env, owner);
    r->width = width;
    r->height = height;
    return (jlong) (intptr_t) r;
}

JNIEXPORT jobject JNICALL Java_cn_talvafen_playereffect_VideoRender_GetSurfaceTexture(JNIEnv *env, jobject thiz, jlong handle) {
    struct render *r = (struct render *) (intptr_t) handle;
    if (!r) return NULL;
    if (!r->texture) {
        jclass c = (*env)->FindClass(env, "android/graphics/SurfaceTexture");
        jobject t = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(I)V"), TEXTURE_ID);
        if (!t) return NULL;
        r->texture = (*env)->NewGlobalRef(env, t);
        call_void(env, r->owner, "initEffect");
    }
    return r->texture;
}

JNIEXPORT void JNICALL Java_cn_talvafen_playereffect_VideoRender_SetFrameAvailable(JNIEnv *env, jobject thiz, jlong handle) {
    struct render *r = (struct render *) (intptr_t) handle;
    if (!r || !r->texture) return;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, r->owner), "processEffect", "(III)I");
    (*env)->CallIntMethod(env, r->owner, m, TEXTURE_ID, r->width, r->height);
}

JNIEXPORT void JNICALL Java_cn_talvafen_playereffect_VideoRender_StopRender(JNIEnv *env, jobject thiz, jlong handle) {
    struct render *r = (struct render *) (intptr_t) handle;
    if (!r) return;
    if (r->texture) {
        call_void(env, r->owner, "uninitEffect");
        (*env)->DeleteGlobalRef(env, r->texture);
    }
    (*env)->DeleteGlobalRef(env, r->owner);
    free(r);
}

/* Nothing is drawn, so the display size and the filter (type, bitmap) have nothing to change. */
JNIEXPORT void JNICALL Java_cn_talvafen_playereffect_VideoRender_SetBitmap(JNIEnv *env, jobject thiz, jlong handle, jobject bitmap) {}

JNIEXPORT void JNICALL Java_cn_talvafen_playereffect_VideoRender_SetDisplaySize(JNIEnv *env, jobject thiz, jlong handle, jint w, jint h) {}

JNIEXPORT void JNICALL Java_cn_talvafen_playereffect_VideoRender_SetFilterType(JNIEnv *env, jobject thiz, jlong handle, jint type) {}
