package project.android.fastimage;

/**
 * Pixel conversions for frames read back from GL, whose rows run bottom to top.
 */
public class ImageProcess {

    /** Copies w x h RGBA bytes read back from GL into dst, rows top to bottom. */
    public void convertRgba(byte[] rgba, byte[] dst, int width, int height) {
        int stride = width * 4;
        for (int row = 0; row < height; row++) {
            System.arraycopy(rgba, (height - 1 - row) * stride, dst, row * stride, stride);
        }
    }

    /**
     * Converts w x h RGBA pixels read back from GL as ints into an NV21 frame (Y plane, then V and
     * U interleaved at half resolution), rows top to bottom.
     */
    public void convertIntPixels(int[] rgba, byte[] dst, int width, int height) {
        int uvStart = width * height;
        for (int row = 0; row < height; row++) {
            int src = (height - 1 - row) * width;
            for (int col = 0; col < width; col++) {
                // glReadPixels writes R, G, B, A bytes; read as a little-endian int, R is lowest.
                int pixel = rgba[src + col];
                int r = pixel & 0xff, g = (pixel >> 8) & 0xff, b = (pixel >> 16) & 0xff;
                dst[row * width + col] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (row % 2 == 0 && col % 2 == 0) {
                    int uv = uvStart + (row / 2) * width + col;
                    dst[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    dst[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    /** Turns a w x h NV21 frame clockwise by 90 or 270 degrees into dst (h x w). */
    public void rotateFrame(byte[] src, int width, int height, int degrees, byte[] dst) {
        boolean clockwise = degrees == 90;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                dst[turned(x, y, width, height, clockwise)] = src[y * width + x];
            }
        }
        int uvStart = width * height;
        int uvWidth = width / 2, uvHeight = height / 2;
        for (int y = 0; y < uvHeight; y++) {
            for (int x = 0; x < uvWidth; x++) {
                int to = uvStart + 2 * turned(x, y, uvWidth, uvHeight, clockwise);
                int from = uvStart + y * width + 2 * x;
                dst[to] = src[from];
                dst[to + 1] = src[from + 1];
            }
        }
    }

    /** Index in the turned (h x w) plane of the point (x, y) of a w x h plane. */
    private static int turned(int x, int y, int width, int height, boolean clockwise) {
        return clockwise ? x * height + (height - 1 - y) : (width - 1 - x) * height + y;
    }
}
