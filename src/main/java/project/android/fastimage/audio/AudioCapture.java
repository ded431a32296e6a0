/*
 * Records PCM audio on a background thread and hands fixed frames of 1024 samples per channel,
 * each with a microsecond timestamp, to an encode target. start() opens an AudioRecord on the
 * first source that initializes, with noise suppression and echo cancellation where the device
 * offers them, and launches run(). run() reads until stop() clears the recording flag and joins
 * the thread. In simulated mode run() instead emits silent frames paced against the system clock.
 * Both paths stamp frames through getTimestamp(), which advances a synchronized timeline by one
 * frame duration per call and re-anchors it on large jumps; setTimestamp() feeds it an external
 * time.
 */
package project.android.fastimage.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

import app.filelog.FileLogger;

import com.zego.zegoavkit2.mediarecorder.ZegoMediaRecordChannelIndex;
import com.zego.zegoavkit2.mediarecorder.ZegoMediaRecorder;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.Arrays;

import project.android.fastimage.output.interfaces.TDFastImageAudioEncodeTarget;

public class AudioCapture implements Runnable
{
    private static final String TAG = "FIAudioSourceRunnable";

    private int channelCount = 2;
    private int bitsPerSample = 16;
    private int sampleRate = 44100;

    /**
     * Written by start, stop and setSimulated and polled by the capture loop on another thread;
     * volatile makes a cleared flag visible there so run() leaves its loop.
     */
    private volatile boolean recording;
    /**
     * When set, run() produces silence instead of reading a recorder, and start() opens no
     * AudioRecord.
     */
    private boolean simulated;

    private AudioRecord audioRecord = null;
    private Thread captureThread = null;
    private TDFastImageAudioEncodeTarget encodeTarget;
    /**
     * All-zero frame source for simulated mode; 8192 bytes covers the largest accepted frame, 1024
     * × 2 channels × 2 bytes = 4096.
     */
    private byte[] silenceBuffer = new byte[8192];

    /**
     * Guards encodeTarget so a recorded frame is never handed to a target while setEncodeTarget
     * swaps it.
     */
    private Object lock = new Object();
    private Context context;

    public static final long magicNumber = 0L;
    public static final byte[] encodedBytes = new byte[32];

    private NoiseSuppressor noiseSuppressor;
    private AcousticEchoCanceler echoCanceler;

    /**
     * Timeline state in microseconds, guarded by this object: anchorTime is the last returned
     * stamp, lastTime equals it unless setTimestamp stored a new value, and timeOffset maps the
     * timeline onto System.nanoTime()/1000.
     */
    private long anchorTime = 0;
    private long lastTime = 0;
    private long timeOffset = 0;
    /**
     * One frame's duration split into whole microseconds and a remainder in units of 1/sampleRate
     * µs; timestampRemainder carries the accumulated remainder between calls.
     */
    private long frameDurationWhole;
    private long frameDurationRemainder;
    private long timestampRemainder;

    /**
     * Tried in this order by start() until one yields an initialized recorder.
     */
    private static final int[] audioSources = {
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.DEFAULT,
            MediaRecorder.AudioSource.CAMCORDER,
    };

    public AudioCapture(Context context,int channelCount, int sampleRate, int sampleSizeInBits) {

        // Sample rates other than 22050, 44100 or 48000 Hz, sample sizes other than 8 or 16 bits,
        // and channel counts below 0 or above 2 are rejected.
        if(channelCount < 0 || channelCount>2)
            throw  new InvalidParameterException("audio parameter is invalid");

        if (sampleRate != 22050 && sampleRate != 44100 && sampleRate != 48000)
            throw  new InvalidParameterException("audio parameter is invalid");

        if (sampleSizeInBits != 8 && sampleSizeInBits != 16)
            throw  new InvalidParameterException("audio parameter is invalid");

        this.context = context;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.bitsPerSample = sampleSizeInBits;

        // duration of 1024 samples in microseconds, as whole part and remainder
        long n = 1024 * 1000000L;
        // At 44100 Hz: 1024000000 / 44100 = 23219 µs whole with 42100 left over, so the carried
        // remainder adds one more microsecond on about 95 of every 100 frames.
        frameDurationWhole = n / this.sampleRate;
        frameDurationRemainder = n % this.sampleRate;

        Arrays.fill(silenceBuffer, (byte)0x00);

    }

