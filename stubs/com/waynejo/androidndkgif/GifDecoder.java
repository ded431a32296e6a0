/*
 * Needs javax.imageio and java.awt, which Android does not ship, so it runs only on a JVM that has
 * them. Frames are composited by copying non-transparent pixels over the previous canvas, and no
 * disposal method is read.
 */
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import org.w3c.dom.Element;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/**
 * Stand-in for android-ndk-gif's GifDecoder (a native library): reads a GIF file with the JDK's
 * javax.imageio reader and keeps each frame drawn over the ones before it, at the GIF's full size.
 */
public class GifDecoder {
    private final List<Bitmap> frames = new ArrayList<>();

    public boolean load(String path) {
        frames.clear();
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(path))) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            int count = reader.getNumImages(true);
            int width = attr(reader.getStreamMetadata(), "LogicalScreenDescriptor", "logicalScreenWidth");
            int height = attr(reader.getStreamMetadata(), "LogicalScreenDescriptor", "logicalScreenHeight");
            int[] canvas = new int[width * height];
            for (int i = 0; i < count; i++) {
                java.awt.image.BufferedImage image = reader.read(i);
                int left = attr(reader.getImageMetadata(i), "ImageDescriptor", "imageLeftPosition");
                int top = attr(reader.getImageMetadata(i), "ImageDescriptor", "imageTopPosition");
                for (int y = 0; y < image.getHeight() && top + y < height; y++) {
                    for (int x = 0; x < image.getWidth() && left + x < width; x++) {
                        int argb = image.getRGB(x, y);
                        if ((argb >>> 24) != 0) canvas[(top + y) * width + left + x] = argb;
                    }
                }
                frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
            }
            reader.dispose();
            return count > 0;
        } catch (Exception e) {
            frames.clear();
            return false;
        }
    }

    private static int attr(IIOMetadata metadata, String node, String name) {
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(metadata.getNativeMetadataFormatName());
        return Integer.parseInt(((Element) root.getElementsByTagName(node).item(0)).getAttribute(name));
    }

    public int frameNum() {
        return frames.size();
    }

    /** Frame idx, wrapped to the frame count. */
    public Bitmap frame(int idx) {
        // With no frames loaded, idx % 0 throws ArithmeticException.
        return frames.get(idx % frames.size());
    }
}
