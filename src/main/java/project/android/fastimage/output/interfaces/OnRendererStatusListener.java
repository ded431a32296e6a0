/*
 * Callbacks a renderer uses to report its GL surface, frame rates, detected faces and camera
 * switches; onDrawFrame receives each preview buffer with its size and timestamp and returns an
 * int to the renderer.
 */
package project.android.fastimage.output.interfaces;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public interface OnRendererStatusListener {
    void onSurfaceCreated(GL10 gl, EGLConfig config);

    void onSurfaceChanged(GL10 gl, int width, int height);

    void onSurfaceDestroy();

    void onFpsChange(double cFps, double eFps);

    void onDetectFace(int status);

    void onFaceRect(int cid, int eid, int top, int bottom);

    void onFaceSmile(int color);

    void onCameraChange(int facing, int orientation);

    int onDrawFrame(byte[] buffer, int type, int previewWidth, int previewHeight, long timeStamp);
}
