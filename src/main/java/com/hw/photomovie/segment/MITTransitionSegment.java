/*
 * Blends the previous and next fit-center segments through a transition effect implemented in the
 * native medialive library. On its first draw, drawFrame creates a native transition handle and
 * stores it in _transition. Each frame it eases the progress and passes both textures to the
 * native code, which returns a result texture id. That id is briefly swapped into the previous
 * segment's bitmap so that segment's own drawContent paints it, and then the original id is
 * restored. deinit frees the native handle.
 */
package com.hw.photomovie.segment;

import android.animation.TimeInterpolator;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Environment;
import android.view.animation.DecelerateInterpolator;

import com.hw.photomovie.opengl.GLESCanvas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MITTransitionSegment extends TransitionSegment<FitCenterSegment,FitCenterSegment> {
    /**
     * Each code equals the argument drawFrame passes to CreateTransition for that effect, and
     * Transition_None creates no native effect.
     */
    public enum Transition
    {
        Transition_None(-1),
        Transition_Directional(0),
        Transition_Windowslice(1),
        Transition_Fadecolor(2);

        int code;
        Transition(int code) {
            this.code = code;
        }
    }

    private Transition _id;

    private TimeInterpolator mInterpolator = new DecelerateInterpolator(1);
    private int mFrame = 0;
    /**
     * Native handle, or -1 when none exists; drawFrame creates it lazily and deinit deletes it and
     * resets it.
     */
    private int _transition = -1;
    static {
        // Loading this in a static block means the native methods resolve before any instance can
        // call them.
        System.loadLibrary("medialive");
    }

    public static void saveBitmap(Bitmap bm, String path){
        // Writes only when external storage is mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File f = null;
            try {
                f = new File(path);
                if (!f.exists()) {
                    f.createNewFile();
                }
                try (FileOutputStream out = new FileOutputStream(f)) {
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                }
            } catch (IOException e) {
                // Write failures are silently dropped, so the caller cannot tell whether the file
                // was saved.
                return;
            }
        }
    }
    /**
     * @param id        The transition effect to use.
     * @param duration  Transition duration.
     */
    public MITTransitionSegment(Transition id,int duration) {
        _id = id;
        super.mDuration = duration;
        setDuration(duration);
    }

    @Override
    public void deinit()
    {
        // Resetting the handle to -1 after deletion keeps a repeated deinit from deleting it
        // twice.
        if(_id != Transition.Transition_None)
            if(_transition != -1)
            {
                DeleteTransition(_transition);
                _transition = -1;
            }
        super.onRelease();
    }
    @Override
    protected void onDataPrepared() {
        mNextSegment.onDataPrepared();
    }
    /**
     * Actually do draw things.
     *
     * @param canvas     The canvas to be draw.
     * @param timestamp The progress of this segment.
     */
    @Override
    public void drawFrame(GLESCanvas canvas, float timestamp) {
        if(_transition == -1)
        {
            switch (_id)
            {
                case Transition_Directional:
                    _transition = CreateTransition(0);
                    break;
                case Transition_Windowslice:
                    _transition = CreateTransition(1);
                    break;
                case Transition_Fadecolor:
                    _transition = CreateTransition(2);
                    break;
            }
        }
        // With factor 1 the curve is 1-(1-t)^2, so for example a raw progress of 0.5 becomes 0.75
        // and the effect moves faster at the start.
        timestamp = mInterpolator.getInterpolation(timestamp);

        // If either segment has no bitmap info yet, nothing is drawn this frame.
        if(mPreSegment != null && mPreSegment.mBitmapInfo != null && mNextSegment != null && mNextSegment.mBitmapInfo != null) {


            int id1 = mPreSegment.mBitmapInfo.bitmapTexture.getId();
            int id2 = mNextSegment.mBitmapInfo.bitmapTexture.getId();
            canvas.fillRect(0, 0, mViewportRect.width(), mViewportRect.height(), mPreSegment.getBackgroundColor());

            BitmapInfo info = mPreSegment.mBitmapInfo;
            // The previous texture's size is passed to the native call as the render size.
            int width = info.bitmapTexture.getTextureWidth();
            int height = info.bitmapTexture.getTextureHeight();



            // When the next texture has id 0, the previous texture is drawn into the next
            // segment's destination rect, and the blend below is skipped.
            if(id2 == 0)
            {
                canvas.save();
                canvas.getTexture(mNextSegment.mBitmapInfo.bitmapTexture, mNextSegment.mBitmapInfo.srcShowRect, mNextSegment.mDstRect);
                canvas.drawTexture(mPreSegment.mBitmapInfo.bitmapTexture, mPreSegment.mBitmapInfo.srcShowRect, mNextSegment.mDstRect);
                canvas.restore();
            }

            if(id1 == 0 || id2 == 0)
                return;
            canvas.save();
            int id = DoTransition(_transition,id1, id2, timestamp,width,height);
            // Redirects drawing to the default framebuffer and the full canvas viewport before the
            // canvas draws the result.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

            GLES20.glViewport(0, 0, canvas.getWidth(), canvas.getHeight());


            BitmapInfo mBitmapInfo = mPreSegment.getBitmapInfo();
            // The swap lets drawContent render the native output, and restoring id1 afterwards
            // keeps the segment pointing at its own texture.
            mBitmapInfo.bitmapTexture.setId(id);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
            mPreSegment.drawContent(canvas,1);
            mBitmapInfo.bitmapTexture.setId(id1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id1);
            canvas.restore();
        }
    }

    private native int CreateTransition(int id);
    private native void DeleteTransition(int id);
    private native int DoTransition(int id,int texture1, int texture2, double progress,int width,int height);
}
