/*
 * Runs the audio capture in two ways and records each frame's length, first byte and timestamp
 * through an encode target. In simulated mode the capture makes silent frames at real-time pace.
 * Otherwise the shadow AudioRecord reads from a source that fills every buffer. Frames come from
 * the capture's own thread, so they go into a copy-on-write list that awaitFrames polls.
 */
package project.android.fastimage.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import project.android.fastimage.output.interfaces.TDFastImageAudioEncodeTarget;

@RunWith(RobolectricTestRunner.class)
public class AudioCaptureTest {
    /** Per frame: length, first byte, time in microseconds. */
    private final List<long[]> frames = new CopyOnWriteArrayList<>();
    /**
     * Only the byte-array encode call is recorded; the other callbacks do nothing.
     */
    private final TDFastImageAudioEncodeTarget target = new TDFastImageAudioEncodeTarget() {
        @Override
        public void audioCaptureError(int error) {
        }

        @Override
        public void setHasAudioTrack(boolean hasAudioTrack) {
        }

        @Override
        public void encodeAudioFrame(byte[] data, int offset, int length, long timestampUs) {
            frames.add(new long[]{length, data[offset], timestampUs});
        }

        @Override
        public void encodeAudioFrame(ByteBuffer data, int length, long timestampUs) {
        }
    };
    /**
     * Two channels at 44100 Hz and 16 bits, so a 4096-byte frame holds 4096 / 2 / 2 = 1024 samples
     * per channel.
     */
    private final AudioCapture capture = new AudioCapture(RuntimeEnvironment.getApplication(), 2, 44100, 16);

    @After
    public void stop() {
        // Stopping the capture and clearing the shadow source keeps one test's recorder and source
        // out of the next.
        capture.stop();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void mutedCaptureSendsSilencePacedInRealTime() throws Exception {
        // Simulated mode makes frames without reading the shadow recorder; the checks below expect
        // them silent, with 0 as the first byte.
        capture.setSimulated(true);
        capture.setEncodeTarget(target);
        long started = System.nanoTime();
        assertTrue(capture.start());
        awaitFrames(6);
        // Five frames of 1024 samples at 44.1 kHz take about 116 ms.
        assertTrue(System.nanoTime() - started > 100_000_000L);
        // Starts at 1 because each timestamp is compared with the one before it.
        for (int i = 1; i < 6; i++) {
            assertEquals(4096, frames.get(i)[0]);
            assertEquals(0, frames.get(i)[1]);
            long step = frames.get(i)[2] - frames.get(i - 1)[2];
            // 1024 / 44100 s = 23219.95 µs, so whole-microsecond steps round to 23219 or 23220.
            assertTrue("step " + step, step >= 23219 && step <= 23220);
        }
    }

    @Test
    public void microphoneFramesReachTheTarget() throws Exception {
        // Every read fills the requested range with 7 and reports a full read, so each frame's
        // first byte is 7.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int length, boolean blocking) {
                java.util.Arrays.fill(buffer, offset, offset + length, (byte) 7);
                return length;
            }
        });
        capture.setEncodeTarget(target);
        assertTrue(capture.start());
        awaitFrames(3);
        assertEquals(4096, frames.get(2)[0]);
        assertEquals(7, frames.get(2)[1]);
        assertTrue(frames.get(2)[2] > frames.get(1)[2]);
        // A second start while capturing keeps the running recorder, and its frames keep coming.
        assertTrue(capture.start());
        // Waits for three frames beyond those already received.
        awaitFrames(frames.size() + 3);
    }

    private void awaitFrames(int count) throws InterruptedException {
        // Polls every 10 ms for about 3 seconds; the check is at least count, since frames keep
        // arriving.
        for (int i = 0; i < 300 && frames.size() < count; i++) {
            Thread.sleep(10);
        }
        assertTrue(frames.size() >= count);
    }
}
