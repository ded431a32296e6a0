/*
 * Robolectric tests for three media tools. ImageGifMaker draws animated GIF layers over a still
 * image into a video. ImageRotater turns an EXIF-rotated photo upright onto a padded canvas.
 * VideoMisc makes thumbnails, clips and music mixes. The helpers write the inputs: save compresses
 * a bitmap to a file, solid fills a bitmap with one colour, and gif encodes 8x8 single-colour
 * frames with the JDK's ImageIO. Videos are checked by raw length and byte offsets, because each
 * 16x16 frame is expected in the file as 384 bytes of YUV 4:2:0, which is 256 luma bytes followed
 * by 128 chroma bytes.
 */
package cn.talvafen.android.svideoedit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;

import cn.talvafen.anymedialib.DataSink;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static File save(Bitmap bitmap, File file, Bitmap.CompressFormat format) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 is passed for every format; PNG, being lossless, ignores it.
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    static Bitmap solid(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    static File gif(File file, int... colors) throws Exception {
        // Takes the first GIF writer ImageIO offers; next() throws if no writer is registered.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int color : colors) {
                BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
                // i % 8 and i / 8 walk the 64 pixels row by row; for example, i = 10 sets x 2, y
                // 1.
                for (int i = 0; i < 64; i++) image.setRGB(i % 8, i / 8, color);
                writer.writeToSequence(new IIOImage(image, null, null), null);
            }
            writer.endWriteSequence();
        }
        return file;
    }

    @Test
    public void gifLayersAreDrawnOverTheImageFrameByFrameIntoTheVideo() throws Exception {
        File image = save(solid(16, 16, Color.WHITE), tmp.newFile("image.png"), Bitmap.CompressFormat.PNG);
        ImageGifMaker maker = new ImageGifMaker();
        maker.setImagePath(image.getPath());
        ImageGifMaker.GifLayer layer = maker.addLayer();
        // The three layer frames are red, green and blue, given as 0xRRGGBB.
        layer.setGifPath(gif(tmp.newFile("layer.gif"), 0xff0000, 0x00ff00, 0x0000ff).getPath());
        // The layer covers the top-left 8x8 of the 16x16 image. Pixel (2,2) falls inside it, and
        // pixel (12,12) shows the white image.
        layer.setBounds(0, 0, 8, 8);
        List<Float> percents = new ArrayList<>();
        boolean[] finished = {false};
        maker.setListener(new ImageGifMaker.MakerListener() {
            public void onPercent(float percent) { percents.add(percent); }
            // Throwing here fails the test on any error code.
            public void onError(int code) { throw new AssertionError(code); }
            public void onFinish() { finished[0] = true; }
        });
        File video = new File(tmp.getRoot(), "out.mp4");

        // 500 ms per frame: at least 3000 / 500 = 6 frames, then the one that reports the 6th.
        assertEquals(0, maker.makeGif(video.getPath(), 500));

        byte[] frames = Files.readAllBytes(video.toPath());
        assertEquals(7 * 384, frames.length);
        int[] lumaOfLayer = new int[7];
        for (int i = 0; i < 7; i++) {
            // Offset 2 * 16 + 2 is luma row 2, column 2, inside the layer. Offset 12 * 16 + 12 is
            // row 12, column 12, outside it.
            lumaOfLayer[i] = frames[i * 384 + 2 * 16 + 2] & 0xff;
            // 235 is white in video-range luma.
            assertEquals(235, frames[i * 384 + 12 * 16 + 12] & 0xff);
        }
        // red, green, blue, then round again
        assertArrayEquals(new int[]{82, 144, 41, 82, 144, 41, 82}, lumaOfLayer);
        // The first progress reported is exactly 0, and the last is at least 1.
        assertEquals(0f, percents.get(0), 0f);
        assertTrue(percents.get(percents.size() - 1) >= 1f);
        assertTrue(finished[0]);

        // The same maker makes a second video just as long.
        File again = new File(tmp.getRoot(), "again.mp4");
        // The second run must again give 7 frames, so makeGif must not carry the frame count or
        // timing over from the first run.
        assertEquals(0, maker.makeGif(again.getPath(), 500));
        assertEquals(7 * 384, again.length());
    }

    @Test
    public void rotaterTurnsThePhotoUprightAndFillsTheBandsWithItsMainColour() throws Exception {
        // A 30x10 red photo whose rightmost 10x10 block (x 20-29) is blue. setPixels takes offset
        // 0, stride 10, x 20, y 0 and a 10x10 size.
        Bitmap photo = solid(30, 10, Color.RED);
        photo.setPixels(blue(10 * 10), 0, 10, 20, 0, 10, 10);
        File file = save(photo, tmp.newFile("photo.jpg"), Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(file.getPath());
        // Rotating 90 degrees clockwise makes the photo 10x30 and moves its right end to the
        // bottom, so red ends up above blue.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        File out = new File(tmp.getRoot(), "upright.jpg");

        // The target is 20x80. The scale is min(20 / 10, 80 / 30) = 2, giving 20x60 with 10 rows
        // of padding above and below.
        assertEquals(0, new ImageRotater().rotateAndSave(file.getPath(), out.getPath(), 20, 80));
        // An output path under a directory that does not exist is expected to return -2.
        assertEquals(-2, new ImageRotater().rotateAndSave(file.getPath(), new File(tmp.getRoot(), "none/x.jpg").getPath(), 20, 80));

        // Upright 10x30 (red over blue) scaled to 20x60 and centred: rows 10-50 red, 50-70 blue.
        Bitmap result = BitmapFactory.decodeFile(out.getPath());
        assertEquals(20, result.getWidth());
        assertEquals(80, result.getHeight());
        // Column 10 is sampled at four rows. Rows 3 and 76 lie in the padding bands, which are
        // expected to be red because red covers 200 of the photo's 300 pixels. Row 30 is in the
        // red part and row 62 in the blue part.
        for (int y : new int[]{3, 30, 62, 76}) {
            int c = result.getPixel(10, y);
            boolean red = y < 50 || y >= 70;
            // The thresholds leave room for JPEG colour error.
            assertTrue("row " + y, red ? Color.red(c) > 200 && Color.blue(c) < 60 : Color.blue(c) > 200 && Color.red(c) < 60);
        }
    }

    private static int[] blue(int n) {
        int[] pixels = new int[n];
        java.util.Arrays.fill(pixels, Color.BLUE);
        return pixels;
    }

    @Test
    public void videoToolsWriteThumbsClipsAndMusic() throws Exception {
        File video = tmp.newFile("video.mp4");
        DataSink sink = new DataSink();
        // This builds a three-frame 16x16 source video whose timestamps are 0, 40000 and 80000.
        sink.configureVideo(0, 16, 16, 25, 100000);
        sink.openOutput(video.getPath());
        sink.startEncoders(true, false);
        sink.setInputSize(16, 16);
        for (int i = 0; i < 3; i++) sink.encodeVideoFrame(new byte[384], 384, false, i * 40000L);
        sink.stopAndRelease();
        File music = tmp.newFile("music.aac");
        // A three-byte music file; the mixed output is expected to grow by 3 * 3 bytes.
        Files.write(music.toPath(), new byte[]{1, 2, 3});
        // The shadow retriever returns this green 8x8 bitmap for time 0 of the video.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, solid(8, 8, Color.GREEN));
        List<String> events = new ArrayList<>();
        VideoMisc.IVideoStatusListener listener = new VideoMisc.IVideoStatusListener() {
            public void onProgress(float percent) { events.add("progress " + percent); }
            public void onError(int errCode) { events.add("error " + errCode); }
        };
        VideoMisc misc = new VideoMisc();
        File thumb = new File(tmp.getRoot(), "thumb.jpg");
        File clip = new File(tmp.getRoot(), "clip.mp4");
        File withMusic = new File(tmp.getRoot(), "music.mp4");

        // getBestThumb is expected to return 0 and write the green frame to thumb.jpg.
        assertEquals(0f, misc.getBestThumb(video.getPath(), thumb.getPath(), listener), 0f);
        // A clip from 0 to 0.1 is expected to keep all three frames.
        assertEquals(0, misc.clipMedia(video.getPath(), clip.getPath(), 0f, 0.1f, listener));
        // The expected length is the three video frames plus 3 * 3 bytes of music.
        assertEquals(0, misc.addMusic(video.getPath(), withMusic.getPath(), music.getPath(), 1f, 2.5f, true, 1f, 1f, listener));
        // Given the music file, getFilmThumb returns -1 and also reports error -1 to the listener.
        assertEquals(-1, misc.getFilmThumb(music.getPath(), thumb.getPath(), listener));

        int c = BitmapFactory.decodeFile(thumb.getPath()).getPixel(4, 4);
        assertTrue(Color.green(c) > 200 && Color.red(c) < 60 && Color.blue(c) < 60);
        assertEquals(3 * 384, clip.length());
        assertEquals(3 * 384 + 3 * 3, withMusic.length());
        // Each successful call reports progress 1.0 once, and the failed thumbnail reports only
        // its error.
        assertEquals(List.of("progress 1.0", "progress 1.0", "progress 1.0", "error -1"), events);
    }
}
