package pl.droidsonroids.gif;

import android.graphics.Bitmap;

import org.w3c.dom.Element;

import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/**
 * Stand-in for android-gif-drawable's GifDecoder (a native library): reads all frames of a GIF
 * with the JDK's javax.imageio reader, each frame drawn over the ones before it, with its delay in
 * milliseconds.
 */
public class GifDecoder {
    private int[][] frames;
    private int[] delays;
    private final int width;
    private final int height;

    public GifDecoder(InputSource source) throws IOException {
        // Every frame is decoded here up front, whereas the library decodes a frame natively only
        // when it is sought.
        try (InputStream stream = source.open(); ImageInputStream in = ImageIO.createImageInputStream(stream)) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            int count = reader.getNumImages(true);
            width = attr(reader.getStreamMetadata(), "LogicalScreenDescriptor", "logicalScreenWidth");
            height = attr(reader.getStreamMetadata(), "LogicalScreenDescriptor", "logicalScreenHeight");
            frames = new int[count][];
            delays = new int[count];
            int[] canvas = new int[width * height];
            for (int i = 0; i < count; i++) {
                java.awt.image.BufferedImage image = reader.read(i);
                IIOMetadata metadata = reader.getImageMetadata(i);
                int left = attr(metadata, "ImageDescriptor", "imageLeftPosition");
                int top = attr(metadata, "ImageDescriptor", "imageTopPosition");
                for (int y = 0; y < image.getHeight() && top + y < height; y++) {
                    for (int x = 0; x < image.getWidth() && left + x < width; x++) {
                        int argb = image.getRGB(x, y);
                        // Each frame is simply drawn over the last, so its GIF disposal method is
                        // never applied, unlike the library, which restores the background or
                        // previous frame as each frame asks.
                        if ((argb >>> 24) != 0) canvas[(top + y) * width + left + x] = argb;
                    }
                }
                frames[i] = canvas.clone();
                delays[i] = attr(metadata, "GraphicControlExtension", "delayTime") * 10;
            }
            reader.dispose();
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    private static int attr(IIOMetadata metadata, String node, String name) {
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(metadata.getNativeMetadataFormatName());
        Element element = (Element) root.getElementsByTagName(node).item(0);
        return element == null ? 0 : Integer.parseInt(element.getAttribute(name));
    }

    /** Frame count. */
    public int getNumberOfFrames() {
        return frames.length;
    }

    /** Width. */
    public int getWidth() {
        return width;
    }

    /** Height. */
    public int getHeight() {
        return height;
    }

    /** Duration of frame index, in ms. */
    public int getFrameDuration(int index) {
        return delays[index];
    }

    /** Draws frame index into bitmap. */
    public void seekToFrame(int index, Bitmap bitmap) {
        bitmap.setPixels(frames[index], 0, width, 0, 0, width, height);
    }

    /** Recycles the decoder. */
    public void recycle() {
        frames = new int[0][];
        delays = new int[0];
    }
}
