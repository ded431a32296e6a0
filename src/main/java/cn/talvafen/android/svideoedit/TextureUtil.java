/*
 * Allocates empty textures of one size into the caller's array in place, and leaves the target
 * unbound when done.
 */
package cn.talvafen.android.svideoedit;

import android.opengl.GLES20;

public class TextureUtil {

    /** Generates ids.length textures on target, each linear, clamped and allocated at w x h RGBA. */
    public static void createTextures(int w, int h, int[] ids, int target) {
        GLES20.glGenTextures(ids.length, ids, 0);
        for (int id : ids) {
            GLES20.glBindTexture(target, id);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Passing null allocates w x h storage without uploading pixels, so the contents are
            // undefined until something draws or uploads into it.
            GLES20.glTexImage2D(target, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        }
        // Unbinding afterwards means later GL calls on target cannot change the last texture by
        // accident.
        GLES20.glBindTexture(target, 0);
    }
}
