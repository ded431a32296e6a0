package cn.talvafen.android.svideoedit;

import android.graphics.Bitmap;

public class LookupFilter extends GlFilter {
    private final String tag = "LookupFilter";
    private LookupSource lutSource;
    private long nativeHandle;

    static {
        System.loadLibrary("medialive");
    }

    @Override
    public int applyFrame(int texture, int width, int height, long timestampUs) {
        return LookupProcess(nativeHandle,texture,width,height);
    }

    /**
     * Builds the native handle from the LUT bitmap. Call getLutSource first, and run this before
     * applyFrame. destroy() frees the handle.
     */
    @Override
    public void init() {
        //load image for lut
        nativeHandle = LookupInit(lutSource.getBitmap());
    }

    LookupSource getLutSource(){
        if (lutSource == null){
            lutSource = new LookupSource();
        }
        return lutSource;
    }

    @Override
    public void destroy() {
        LookupUninit(nativeHandle);
    }

    native long LookupInit(Bitmap bitmap);
    native int LookupProcess(long p,int texture,int width,int height);
    native void LookupUninit(long p);
}
