package cn.talvafen.android.svideoedit;

import android.graphics.Bitmap;

/** Holds the lookup-table image of a LookupFilter; null until one is given. */
public class LookupSource {
    private Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }
}
