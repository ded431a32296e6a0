/*
 * Decodes a media file's video and audio tracks into raw frames and hands each frame to a
 * callback, using MediaExtractor to read samples and one MediaCodec per track. Callers set the
 * path and callback, then call prepare, which selects tracks, starts decoders and reports stream
 * info. Then they call decode, which blocks while it alternates feeding one sample and draining
 * the matching codec until every started codec reports end of stream. decode releases the codecs
 * and the extractor when it finishes, so an instance decodes one file once.
 */
package cn.talvafen.anymedialib;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaSourceDecoder {
    static final String TAG = "DataSource";
    static final boolean DEBUG = true;

    /**
     * Created with the object; release nulls it at the end of decode, so prepare and decode cannot
     * run again afterwards.
     */
    private MediaExtractor extractor = new MediaExtractor();
    private MediaCodec videoCodec = null;
    private MediaCodec audioCodec = null;
    /**
     * Input and output arrays are fetched once in prepare and indexed by the values the dequeue
     * calls return; the output arrays are read only below Lollipop in drain.
     */
    private ByteBuffer[] videoInputBuffers = null;
    private ByteBuffer[] audioInputBuffers = null;
    private ByteBuffer[] videoOutputBuffers = null;
    private ByteBuffer[] audioOutputBuffers = null;
    private MediaCodec.BufferInfo videoBufferInfo = null;
    private MediaCodec.BufferInfo audioBufferInfo = null;
    /**
     * -1 means no track of that kind is selected, or its decoder could not be created; decode and
     * drain compare sample track indices against these values.
     */
    private int videoTrackIndex = -1;
    private int audioTrackIndex = -1;
    /**
     * Must be set before prepare for onVideoInfo and onAudioInfo to fire; while it is null every
     * report is skipped.
     */
    private ISourceBuffer callback;
    private String dataPath = null;

    /**
     * Stops and releases each codec that exists, then the extractor; decode calls it once, on its
     * way out.
     */
    private void release() {
        if (videoCodec != null) {
            videoCodec.stop();
            videoCodec.release();
            videoCodec = null;
        }

        if (audioCodec != null) {
            audioCodec.stop();
            audioCodec.release();
            audioCodec = null;
        }

        extractor.release();
        extractor = null;
    }

    public void setDataPath(String path){
        dataPath = path;
    }

    /**
     * Runs the read, feed and drain loop on the calling thread and returns 0; prepare must have
     * run first so the codecs, buffer arrays and track indices are set.
     */
    public int decode(){
        //创建一个用于接收数据的ByteBuffer，2MB
        ByteBuffer sampleBuffer = ByteBuffer.allocate(1920 * 1080);
        // Once true, no more samples are read and each pass only drains.
        boolean mSawInputEOS = false;
        // Track of the sample just read; it is reset to -1 at end of input, so the per-track feed
        // below is skipped.
        int track = -1;
        boolean outputVideoDone = false;
        boolean outputAudioDone = false;

        while (true) {
            if (!mSawInputEOS) {
                // A negative size means the extractor has no samples left on the selected tracks.
                int sampleSize = extractor.readSampleData(sampleBuffer, 0);//读取数据
                long presentationTimeUs;
                if (sampleSize < 0) {
                    presentationTimeUs = 0L;
                    mSawInputEOS = true;
                    // End of stream goes to every codec, and both are drained from now on.
                    track = -1;
                    if (videoCodec != null) {
                        feed(videoCodec, videoInputBuffers, sampleBuffer, sampleSize, presentationTimeUs);
                    }
                    if (audioCodec != null) {
                        feed(audioCodec, audioInputBuffers, sampleBuffer, sampleSize, presentationTimeUs);
                    }
                } else {
                    // Index and time must be read before advance moves the extractor on to the
                    // next sample.
                    track = extractor.getSampleTrackIndex();
                    presentationTimeUs = extractor.getSampleTime();
                    extractor.advance();
                    // Skip samples of tracks that have no decoder
                    if (track != audioTrackIndex && track != videoTrackIndex) {
                        continue;
                    }
                }

                // track is -1 only on the end-of-input pass, and end of stream was already queued
                // above.
                if (track != -1) {
                    int inputBufferIndex;
                    if (track == videoTrackIndex) {
                        inputBufferIndex = feed(videoCodec, videoInputBuffers, sampleBuffer,
                                sampleSize, presentationTimeUs);
                    } else if (track == audioTrackIndex) {
                        inputBufferIndex = feed(audioCodec, audioInputBuffers, sampleBuffer,
                                sampleSize, presentationTimeUs);
                    } else {
                        inputBufferIndex = -1;
                    }
                    // feed waits without a timeout, so a negative index ends the loop before end
                    // of stream is seen; release still runs.
                    if (inputBufferIndex < 0) {
                        break;
                    }
                }
            }
            // The codec that just took input is drained; after end of input, both are.
            if ((track == videoTrackIndex || mSawInputEOS) && videoCodec != null && !outputVideoDone) {
                // drain returns true only after passing on the end-of-stream buffer, so this flag
                // stays false until then.
                outputVideoDone = drain(videoTrackIndex, videoCodec, videoOutputBuffers,
                        videoBufferInfo);
            }
            if ((track == audioTrackIndex || mSawInputEOS) && audioCodec != null && !outputAudioDone) {
                outputAudioDone = drain(audioTrackIndex, audioCodec, audioOutputBuffers,
                        audioBufferInfo);
            }
            // Decoding ends once every codec has put out its end of stream.
            if ((outputVideoDone || videoCodec == null) && (outputAudioDone || audioCodec == null)) {
                break;
            }
        }

        release();
        return 0;

    }

    public void setCallback(ISourceBuffer callback){
        this.callback = callback;
    }

    //将数据从extractor传递给编码器解码器
    private int feed(MediaCodec mediaCodec, ByteBuffer[] inputBuffers, ByteBuffer sampleBuffer, int size, long presentationTimeUs) {
        // A timeout of -1 blocks until the codec frees an input slot; a non-negative result
        // indexes the array fetched in prepare.
        int inputBufferIndex = mediaCodec.dequeueInputBuffer(-1);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            // A non-negative size copies that many bytes from the start of the sample array and
            // queues them with the sample time. The negative size that decode passes at end of
            // input queues an empty buffer flagged END_OF_STREAM instead.
            if (size >= 0) {
                inputBuffer.put(sampleBuffer.array(), 0, size);
                mediaCodec.queueInputBuffer(inputBufferIndex, 0, size, presentationTimeUs, 0);
            } else {
                mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
        }

        // decode treats a negative result as a failed feed and leaves its loop.
        return inputBufferIndex;
    }


    /**
     * Pulls every ready output buffer from one codec. It returns false on INFO_TRY_AGAIN_LATER,
     * and true once the codec's end-of-stream buffer has been handed on.
     */
    private boolean drain(int track, MediaCodec mediaCodec,
                          ByteBuffer[] outputBuffers,
                          MediaCodec.BufferInfo bufferInfo) {
        //获取队列中输出结束的序列，并返回状态码
        while (true) {
            // Each poll waits up to 1000 µs, and the loop keeps pulling while buffers are ready,
            // so one call can hand on many frames.
            int decoderStatus = mediaCodec.dequeueOutputBuffer(bufferInfo, 1000);
            if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // The codec is not done yet; decode calls drain again on a later pass.
                return false;
            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Expected once, and before any output buffers.
                MediaFormat newFormat = mediaCodec.getOutputFormat();
                String type = newFormat.getString(MediaFormat.KEY_MIME);
                // Only video format changes reach the callback, carrying the decoder's output
                // width and height, as opposed to the container values that prepare sends.
                if(type.startsWith("video/")){
                    int width = newFormat.getInteger(MediaFormat.KEY_WIDTH);
                    int stride = newFormat.containsKey(MediaFormat.KEY_STRIDE) ? newFormat.getInteger(MediaFormat.KEY_STRIDE) : width;
                    int height = newFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    int colorFormat = newFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);

                    if(callback != null){
                        callback.onVideoBufferInfo(width, height);
                    }
                }else if(type.startsWith("audio/")){
                    int sampleRate = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    int channelCount = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                }
            } else if (decoderStatus < 0) {
                // Other status codes, such as INFO_OUTPUT_BUFFERS_CHANGED, are ignored
            } else {
                //处理输出队列中的一帧
                if (bufferInfo.size > 0) {
                    ByteBuffer outputBuffer;
                    // From Lollipop on, the buffer is fetched per index; older releases use the
                    // array fetched in prepare.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        outputBuffer = mediaCodec.getOutputBuffer(decoderStatus);
                    } else {
                        outputBuffer = outputBuffers[decoderStatus];
                    }
                    long pts = bufferInfo.presentationTimeUs;
                    // Position and limit frame exactly the valid bytes: offset 16 and size 100
                    // select bytes 16 to 115. get then copies them into a fresh array that the
                    // callback may keep after the buffer is released.
                    outputBuffer.position(bufferInfo.offset);
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    byte[] buffer = new byte[bufferInfo.size];
                    outputBuffer.get(buffer);
                    // The track argument, not the codec, decides which callback receives the data.
                    if(track == videoTrackIndex){
                        if(callback != null){
                            callback.onVideoBuffer(buffer, bufferInfo.size, pts);
                        }
                    }else if(track == audioTrackIndex){
                        if(callback != null){
                            callback.onAudioBuffer(buffer, bufferInfo.size, pts);
                        }
                    }
                    // Resets position and limit before the buffer goes back to the codec.
                    outputBuffer.clear();
                }

                //告知mediaCodec处理结束。在调用该函数后，encodeBuffer不再可用
                mediaCodec.releaseOutputBuffer(decoderStatus, false);
                // The flag is checked after the buffer's data was delivered, so the last frame
                // reaches the callback before drain reports done.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return true;
                }

            }
        }


    }

    /**
     * Selects tracks, starts one decoder per kind and reports container info to the callback; it
     * must follow setDataPath and precede decode, and it returns 0.
     */
    public int prepare(){
        try {
            extractor.setDataSource(dataPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Tracks are scanned in order, and the scan stops once both a video and an audio index are
        // held.
        int tracks = extractor.getTrackCount();
        for (int track = 0; track < tracks; track++) {
            MediaFormat mediaFormat = extractor.getTrackFormat(track);
            String type = mediaFormat.getString(MediaFormat.KEY_MIME);
            if(type.startsWith("video/")){
                videoTrackIndex = track;
                extractor.selectTrack(videoTrackIndex);
                try {
                    // No output surface is configured, so decoded frames stay in ByteBuffers that
                    // drain copies out.
                    videoCodec = MediaCodec.createDecoderByType(type);
                    videoCodec.configure(mediaFormat, null, null, 0);
                    videoCodec.start();

                    //视频媒体解码器所需的原始资源数据
                    videoInputBuffers = videoCodec.getInputBuffers();
                    //唤醒输出队列的出口
                    videoOutputBuffers = videoCodec.getOutputBuffers();
                    //用于描述从视频解码器中的输出队列得到buffer的信息
                    videoBufferInfo = new MediaCodec.BufferInfo();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Without a decoder the track is dropped, so its samples are neither read nor fed.
                    extractor.unselectTrack(videoTrackIndex);
                    videoTrackIndex = -1;
                }

                // Info is sent from the container format even when the decoder could not be
                // created.
                if(callback != null){
                    int width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                    int height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    int bitrate = mediaFormat.containsKey(MediaFormat.KEY_BIT_RATE) ? mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE) : -1;//bitrate
                    long duration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
                    // fps falls back to 25 when the key is missing or holds 0; bitrate is -1 when
                    // its key is missing.
                    int fps = 25;
                    if (mediaFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        fps = mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
                    }//fps
                    if (0 == fps) {
                        fps = 25;
                    }

                    callback.onVideoInfo(duration, width, height, fps, bitrate);

                }
            }else if(type.startsWith("audio/")){
                audioTrackIndex = track;
                extractor.selectTrack(audioTrackIndex);
                try {
                    audioCodec = MediaCodec.createDecoderByType(type);
                    audioCodec.configure(mediaFormat, null, null, 0);
                    audioCodec.start();

                    //音频媒体解码器所需的原始资源数据
                    audioInputBuffers = audioCodec.getInputBuffers();
                    //唤醒输出队列的出口
                    audioOutputBuffers = audioCodec.getOutputBuffers();
                    //用于描述从音频解码器中的输出队列得到buffer的信息
                    audioBufferInfo = new MediaCodec.BufferInfo();

                } catch (IOException e) {
                    e.printStackTrace();
                    // As with video, a track without a decoder is unselected so decode never reads
                    // its samples.
                    extractor.unselectTrack(audioTrackIndex);
                    audioTrackIndex = -1;
                }

                if(callback != null){
                    int sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    int channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    int bitrate = mediaFormat.containsKey(MediaFormat.KEY_BIT_RATE) ? mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE) : -1;
                    callback.onAudioInfo(sampleRate, channelCount, bitrate);

                }

            }

            // Once both kinds are held, later tracks are not examined.
            if (videoTrackIndex != -1 && audioTrackIndex != -1) {
                break;
            }

        }
        return 0;
    }

}
