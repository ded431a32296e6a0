package project.android.fastimage.exposure.lookup;

import android.graphics.Bitmap;

/**
 * The lookup-table filter of the image engine, with the strength of its grading.
 */
public class LookupFilter extends project.android.fastimage.effect.color.LookupFilter {

    public LookupFilter(Bitmap lookupBitmap) {
        super(lookupBitmap);
    }

    /** Same as setLookupBitmap. */
    public void setBitmap(Bitmap lookupBitmap) {
        setLookupBitmap(lookupBitmap);
    }

    /** 0 leaves the image as it is, 1 grades it fully. */
    public void setLevel(float level) {
        this.level = level;
    }
}
