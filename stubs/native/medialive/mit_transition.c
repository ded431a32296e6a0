/*
 * Stand-in for the transitions of the project's native media library (libmedialive), as
 * MITTransitionSegment calls them: a transition blends two textures of the stand-in GL's texture
 * memory (com.hw.photomovie.opengl.BasicTexture) at a progress, into a new texture of the given
 * size. 0 pushes the first picture out to the left, 1 opens the second through ten window slices,
 * 2 fades through black.
 */
#include <jni.h>

#define SLOTS 64
static struct { int used, type, result; } slots[SLOTS];

static jclass texture_class(JNIEnv *env) {
    return (*env)->FindClass(env, "com/hw/photomovie/opengl/BasicTexture");
}

static void delete_texture(JNIEnv *env, int id) {
    jclass tex = texture_class(env);
    (*env)->CallStaticVoidMethod(env, tex, (*env)->GetStaticMethodID(env, tex, "delete", "(I)V"), id);
}

/* The texture's pixels scaled to w x h, or NULL. */
static jintArray pixels(JNIEnv *env, int id, int w, int h) {
    jclass tex = texture_class(env);
    jobject bitmap = (*env)->CallStaticObjectMethod(env, tex,
            (*env)->GetStaticMethodID(env, tex, "pixelsOf", "(I)Landroid/graphics/Bitmap;"), id);
    if (bitmap == NULL) return NULL;
    jclass bc = (*env)->FindClass(env, "android/graphics/Bitmap");
    jobject scaled = (*env)->CallStaticObjectMethod(env, bc, (*env)->GetStaticMethodID(env, bc, "createScaledBitmap",
            "(Landroid/graphics/Bitmap;IIZ)Landroid/graphics/Bitmap;"), bitmap, w, h, JNI_TRUE);
    jintArray out = (*env)->NewIntArray(env, w * h);
    (*env)->CallVoidMethod(env, scaled, (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V"), out, 0, w, 0, 0, w, h);
    return out;
}

static jint scale(jint c, double f) {
    int r = (int) (((c >> 16) & 0xff) * f), g = (int) (((c >> 8) & 0xff) * f), b = (int) ((c & 0xff) * f);
    return (jint) (0xff000000u | (unsigned) (r << 16 | g << 8 | b));
}

JNIEXPORT jint JNICALL Java_com_hw_photomovie_segment_MITTransitionSegment_CreateTransition(JNIEnv *env, jobject self, jint type) {
    if (type < 0 || type > 2) return -1;
    for (int i = 0; i < SLOTS; i++) {
        if (!slots[i].used) {
            slots[i].used = 1;
            slots[i].type = type;
            slots[i].result = 0;
            return i;
        }
    }
    return -1;
}

JNIEXPORT void JNICALL Java_com_hw_photomovie_segment_MITTransitionSegment_DeleteTransition(JNIEnv *env, jobject self, jint handle) {
    if (handle < 0 || handle >= SLOTS || !slots[handle].used) return;
    if (slots[handle].result) delete_texture(env, slots[handle].result);
    slots[handle].used = 0;
}

/* Draws the transition from texture1 to texture2 at progress (0..1) into a new w x h texture and
 * returns its id (the previous result of the transition is deleted); with no such transition or
 * texture, texture1 is returned as it is. */
JNIEXPORT jint JNICALL Java_com_hw_photomovie_segment_MITTransitionSegment_DoTransition(JNIEnv *env, jobject self,
        jint handle, jint texture1, jint texture2, jdouble progress, jint w, jint h) {
    if (handle < 0 || handle >= SLOTS || !slots[handle].used || w <= 0 || h <= 0) return texture1;
    jintArray from = pixels(env, texture1, w, h), to = pixels(env, texture2, w, h);
    if (from == NULL || to == NULL) return texture1;
    double p = progress < 0 ? 0 : progress > 1 ? 1 : progress;
    jint *a = (*env)->GetIntArrayElements(env, from, NULL), *b = (*env)->GetIntArrayElements(env, to, NULL);
    jintArray result = (*env)->NewIntArray(env, w * h);
    jint *o = (*env)->GetIntArrayElements(env, result, NULL);
    int shift = (int) (p * w);
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            jint c;
            if (slots[handle].type == 0) {
                c = x + shift < w ? a[y * w + x + shift] : b[y * w + x + shift - w];
            } else if (slots[handle].type == 1) {
                c = (double) (x * 10 % w) / w < p ? b[y * w + x] : a[y * w + x];
            } else {
                c = p < 0.5 ? scale(a[y * w + x], 1 - 2 * p) : scale(b[y * w + x], 2 * p - 1);
            }
            o[y * w + x] = c;
        }
    }
    (*env)->ReleaseIntArrayElements(env, from, a, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, to, b, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, result, o, 0);
    jclass bc = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass config = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject argb = (*env)->GetStaticObjectField(env, config,
            (*env)->GetStaticFieldID(env, config, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jobject bitmap = (*env)->CallStaticObjectMethod(env, bc, (*env)->GetStaticMethodID(env, bc, "createBitmap",
            "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), result, w, h, argb);
    jclass tex = texture_class(env);
    jint id = (*env)->CallStaticIntMethod(env, tex, (*env)->GetStaticMethodID(env, tex, "upload", "(Landroid/graphics/Bitmap;)I"), bitmap);
    if (slots[handle].result) delete_texture(env, slots[handle].result);
    slots[handle].result = id;
    return id;
}
