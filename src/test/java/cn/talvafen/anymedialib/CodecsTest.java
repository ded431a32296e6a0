/*
 * Robolectric tests of the anymedialib codec path, run on Robolectric's shadow MediaCodec and
 * MediaExtractor, where each written file is expected to hold the samples' raw bytes back to back.
 * DataSink is used in a fixed order: configure the tracks, openOutput, startEncoders with a video
 * flag and an audio flag, setInputSize, encode frames, then stopAndRelease. Other tests cover
 * MediaSourceDecoder callbacks, SoftEncoder decoding a source into an output with listener events,
 * and Utility's mp4 streaming and remuxing.
 */
package cn.talvafen.anymedialib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CodecsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] frame(int value, int size) {
        byte[] frame = new byte[size];
        java.util.Arrays.fill(frame, (byte) value);
        return frame;
    }

    @Test
    public void sinkMuxesVideoAndAudioOnceBothTracksExist() throws Exception {
        File file = new File(tmp.getRoot(), "av.mp4");
        DataSink sink = new DataSink();
        sink.configureVideo(0, 16, 16, 25, 100000);
        sink.configureAudio(44100, 1, 64000);
        sink.openOutput(file.getPath());
        // 0 means both encoders started.
        assertEquals(0, sink.startEncoders(true, true));
        // The input size equals the video size, so no scaling is applied.
        sink.setInputSize(16, 16);

        sink.encodeVideoFrame(frame(1, 384), 384, false, 0);
        sink.encodeAudioFrame(frame(2, 100), 100, 0);
        sink.encodeVideoFrame(frame(3, 384), 384, false, 40000);
        sink.encodeAudioFrame(frame(4, 100), 100, 23000);
        sink.stopAndRelease();

        // The first video frame came before the audio track, so it is left out.
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Samples are expected in call order, not sorted by timestamp: audio at 23000 comes after
        // video at 40000.
        expected.write(frame(2, 100));
        expected.write(frame(3, 384));
        expected.write(frame(4, 100));
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void sinkScalesFramesOfAnotherInputSizeToTheVideoFrame() throws Exception {
        // Replaces the avc encoder with one using 384-byte buffers that copies each input through,
        // so the file shows exactly what the sink fed it after scaling.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(384, 384, (in, out) -> out.put(in)));
        File file = new File(tmp.getRoot(), "scaled.mp4");
        DataSink sink = new DataSink();
        sink.configureVideo(0, 16, 16, 25, 100000);
        sink.openOutput(file.getPath());
        sink.startEncoders(true, false);
        // A 32x32 input against a 16x16 video frame forces a 2:1 downscale.
        sink.setInputSize(32, 32);
        // A 32x32 NV12 frame whose even luma rows 2y and chroma rows 2y hold y and 100 + y.
        byte[] input = new byte[32 * 32 * 3 / 2];
        // Luma byte i lies in row i / 32, so the value i / 32 / 2 makes rows 2y and 2y + 1 both
        // hold y.
        for (int i = 0; i < 32 * 32; i++) input[i] = (byte) (i / 32 / 2);
        // The 16 chroma rows of 32 bytes each hold 100 + row / 2.
        for (int i = 0; i < 32 * 16; i++) input[32 * 32 + i] = (byte) (100 + i / 32 / 2);

        sink.encodeVideoFrame(input, input.length, false, 0);
        sink.stopAndRelease();

        byte[] expected = new byte[384];
        // Each output row y is expected to carry the value of source rows 2y and 2y + 1. Those
        // rows are equal, so the check holds whether the scaling picks rows or averages them.
        for (int i = 0; i < 256; i++) expected[i] = (byte) (i / 16);
        for (int i = 0; i < 128; i++) expected[256 + i] = (byte) (100 + i / 16);
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void sinkWritesAudioAloneAndWhatTheEncoderHoldsAtStop() throws Exception {
        // Stopped before any sample: the muxer never started.
        DataSink empty = new DataSink();
        empty.configureVideo(0, 16, 16, 25, 100000);
        empty.openOutput(new File(tmp.getRoot(), "empty.mp4").getPath());
        empty.startEncoders(true, false);
        // Only requires that stopping with no sample written completes without throwing.
        empty.stopAndRelease();

        File audio = new File(tmp.getRoot(), "audio.mp4");
        DataSink sink = new DataSink();
        sink.configureAudio(44100, 1, 64000);
        sink.openOutput(audio.getPath());
        // Audio only. With no video track to wait for, the first audio sample is kept.
        assertEquals(0, sink.startEncoders(false, true));
        sink.encodeAudioFrame(frame(2, 100), 100, 0);
        sink.encodeAudioFrame(frame(4, 100), 100, 23000);
        sink.stopAndRelease();
        assertArrayEquals(concat(frame(2, 100), frame(4, 100)), Files.readAllBytes(audio.toPath()));

        // An encoder that gives each frame out only when the next one comes in.
        byte[][] held = {new byte[0]};
        // Each call outputs the previous input (empty the first time) and keeps the current one,
        // so the last frame reaches the file only if stop drains the encoder.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(384, 384, (in, out) -> {
            out.put(held[0]);
            held[0] = new byte[in.remaining()];
            in.get(held[0]);
        }));
        File video = new File(tmp.getRoot(), "video.mp4");
        sink = new DataSink();
        sink.configureVideo(0, 16, 16, 25, 100000);
        sink.openOutput(video.getPath());
        sink.startEncoders(true, false);
        sink.setInputSize(16, 16);
        sink.encodeVideoFrame(frame(1, 384), 384, false, 0);
        sink.encodeVideoFrame(frame(3, 384), 384, false, 40000);
        sink.stopAndRelease();
        // Both frames being present shows that stopAndRelease pushed out the held frame.
        assertArrayEquals(concat(frame(1, 384), frame(3, 384)), Files.readAllBytes(video.toPath()));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    @Test
    public void decoderHandsOnFramesWhenTheOutputFormatHasNoStride() throws Exception {
        // The format has no KEY_STRIDE.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 16, 16);
        format.setLong(MediaFormat.KEY_DURATION, 40000);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // Registers a track under the path "nostride.mp4" with one 384-byte sample filled with 5.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("nostride.mp4"), format, frame(5, 384));
        List<String> events = new ArrayList<>();
        MediaSourceDecoder decoder = new MediaSourceDecoder();
        decoder.setDataPath("nostride.mp4");
        decoder.setCallback(new ISourceBuffer() {
            public void onVideoInfo(long durationUs, int width, int height, int fps, int bitrate) { }
            public void onAudioInfo(int sampleRate, int channels, int bitrate) { }
            public void onVideoBufferInfo(int width, int height) { events.add(width + "x" + height); }
            public void onVideoBuffer(byte[] buffer, int length, long ptsUs) { events.add("video " + buffer[0] + " " + length); }
            public void onAudioBuffer(byte[] buffer, int length, long ptsUs) { }
        });
        // prepare is called before decode.
        decoder.prepare();

        assertEquals(0, decoder.decode());
        // Without a stride, the decoder is expected to announce 16x16 and pass the full 16 * 16 *
        // 3 / 2 = 384 bytes.
        assertEquals(List.of("16x16", "video 5 384"), events);
    }

    @Test
    public void softEncoderDecodesTheSourceToTheLastFrameAndEncodesIt() throws Exception {
        File source = new File(tmp.getRoot(), "source.mp4");
        DataSink sink = new DataSink();
        sink.configureVideo(0, 16, 16, 25, 100000);
        sink.openOutput(source.getPath());
        sink.startEncoders(true, false);
        sink.setInputSize(16, 16);
        for (int i = 0; i < 3; i++) sink.encodeVideoFrame(frame(i, 384), 384, false, i * 40000L);
        sink.stopAndRelease();
        byte[] sourceBytes = Files.readAllBytes(source.toPath());
        assertEquals(3 * 384, sourceBytes.length);
        // The device's extractor and its decoder, which holds each sample back until the next.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 16, 16);
        // 120000 equals three frames spaced 40000 apart.
        format.setLong(MediaFormat.KEY_DURATION, 120000);
        format.setInteger(MediaFormat.KEY_STRIDE, 16);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // The extractor serves the source file's 3 * 384 bytes for this path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source.getPath()), format, sourceBytes);
        byte[][] held = {new byte[0]};
        // Each call outputs the previous sample, so the final frame appears only if the decoder is
        // drained.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            out.put(held[0]);
            held[0] = new byte[in.remaining()];
            in.get(held[0]);
        }));
        File output = new File(tmp.getRoot(), "out.mp4");
        List<String> events = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        SoftEncoder encoder = new SoftEncoder();
        encoder.setSourcePath(source.getPath());
        encoder.setOutputPath(output.getPath());
        encoder.setListener(new IEncoderListener() {
            public void onPrepare() { events.add("prepare"); }
            public void onProgress(float progress) { events.add("progress " + progress); }
            public void onFinish() { events.add("finish"); done.countDown(); }
        });

        // Completion is awaited on a latch, so onFinish may arrive after startEncoding returns.
        encoder.startEncoding();

        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Exactly one progress event, at 0.0, comes between prepare and finish.
        assertEquals(List.of("prepare", "progress 0.0", "finish"), events);
        // An output identical to the source shows that the held sample was flushed.
        assertArrayEquals(sourceBytes, Files.readAllBytes(output.toPath()));
    }

    @Test
    public void utilityStreamsAndRemuxesMp4() throws Exception {
        File source = tmp.newFile("a.mp4");
        Files.write(source.toPath(), new byte[]{1, 2, 3});
        File target = new File(tmp.getRoot(), "b.mp4");
        Utility utility = new Utility();

        assertEquals(0, utility.streamMp4(source.getPath(), target.getPath()));
        assertEquals(0, utility.remuxMp4(target.getPath(), 90));
        // A source that does not exist returns -1.
        assertEquals(-1, utility.remuxMp4(new File(tmp.getRoot(), "none.mp4").getPath(), 90));

        // The target keeps the source's bytes through the stream and the remux.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(target.toPath()));
    }
}
