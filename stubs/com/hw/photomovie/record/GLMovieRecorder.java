package com.hw.photomovie.record;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import com.hw.photomovie.render.GLSurfaceMovieRenderer;
import com.hw.photomovie.util.MLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the PhotoMovie library's recorder: on a worker thread, draws each frame of the
 * renderer's movie into a bitmap and encodes it to H.264 in an MP4 file (MediaCodec, MediaMuxer),
 * with the music, when one is set, decoded and encoded to AAC beside it, looped or cut to the
 * movie's length. Progress comes from the worker thread, the finish on the main thread; a music
 * that can't be read leaves the movie silent and is kept as the audio record exception.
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
    private static final long TIMEOUT_US = 10000;
    private final List<Object[]> musicSamples = new ArrayList<>();
    private MediaFormat musicFormat;
    private boolean musicDone;
    private int track = -1;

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
        if (musicPath != null) {
            try {
                encodeMusic(total * 1000L);
            } catch (Exception e) {
                audioRecordException = e;
                musicFormat = null;
            }
        }
        // Each frame is drawn in software into an ARGB bitmap, converted to NV12 bytes on the CPU
        // and copied into the encoder's input buffers. The library's recorder instead renders each
        // frame through OpenGL into the encoder's input surface.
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
                    startMuxer(muxer, codec.getOutputFormat());
                } else if (out >= 0) {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        startMuxer(muxer, codec.getOutputFormat());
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

    /**
     * Adds the video track, and the music's beside it, then starts the muxer and writes the music;
     * once only.
     */
    private void startMuxer(MediaMuxer muxer, MediaFormat videoFormat) {
        if (track >= 0) {
            return;
        }
        track = muxer.addTrack(videoFormat);
        int audio = musicFormat == null ? -1 : muxer.addTrack(musicFormat);
        muxer.start();
        for (int i = 0; audio >= 0 && i < musicSamples.size(); i++) {
            muxer.writeSampleData(audio, (ByteBuffer) musicSamples.get(i)[0], (MediaCodec.BufferInfo) musicSamples.get(i)[1]);
        }
    }

    /**
     * Decodes the music file's audio track and encodes it to AAC samples in memory, looping the
     * music until the movie's length and cutting it there.
     */
    private void encodeMusic(long totalUs) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        try {
            extractor.setDataSource(musicPath);
            MediaFormat input = null;
            for (int i = 0; i < extractor.getTrackCount() && input == null; i++) {
                if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    extractor.selectTrack(i);
                    input = extractor.getTrackFormat(i);
                }
            }
            if (input == null) {
                throw new IOException("no audio in " + musicPath);
            }
            int rate = input.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = input.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            decoder = MediaCodec.createDecoderByType(input.getString(MediaFormat.KEY_MIME));
            decoder.configure(input, null, null, 0);
            decoder.start();
            MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
            aac.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            aac.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            encoder.configure(aac, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long offsetUs = 0;
            long lastUs = -1;
            long pcmUs = 0;
            boolean readDone = false;
            while (!musicDone) {
                int in = readDone ? -1 : decoder.dequeueInputBuffer(TIMEOUT_US);
                if (in >= 0) {
                    ByteBuffer buffer = decoder.getInputBuffer(in);
                    int size = extractor.readSampleData(buffer, 0);
                    if (size < 0 && lastUs >= offsetUs) {
                        offsetUs = lastUs + 1;
                        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        size = extractor.readSampleData(buffer, 0);
                    }
                    long us = extractor.getSampleTime() + offsetUs;
                    if (size < 0 || us >= totalUs) {
                        decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        readDone = true;
                    } else {
                        decoder.queueInputBuffer(in, 0, size, us, 0);
                        lastUs = us;
                        extractor.advance();
                    }
                }
                int out = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (out >= 0) {
                    ByteBuffer pcm = decoder.getOutputBuffer(out);
                    pcm.limit(info.offset + info.size).position(info.offset);
                    boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    for (boolean sent = false; !sent || pcm.hasRemaining(); drainMusic(encoder)) {
                        int encoderIn = encoder.dequeueInputBuffer(TIMEOUT_US);
                        if (encoderIn >= 0) {
                            ByteBuffer buffer = encoder.getInputBuffer(encoderIn);
                            buffer.clear();
                            int n = Math.min(pcm.remaining(), buffer.remaining());
                            ByteBuffer chunk = pcm.duplicate();
                            chunk.limit(pcm.position() + n);
                            buffer.put(chunk);
                            pcm.position(pcm.position() + n);
                            encoder.queueInputBuffer(encoderIn, 0, n, pcmUs,
                                    end && !pcm.hasRemaining() ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                            pcmUs += n * 1000000L / (2L * channels * rate);
                            sent = true;
                        }
                    }
                    decoder.releaseOutputBuffer(out, false);
                }
                drainMusic(encoder);
            }
            if (musicFormat == null) {
                musicFormat = encoder.getOutputFormat();
            }
        } finally {
            extractor.release();
            if (decoder != null) decoder.release();
            if (encoder != null) encoder.release();
        }
    }

    private void drainMusic(MediaCodec encoder) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int out; !musicDone && (out = encoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER; ) {
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                musicFormat = encoder.getOutputFormat();
            } else if (out >= 0) {
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    ByteBuffer sample = ByteBuffer.allocate(info.size);
                    ByteBuffer data = encoder.getOutputBuffer(out);
                    data.limit(info.offset + info.size).position(info.offset);
                    sample.put(data).flip();
                    MediaCodec.BufferInfo copy = new MediaCodec.BufferInfo();
                    copy.set(0, info.size, info.presentationTimeUs, info.flags);
                    musicSamples.add(new Object[]{sample, copy});
                }
                encoder.releaseOutputBuffer(out, false);
                musicDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            }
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
