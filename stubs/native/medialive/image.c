/* Stand-in for libmedialive's picture saver (cn.talvafen.android.image): rotates and scales the
 * bitmap through android.graphics and writes it as a JPEG of the given quality. */
#include <jni.h>

JNIEXPORT jint JNICALL Java_cn_talvafen_android_image_ImageHandler_SavePicture(JNIEnv *env, jobject thiz,
        jobject bitmap, jint rotation, jstring path, jfloat scale, jint quality) {
    jclass mc = (*env)->FindClass(env, "android/graphics/Matrix");
    jobject matrix = (*env)->NewObject(env, mc, (*env)->GetMethodID(env, mc, "<init>", "()V"));
    (*env)->CallBooleanMethod(env, matrix, (*env)->GetMethodID(env, mc, "postScale", "(FF)Z"), scale, scale);
    (*env)->CallBooleanMethod(env, matrix, (*env)->GetMethodID(env, mc, "postRotate", "(F)Z"), (jfloat) rotation);
    jclass bc = (*env)->FindClass(env, "android/graphics/Bitmap");
    jint w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
    jint h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    jobject out = (*env)->CallStaticObjectMethod(env, bc, (*env)->GetStaticMethodID(env, bc, "createBitmap",
            "(Landroid/graphics/Bitmap;IIIILandroid/graphics/Matrix;Z)Landroid/graphics/Bitmap;"), bitmap, 0, 0, w, h, matrix, JNI_TRUE);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    jclass fc = (*env)->FindClass(env, "java/io/FileOutputStream");
    jobject file = (*env)->NewObject(env, fc, (*env)->GetMethodID(env, fc, "<init>", "(Ljava/lang/String;)V"), path);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -2;
    }
    jclass ff = (*env)->FindClass(env, "android/graphics/Bitmap$CompressFormat");
    jobject jpeg = (*env)->GetStaticObjectField(env, ff,
            (*env)->GetStaticFieldID(env, ff, "JPEG", "Landroid/graphics/Bitmap$CompressFormat;"));
    jboolean ok = (*env)->CallBooleanMethod(env, out, (*env)->GetMethodID(env, bc, "compress",
            "(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z"), jpeg, quality, file);
    (*env)->CallVoidMethod(env, file, (*env)->GetMethodID(env, fc, "close", "()V"));
    if ((*env)->ExceptionCheck(env) || !ok) {
        (*env)->ExceptionClear(env);
        return -3;
    }
    return 0;
}