    private static void logInitError(int state) {
        StringBuilder sb = new StringBuilder();
        sb.append("-->:: ");
        sb.append("onInitSDK");
        sb.append(" errorCode = ");
        sb.append(state);
        FileLogger.error(TAG, sb.toString());
    }

    /**
     * Needs audioRecord already constructed, since both effects bind to its session id. A noise
     * suppressor is created on every call, while an echo canceler is created only when none is
     * held; either create call can return null, which leaves that effect off.
     */
    private void setupAudioEffects()
    {
        if (NoiseSuppressor.isAvailable())
        {
            noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
            if (noiseSuppressor != null)
            {
                noiseSuppressor.setEnabled(true);
            }
        }
        if (AcousticEchoCanceler.isAvailable() && echoCanceler == null)
        {
            echoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
            if (echoCanceler != null)
            {
                echoCanceler.setEnabled(true);
            }
        }
    }

    /**
     * Returns the stamp for the next frame in microseconds. The first call, or a call after
     * setTimestamp moved lastTime more than 1 s from the anchor, re-anchors: to the external time
     * if it is ahead, recording the clock offset, otherwise to the current clock. Later calls add
     * one frame duration plus carried remainder, then snap to clock time if the result has drifted
     * more than 0.5 s.
     */
    public long getTimestamp()
    {
        long tmp = 0;
        synchronized(this)
        {
            if(anchorTime == 0 || Math.abs(lastTime - anchorTime) > 1000000)
            {
                //First frame, or the externally set time jumped by more than 1s
                timeOffset = 0;
                // Example: with anchor 10000000, setTimestamp(12000000) makes a 2 s gap, so the
                // anchor becomes 12000000 and timeOffset becomes the clock minus 12000000, keeping
                // later drift checks on the external timeline.
                if(lastTime > anchorTime)
                {
                    anchorTime = lastTime;
                    timeOffset = System.nanoTime()/1000 - lastTime;
                }
                else
                    lastTime = anchorTime = System.nanoTime()/1000;

                return anchorTime;
            }

            // timestampRemainder/sampleRate adds the whole microseconds the remainder has built
            // up, and the next line keeps the rest plus this frame's remainder; at 44100 Hz the
            // third call after anchoring adds 23220 because 84200 / 44100 = 1.
            tmp = anchorTime + frameDurationWhole + (timestampRemainder/sampleRate);
            timestampRemainder = frameDurationRemainder + (timestampRemainder%sampleRate);
            anchorTime = tmp;
            lastTime = anchorTime;

            long nanTime = System.nanoTime()/1000;
            // Compares the counted time with clock time mapped through timeOffset; beyond 0.5 s
            // either way the clock value wins and the accumulated remainder is discarded.
            if(Math.abs(nanTime-timeOffset-tmp) > 500000)//Have a jump > 0.5s, reset timestamp and timeoffset
            {
                lastTime = anchorTime = tmp = nanTime-timeOffset;
                timestampRemainder = 0;
            }
            return tmp;
        }
    }

