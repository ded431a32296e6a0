/*
 * Records a GIF from the render graph. bindSourceGraphManager sizes and crops an ARGB8888 output
 * render and attaches it as the writer's video target. outputBitmap throttles incoming frames to
 * gifFPS and submits the accepted ones through ThreadUtils for encoding, and stopWrite releases
 * the render and queues the encoder close the same way. Frames are dropped until startWrite sets
 * starting, and the encoder is opened on the first accepted frame using that frame's size and
 * writePath.
 */
package com.cynevel.slmediasdkandroid.media;

import android.content.Context;
import android.graphics.Bitmap;

import com.cynevel.slmediasdkandroid.graph.IAvWriter;
import com.waynejo.androidndkgif.GifEncoder;

import java.io.FileNotFoundException;

import project.android.fastimage.output.FIARGB8888OutputRender;
import project.android.fastimage.utils.thread.ThreadUtils;

public class SLRecordGifWriter implements FIARGB8888OutputRender.ImageOutputHandler {

    public static final String logTag = "SLRecordGifWriter";
    private int encodeWidth = 0;
    private int encodeHeight = 0;
    private int srcWidth;
    private int srcHeight;
    private int encoderOutputMode = 0;      // 视频编码输出模式, 0-本源尺寸,1-编码裁切尺寸
    private float dstRatio = 1.0f;// 目标编码裁切宽高比，对应于编码输出模式为1的宽高比
    private int gifFPS = 8;
    private IAvWriter avWriter;
    private float frameInterval;
    private FIARGB8888OutputRender argb8888Output;
    /**
     * This is written by startWrite and read by outputBitmap, and it gates whether any frame is
     * encoded.
     */
    private volatile boolean starting = false;
    private String writePath;
    private GifEncoder gifEncoder = null;
    private long lastCaptureTimeUs = 0;
    public SLRecordGifWriter(Context context, int width, int height, int outputMode, float ratio) {
        srcWidth = width;
        srcHeight = height;
        encoderOutputMode = outputMode;
        dstRatio = ratio;
        gifFPS = 8;
        // At 8 fps the gap is 1,000,000 / 8 = 125,000 µs between accepted frames.
        frameInterval = (1000_000 / gifFPS);
        argb8888Output = new FIARGB8888OutputRender(this);
    }

    public void bindSourceGraphManager(IAvWriter writer) {
        if (writer == null) {
            return;
        }

        float outputCropLeft = 0f;
        float outputCropTop = 0f;
        float outputCropRight = 1.0f;
        float outputCropBottom = 1.0f;
        // Mode 0 keeps the source size. Any mode other than 0 or 1 leaves encodeWidth and
        // encodeHeight at their previous values, 0 on first bind.
        if (encoderOutputMode == 0) {
            encodeWidth = srcWidth;
            encodeHeight = srcHeight;
        } else if (encoderOutputMode == 1) {
            float srcRatio = (float) srcWidth / srcHeight;
            // Ratios within 0.01 count as equal, so no crop is applied.
            if (Math.abs(srcRatio - dstRatio) < (0.01f)) {
                encodeWidth = srcWidth;
                encodeHeight = srcHeight;
            } else {
                int tmpWidth = 0;
                int tmpHeight = 0;
                if (srcRatio > dstRatio) {
                    // A wider source loses equal fractions on the left and right. For example,
                    // 1280×720 to 0.75 gives left 0.2890625 and right 0.7109375; the width is 540,
                    // rounded up to 544.
                    outputCropLeft = (srcRatio - dstRatio) / srcRatio / 2.0f;
                    outputCropRight = 1.0f - (srcRatio - dstRatio) / srcRatio / 2.0f;
                    tmpHeight = srcHeight;
                    tmpWidth = (int) (srcWidth * (outputCropRight - outputCropLeft));

                    // round up to a multiple of 16
                    encodeWidth = ((tmpWidth + 15) >> 4) << 4;
                    encodeHeight = tmpHeight;
                } else {
                    // A taller source is cropped only from the top. For example, 720×1280 to 1.0
                    // gives top 0.4375 and height 720; 720 is already a multiple of 16.
                    outputCropTop = ((1.0f / srcRatio) - 1.0f / dstRatio) * srcRatio;
                    outputCropBottom = 1.0f;
                    tmpWidth = srcWidth;
                    tmpHeight = (int) (srcHeight * (1.0f - outputCropTop));

                    encodeWidth = tmpWidth;
                    // round up to a multiple of 16
                    encodeHeight = ((tmpHeight + 15) >> 4) << 4;
                }
            }
        }
        argb8888Output.setSize(encodeWidth, encodeHeight);
        argb8888Output.rotateClockwise90Degrees(0);
        argb8888Output.setCropRect(outputCropLeft, outputCropTop, outputCropRight, outputCropBottom);

        avWriter = writer;
        avWriter.setMediaWriterVideoTarget(argb8888Output);
    }

    /**
     * Both writer targets are cleared, but avWriter keeps its reference.
     */
    public void unbindSourceGraphManager() {
        if (avWriter != null) {
            avWriter.setMediaWriterVideoTarget(null);
            avWriter.setMediaWriterAudioTarget(null);
        }
    }

    @Override
    public void outputBitmap(int[] rgb8888, int width, int height, long timestamp) {
        // The nanoTime value is converted to microseconds to compare with frameInterval.
        long cur = (System.nanoTime()) / 1_000L;
        // The time check runs before the starting check, so lastCaptureTimeUs advances only for
        // frames that are actually submitted.
        if (cur - lastCaptureTimeUs < frameInterval) {
            return;
        }
        if (!starting) {
            return;
        }
        // lastCaptureTimeUs is updated at submit time, so frames arriving before the task runs
        // are dropped too.
        lastCaptureTimeUs = cur;
        ThreadUtils.submit(() -> {
            final Bitmap bitmap =  Bitmap.createBitmap(rgb8888, width, height, Bitmap.Config.ARGB_8888);

            if (bitmap != null ) {
                if (gifEncoder == null) {
                    gifEncoder = new GifEncoder();
                    // If init throws FileNotFoundException, the encoder is closed and nulled, so
                    // the next accepted frame tries to open it again.
                    try {
                        gifEncoder.init(width, height, writePath, GifEncoder.EncodingType.ENCODING_TYPE_SIMPLE_FAST);
                    } catch (FileNotFoundException e) {
                        gifEncoder.close();
                        gifEncoder = null;
                    }
                }

                if (gifEncoder != null) {
                    // Frames are encoded with a delay argument of 0.
                    gifEncoder.encodeFrame(bitmap,0);
                }
                try {
                    bitmap.recycle();
                } catch (Exception e) {

                }
            }

        });
    }

    @Override
    public void outputFrameProcessTooSlow() {

    }

    public void startWrite(String path) {
        // Calls made while recording is already running are ignored, so the first path is kept.
        if (starting) {
            return;
        }
        this.writePath = path;

        starting = true;
    }

    public void stopWrite() {
        if (argb8888Output != null) {
            argb8888Output.release();
            argb8888Output = null;
        }

        if (avWriter != null) {
            avWriter = null;
        }
        // Closing the encoder goes through ThreadUtils.submit, the same path that opens and feeds
        // it.
        ThreadUtils.submit(() -> {
            if (gifEncoder != null) {
                gifEncoder.close();
                gifEncoder = null;
            }
        });

    }
}
