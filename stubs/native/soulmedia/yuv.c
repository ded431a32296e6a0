/* Stand-in for the SDK library's YUV converter (FIYUVOutputRender.convertYUVPlanar): the GL pass
 * leaves Y, U, V, A in each pixel's four bytes; this packs them into 4:2:0 frames, chroma taken
 * from the top-left pixel of each 2x2 block. fmt 0: NV12 (Y, then U V pairs), 1: I420 (Y, U, V
 * planes), 2: NV21 (Y, then V U pairs). Returns the frame's byte count, or -1. */
#include <jni.h>

JNIEXPORT jint JNICALL Java_project_android_fastimage_output_FIYUVOutputRender_convertYUVPlanar(JNIEnv *env,
        jobject thiz, jint fmt, jint width, jint height, jbyteArray rgba, jbyteArray yuv) {
    jint ySize = width * height, total = ySize * 3 / 2;
    if (width <= 0 || height <= 0 || fmt < 0 || fmt > 2 || !rgba || !yuv
            || (*env)->GetArrayLength(env, rgba) < ySize * 4 || (*env)->GetArrayLength(env, yuv) < total)
        return -1;
    jbyte *src = (*env)->GetByteArrayElements(env, rgba, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, yuv, NULL);
    for (jint i = 0; i < ySize; i++) dst[i] = src[i * 4];
    for (jint y = 0, j = 0; y < height / 2; y++)
        for (jint x = 0; x < width / 2; x++, j++) {
            jbyte *p = src + ((2 * y) * width + 2 * x) * 4;
            if (fmt == 1) {
                dst[ySize + j] = p[1];
                dst[ySize + ySize / 4 + j] = p[2];
            } else {
                dst[ySize + 2 * j] = p[fmt == 0 ? 1 : 2];
                dst[ySize + 2 * j + 1] = p[fmt == 0 ? 2 : 1];
            }
        }
    (*env)->ReleaseByteArrayElements(env, rgba, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, yuv, dst, 0);
    return total;
}
