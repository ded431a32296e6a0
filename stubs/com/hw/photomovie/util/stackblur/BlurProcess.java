package com.hw.photomovie.util.stackblur;

import android.graphics.Bitmap;

/**
 * Stand-in for the PhotoMovie library's blur: a blurred copy of a bitmap.
 */
interface BlurProcess {
    Bitmap blur(Bitmap original, float radius);
}
