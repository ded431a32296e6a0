/*
 * Writes the GIF through javax.imageio and java.awt, which Android does not include, and ignores
 * the EncodingType argument. Frames become opaque RGB images, so transparency is dropped. Each
 * delay is cut to the GIF's hundredths of a second, so 55 ms becomes 5.
 */
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stand-in for android-ndk-gif's GifEncoder (a native library): writes an animated GIF with the
 * JDK's javax.imageio writer, one image per encoded frame at the size given to init.
 */
public class GifEncoder {
    public enum EncodingType { ENCODING_TYPE_SIMPLE_FAST }

    private ImageWriter writer;
    private ImageOutputStream out;
    private int width, height;

    public void init(int width, int height, String path, EncodingType type) throws FileNotFoundException {
        RandomAccessFile file = new RandomAccessFile(path, "rw");
        this.width = width;
        this.height = height;
        try {
            out = new FileImageOutputStream(file);
            file.setLength(0);
            writer = ImageIO.getImageWritersByFormatName("gif").next();
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
        } catch (IOException e) {
            close();
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /** Appends the bitmap (scaled to the GIF's size) as a frame shown for delayMs. */
    public boolean encodeFrame(Bitmap bitmap, int delayMs) {
        if (writer == null) {
            return false;
        }
        int[] pixels = new int[width * height];
        Bitmap.createScaledBitmap(bitmap, width, height, false).getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        try {
            IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
            String format = meta.getNativeMetadataFormatName();
            IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
            IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
            control.setAttribute("delayTime", String.valueOf(delayMs / 10));
            meta.setFromTree(format, root);
            writer.writeToSequence(new IIOImage(image, null, meta), null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void close() {
        try {
            if (writer != null) {
                writer.endWriteSequence();
            }
        } catch (IOException | IllegalStateException e) {
            // no frame was written
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            // already closed
        }
        writer = null;
        out = null;
    }
}