    /**
     * Start the record proccess
     */
    public boolean start()
    {
        // A running capture thread keeps the recorder it reads from.
        if (!simulated && captureThread == null)
        {
            int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
            if (channelCount == 1)
            {
                channelConfig = AudioFormat.CHANNEL_IN_MONO;
            }

            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            if (bitsPerSample == 8)
                audioFormat = AudioFormat.ENCODING_PCM_8BIT;
            int minBufSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

            // use a buffer at least as large as the minimum the device requires
            int desiredBufSize = 1024 * channelCount * bitsPerSample;
            // Example for stereo 16-bit: the first size is 1024 × 2 × 16 = 32768; if the minimum
            // were 40000, then 40000 / 1024 = 39 and (39 + 1) × 1024 × 2 × 16 / 8 = 163840 is
            // requested.
            if (desiredBufSize < minBufSize)
            {
                int minBufInChannelFrames = minBufSize / 1024;
                desiredBufSize = (minBufInChannelFrames + 1) * 1024 * channelCount * bitsPerSample / 8;
            }

            // Sources are tried in order. One that throws or does not reach STATE_INITIALIZED is
            // dropped and the next is tried. Effects are attached before the state check, and
            // released with a recorder that fails it.
            for (int source : audioSources)
            {
                try
                {
                    audioRecord = new AudioRecord(source, sampleRate, channelConfig, audioFormat, desiredBufSize);
                    setupAudioEffects();
                    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
                    {
                        if (noiseSuppressor != null)
                            noiseSuppressor.release();
                        if (echoCanceler != null)
                            echoCanceler.release();
                        noiseSuppressor = null;
                        echoCanceler = null;
                        audioRecord.release();
                        audioRecord = null;
                    }
                    else
                    {
                        break;
                    }
                }
                catch (Exception e)
                {
                    // On an exception the reference is cleared and the next source is tried; when
                    // every source fails audioRecord stays null and start() returns false.
                    audioRecord = null;
                }
            }
        }

        // A thread already running is left as is and only sees recording set again; otherwise a
        // new thread runs run() in the current mode.
        if (simulated || audioRecord != null)
        {
            recording = true;
            if (captureThread == null)
            {
                captureThread = new Thread(this);
                captureThread.start();
            }
            return true;
        }
        return false;
    }

