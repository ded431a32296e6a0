package com.hw.photomovie.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Stand-in for the PhotoMovie library's photo from a local file, decoded to at most 1280 px.
 */
public class SimplePhotoData extends PhotoData {
    private static final int MAX_SIDE = 1280;

    public SimplePhotoData(Context context, String uri, int state) {
        super(uri, state);
    }

    @Override
    public synchronized Bitmap prepare() {
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(uri, options);
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(uri, options);
        }
        return bitmap;
    }
}
