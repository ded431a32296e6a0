/*
 * Java side of a native renderer addressed through the mHandler handle. startRender wraps the
 * output SurfaceTexture in a Surface and creates the native instance. getSurface waits for the
 * native input texture and gives the caller a Surface to draw video into, and each new frame on
 * that texture is reported with SetFrameAvailable. Every other public method passes mHandler to
 * its native counterpart, so startRender has to run first.
 */
package cn.talvafen.playereffect;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;

public abstract class VideoRender implements SurfaceTexture.OnFrameAvailableListener {
    static {
        // Loaded once when the class initializes; every native method below resolves against it.
        System.loadLibrary("medialive");
    }

    protected Surface originSurface;
    protected Surface videoRenderSurface;
    protected SurfaceTexture videoTexture;
    /**
     * Stays 0 until startRender stores the native handle.
     */
    protected long mHandler = 0;

    public interface IVideoRenderCall {
        public void onSurface(Surface surface);
    }


    public void getSurface(IVideoRenderCall call) {
        // Runs on a new thread because the wait below has no limit; call.onSurface is invoked on
        // that thread, not on the caller's.
        new Thread(() -> {
            videoTexture = GetSurfaceTexture(mHandler);

            // Poll until the native side has created the texture
            if (videoTexture == null) {
                // Polls every 50 ms with no limit; an interrupted sleep simply polls again.
                while (videoTexture == null) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {

                    }
                    videoTexture = GetSurfaceTexture(mHandler);
                }
            }
            // The listener is attached before the Surface is handed out, so frames drawn through
            // it are reported from the start.
            videoTexture.setOnFrameAvailableListener(this);
            videoRenderSurface = new Surface(videoTexture);
            call.onSurface(videoRenderSurface);

        }).start();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        SetFrameAvailable(mHandler);
    }

    public long startRender(Object context, SurfaceTexture texture, int width, int height) {
        // The Surface is kept in originSurface; VideoFilterRender releases it in uninitEffect.
        originSurface = new Surface(texture);
        mHandler = StartRender(context, originSurface, width, height);
        return mHandler;
    }

    public void stopRender(long handler) {
        StopRender(handler);
    }

    public void setBitmap(Bitmap bitmap) {
        SetBitmap(mHandler, bitmap);
    }

    protected abstract void initEffect();

    protected abstract int processEffect(int textureId, int width, int height);

    protected abstract void uninitEffect();

    public void setDisplaySize(int width, int height) {
        SetDisplaySize(mHandler, width, height);
    }

    public void setFilterType(int type) {
        SetFilterType(mHandler, type);
    }

    native long StartRender(Object context, Surface surface, int width, int height);

    native void StopRender(long handler);

    native SurfaceTexture GetSurfaceTexture(long handler);

    native void SetFrameAvailable(long handler);

    native void SetBitmap(long handler, Bitmap bitmap);

    native void SetDisplaySize(long handler, int width, int height);

    native void SetFilterType(long handler, int type);


}
