/*
 * Callbacks a view output sends when its surface is created, resized or removed, for touches
 * mapped to image coordinates, and for the first drawn frame; the constants name quarter-turn
 * rotations 0 to 3.
 */
package project.android.fastimage.output.interfaces;

import android.view.MotionEvent;

public interface IFastImageSurfaceTextureListener {
    int ROTATION_0 = 0;
    int ROTATION_90 = 1;
    int ROTATION_180 = 2;
    int ROTATION_270 = 3;

    void onSurfaceTextureCreated(int previewWidth, int previewHeight);

    void onSurfaceTextureUpdated(int surfaceWidth, int surfaceHeight);

    void onSurfaceTextureDestroyed();

    boolean onSurfaceTextureViewTouched(MotionEvent motionEvent, int pointId, float imageX, float imageY);
    
    void onFirstDrawFrame();
}