    /**
     * generate the audio data to be encoding
     */
    @Override
    public void run()
    {
        // Urgent-audio priority helps reads keep pace with the recorder's buffer.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        if (!simulated)
        {
            if (audioRecord != null)
            {
                try
                {
                    // One frame of 1024 samples per channel in bytes, e.g. 1024 × 2 × 16 / 8 =
                    // 4096 for stereo 16-bit.
                    int bufSize = 1024 * channelCount * bitsPerSample / 8;
                    byte byteBuffer[] = new byte[bufSize];
                    audioRecord.startRecording();

                    try
                    {
                        while (recording)
                        {
                            // up to 3 reads to fill the buffer
                            int len = 0, attempts = 3;
                            // The loop also ends if the recorder leaves the recording state,
                            // leaving the buffer short.
                            while (len < bufSize && attempts > 0 && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                            {
                                len += audioRecord.read(byteBuffer, len, bufSize - len);
                                --attempts;
                            }

                            // Only full frames reach the target, under lock so setEncodeTarget
                            // waits for the call to finish; getTimestamp runs once per frame,
                            // advancing the timeline by exactly one frame.
                            if (len == bufSize)
                            {
                                synchronized (lock)
                                {
                                    if (encodeTarget != null)
                                        encodeTarget.encodeAudioFrame(byteBuffer, 0, len, getTimestamp());
                                }
                            }
                            else
                            {
                                // A frame still short after three reads reports -1 to the target
                                // and ends capture.
                                if (encodeTarget != null)
                                    encodeTarget.audioCaptureError(-1);
                                break;
                            }
                        }
                    }
                    finally
                    {
                        // Runs on a normal exit and on an exception from read or encode, before
                        // the effects and recorder are released below.
                        audioRecord.stop();
                    }
                }
                finally
                {
                    // Effects are released before the recorder whose session they are bound to.
                    if (noiseSuppressor != null)
                    {
                        noiseSuppressor.release();
                        noiseSuppressor = null;
                    }

                    if (echoCanceler != null)
                    {
                        echoCanceler.release();
                        echoCanceler = null;
                    }
                    audioRecord.release();
                }
            }
        }
        else
        {
            // Same frame size as the recorded path, taken from the front of silenceBuffer.
            int silenceBufferSize = 1024 * channelCount * bitsPerSample / 8;
            long nextTime = getTimestamp();
            // difference between the audio timeline and the system clock
            long clockOffset = nextTime - System.nanoTime()/1000;
            while (recording)
            {
                TDFastImageAudioEncodeTarget target = encodeTarget;
                if (target != null)
                    target.encodeAudioFrame(silenceBuffer, 0, silenceBufferSize, nextTime);
                nextTime = getTimestamp();
                // clockOffset, fixed at the first stamp, maps each timeline value to a clock time;
                // the thread sleeps in milliseconds until the next frame is due, so 44100 Hz
                // frames 23219 µs apart give sleeps of about 23 ms.
                long sleepTime = (nextTime - (System.nanoTime()/1000 + clockOffset)) / 1000;
                if(sleepTime > 0)
                {
                    try
                    {
                        Thread.sleep(sleepTime);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Packs incoming byte frames into mAudioBuffer until bufferSize bytes are held, then encodes
     * the whole buffer with one timestamp and starts refilling with the leftover bytes. Example:
     * bufferSize 4096, position 3000 and a 2048-byte frame: 1096 bytes complete the buffer, it is
     * encoded, and the other 952 begin the next one. Once recording is false it clears the buffer
     * and stops the recorder's MAIN channel instead.
     */
    private void writeToBuffer(ByteBuffer mAudioBuffer,ZegoMediaRecorder recorder
            ,int bufferSize,byte[] in_frame,int channelIndex,int width,int height,int length)
    {
        if(!recording)
        {
            mAudioBuffer.clear();
            recorder.stopRecord(ZegoMediaRecordChannelIndex.MAIN);
            return;
        }
        // Strictly greater: a frame that exactly fills the space goes to the else branch, is
        // encoded at once and leaves the buffer empty.
        if(bufferSize - mAudioBuffer.position() > in_frame.length)
            mAudioBuffer.put(in_frame);
        else
        {
            int indexGap = bufferSize - mAudioBuffer.position();
            if (indexGap != 0)
            {
                mAudioBuffer.put(in_frame, 0,indexGap);
            }
            // limit() stays at capacity while writing, so bufferSize is expected to equal the
            // buffer's capacity for the encoded length to match the bytes filled.
            encodeTarget.encodeAudioFrame(mAudioBuffer.array(), 0, mAudioBuffer.limit(), getTimestamp());
            mAudioBuffer.clear();
            mAudioBuffer.put(in_frame, indexGap, in_frame.length - indexGap);
        }
    }

    /**
     * The stamp changes only at the next getTimestamp call, and only when the new value is more
     * than 1 s from the current anchor or no anchor exists yet.
     */
    public void setTimestamp(long timestamp)
    {
        synchronized (this)
        {
            lastTime = timestamp;
        }
    }

    /**
     * Clearing the flag lets run() finish its current frame and, for a recorder, stop and release
     * it; once join() completes nothing more is captured. An interrupted join still drops the
     * thread reference.
     */
    public void stop()
    {
        recording = false;
        if (captureThread != null)
        {
            try
            {
                captureThread.join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        captureThread = null;
    }

    /**
     * With no thread running only the flag changes and the mode applies at the next start().
     * Otherwise it stops and joins the thread, then restarts in the new mode: a plain thread for
     * silence, or start() to open a fresh recorder, since run() released the previous one.
     */
    public void setSimulated(boolean enable) {
        simulated = enable;
        if (captureThread != null) {
            recording = false;
            try {
                captureThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            captureThread = null;
            recording = true;
            if (simulated) {
                captureThread = new Thread(this);
                captureThread.start();
            } else {
                start();
            }
        }
    }

    /**
     * Takes lock, so it blocks while a recorded frame is being encoded; null stops delivery.
     */
    public void setEncodeTarget(TDFastImageAudioEncodeTarget encodeTarget)
    {
        synchronized (lock)
        {
            this.encodeTarget = encodeTarget;
        }
    }
}
