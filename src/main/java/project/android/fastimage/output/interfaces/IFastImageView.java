package project.android.fastimage.output.interfaces;

import android.graphics.Bitmap;

/**
 * A view that shows the frames of a source.
 */
public interface IFastImageView {

    void addSurfaceTextureListener(IFastImageSurfaceTextureListener listener);

    /** Captures the next drawn frame; waits up to about three seconds, null when none came. */
    Bitmap capturePicture(int cropMode, float aspectRatio, boolean fixedSize);

    void clearLastFrame();

    void destroy();

    void reInitialize();

    void refreshLastFrame();

    void setBackGroundColor(float red, float green, float blue, float alpha);

    /** Crop {x, y, x1, y1} of captured pictures, as fractions of the frame. */
    void setCropPoint(float[] cropPoint);

    /** 0 stretch, 1 fill (crops), 2 fit (bars), 3 fit at the top. */
    void setRenderMode(int mode);

    /** Quarter turns 0..3; false for any other value. */
    boolean setRenderRotation(int rotation);

    void setRotation(int rotation, boolean mirror);
}
