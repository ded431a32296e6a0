/*
 * Receives a captured photo with its orientation and camera id.
 */
package com.cynevel.slmediasdkandroid.interfaces;

import android.graphics.Bitmap;

public interface ISLMediaTakePictureListener {
    void onPictureTaked(Bitmap bmp, int orientation, int cameraId);
}
