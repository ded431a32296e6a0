package com.hw.photomovie.opengl;

import android.graphics.Bitmap;

/**
 * Stand-in for the PhotoMovie library's texture of a bitmap, uploaded on first use.
 */
public class BitmapTexture extends BasicTexture {
    private final Bitmap bitmap;

    public BitmapTexture(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Uploads the bitmap to the texture memory unless it is there already.
     */
    public void upload() {
        if (id == 0) {
            id = upload(bitmap);
        }
    }
}
