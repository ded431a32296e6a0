package cn.talvafen.android.svideoedit;

import android.graphics.Bitmap;

/** The lookup-table image of a LookupFilter; nothing in the code sets one, so it stays null. */
public class LookupSource {
    private Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }
}
