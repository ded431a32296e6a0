package com.hw.photomovie.record;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import com.hw.photomovie.render.GLSurfaceMovieRenderer;
import com.hw.photomovie.util.MLog;

import java.nio.ByteBuffer;

/**
 * Stand-in for the PhotoMovie library's recorder: on a worker thread, draws each frame of the
 * renderer's movie into a bitmap and encodes it to H.264 in an MP4 file (MediaCodec, MediaMuxer).
 * Progress comes from the worker thread, the finish on the main thread. The music is not mixed in.
 */
public class GLMovieRecorder {
    public interface OnRecordListener {
        void onRecordProgress(int recordedDuration, int totalDuration);

        void onRecordFinish(boolean success);
    }

    private int width;
    private int height;
    private int bitRate;
    private int frameRate;
    private int iFrameInterval;
    private String outputPath;
    private String musicPath;
    private GLSurfaceMovieRenderer renderer;
    private Exception audioRecordException;

    public GLMovieRecorder(Context context) {
    }

    public void configOutput(int width, int height, int bitRate, int frameRate, int iFrameInterval, String outputPath) {
        this.width = width;
        this.height = height;
        this.bitRate = bitRate;
        this.frameRate = frameRate;
        this.iFrameInterval = iFrameInterval;
        this.outputPath = outputPath;
    }

    public void setMusic(String musicPath) {
        this.musicPath = musicPath;
    }

    public void setDataSource(GLSurfaceMovieRenderer renderer) {
        this.renderer = renderer;
    }

    public Exception getAudioRecordException() {
        return audioRecordException;
    }

    public void startRecord(OnRecordListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean success;
            try {
                record(listener);
                success = true;
            } catch (Exception e) {
                MLog.e("GLMovieRecorder", "record " + outputPath + ": " + e);
                success = false;
            }
            boolean result = success;
            main.post(() -> listener.onRecordFinish(result));
        }, "GLMovieRecorder").start();
    }

    private void record(OnRecordListener listener) throws Exception {
        int total = renderer.getPhotoMovie().getDuration();
        int frameSize = width * height * 3 / 2;
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, frameSize);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaMuxer muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            int[] argb = new int[width * height];
            byte[] yuv = new byte[frameSize];
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int track = -1;
            int frameIndex = 0;
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        int time = frameIndex * 1000 / frameRate;
                        if (time >= total) {
                            codec.queueInputBuffer(in, 0, 0, time * 1000L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            renderer.drawFrame(canvas, time);
                            frame.getPixels(argb, 0, width, 0, 0, width, height);
                            toNv12(argb, yuv, width, height);
                            ByteBuffer buffer = codec.getInputBuffer(in);
                            buffer.clear();
                            buffer.put(yuv);
                            codec.queueInputBuffer(in, 0, yuv.length, time * 1000L, 0);
                            listener.onRecordProgress(time, total);
                            frameIndex++;
                        }
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 10000);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (out >= 0) {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        if (track < 0) {
                            track = muxer.addTrack(codec.getOutputFormat());
                            muxer.start();
                        }
                        muxer.writeSampleData(track, codec.getOutputBuffer(out), info);
                    }
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            listener.onRecordProgress(total, total);
            codec.stop();
            muxer.stop();
        } finally {
            codec.release();
            muxer.release();
        }
    }

    private static void toNv12(int[] argb, byte[] yuv, int width, int height) {
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }
}
