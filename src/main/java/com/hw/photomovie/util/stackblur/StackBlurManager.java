/*
 * Wraps a bitmap, scaled first when a scale factor is given, and blurs it with a JavaBlurProcess.
 * process stores the blurred bitmap, and both returnBlurredImage and saveIntoFile read that stored
 * result, which stays null until process has run.
 */
package com.hw.photomovie.util.stackblur;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StackBlurManager {
    static final int EXECUTOR_THREADS = Runtime.getRuntime().availableProcessors();
    /**
     * One pool sized to the processor count, shared by every instance because it is static.
     */
    static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(EXECUTOR_THREADS);
    private final Bitmap _image;
    private final BlurProcess _blurProcess;
    private Bitmap _result;

    public StackBlurManager(Bitmap image) {
        _image = image;
        _blurProcess = new JavaBlurProcess();
    }


    public StackBlurManager(Bitmap image, float scale) {
        // falls back to the unscaled image if scaling runs out of memory
        Bitmap scaledBitmap = image;
        try {
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            // The matrix scales both axes by the same factor, so a scale of 0.5 turns a 200x100
            // bitmap into 100x50; passing true filters the pixels while scaling.
            scaledBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
        }
        _image = scaledBitmap;
        _blurProcess = new JavaBlurProcess();
    }

    public Bitmap getImage() {
        return this._image;
    }

    public Bitmap process(int radius) {
        // Each call replaces the stored result, so returnBlurredImage and saveIntoFile see only
        // the latest blur.
        this._result = _blurProcess.blur(_image, radius);
        return _result;
    }

    public Bitmap returnBlurredImage() {
        return this._result;
    }

    public void saveIntoFile(String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so Android ignores the quality value of 90 for this format.
            this._result.compress(Bitmap.CompressFormat.PNG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
