/*
 * Gives every OnRendererStatusListener callback an empty body, so a subclass overrides only the
 * events it needs. Each void callback does nothing, and onDrawFrame returns 0 unless overridden;
 * the class is abstract, so it is used only through subclasses.
 */
package project.android.fastimage.output.interfaces;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class RendererStatusAdapter implements OnRendererStatusListener {
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, final int width, final int height) {
    }

    @Override
    public void onSurfaceDestroy() {
    }

    @Override
    public void onFpsChange(final double cFps, final double eFps){
    }

    @Override
    public void onDetectFace(final int status){
    }

    @Override
    public void onFaceRect(int cid, int eid, int top, int bottom){
    }

    @Override
    public void onFaceSmile(int color){
    }

    @Override
    public void onCameraChange(int facing, int orientation){
    }

    @Override
    public int onDrawFrame(byte[] data, int type, int previewWidth, int previewHeight, long timeStamp) {
        return 0;
    }
}
