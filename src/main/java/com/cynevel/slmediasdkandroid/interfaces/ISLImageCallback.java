package com.cynevel.slmediasdkandroid.interfaces;

import android.graphics.Bitmap;

/**
 * Receives each image the image engine has processed.
 */
public interface ISLImageCallback {
    void onNextBitmap(Bitmap bitmap);
}
