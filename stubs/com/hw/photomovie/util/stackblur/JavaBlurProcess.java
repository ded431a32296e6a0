package com.hw.photomovie.util.stackblur;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Stand-in for the PhotoMovie library's Java blur: a stack blur (each pixel the average of its
 * neighbours within the radius, weighted by closeness), rows then columns, split over the
 * {@link StackBlurManager} threads.
 */
class JavaBlurProcess implements BlurProcess {

    @Override
    public Bitmap blur(Bitmap original, float radius) {
        int w = original.getWidth();
        int h = original.getHeight();
        int[] pixels = new int[w * h];
        original.getPixels(pixels, 0, w, 0, 0, w, h);
        int r = Math.max(1, (int) radius);
        int[] tmp = new int[w * h];
        run(h, (from, to) -> pass(pixels, tmp, from, to, w, 1, w, r));
        run(w, (from, to) -> pass(tmp, pixels, from, to, 1, w, h, r));
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    private interface Range {
        void apply(int from, int to);
    }

    private static void run(int lines, Range range) {
        int threads = StackBlurManager.EXECUTOR_THREADS;
        List<Callable<Void>> tasks = new ArrayList<>(threads);
        for (int t = 0; t < threads; t++) {
            int from = lines * t / threads;
            int to = lines * (t + 1) / threads;
            tasks.add(() -> {
                range.apply(from, to);
                return null;
            });
        }
        try {
            StackBlurManager.EXECUTOR.invokeAll(tasks);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Blurs lines [from, to) of src into dst; a line starts at line * lineStep and its pixels are
     * step apart, length of them.
     */
    private static void pass(int[] src, int[] dst, int from, int to, int lineStep, int step, int length, int r) {
        for (int line = from; line < to; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                long a = 0, red = 0, green = 0, blue = 0, weights = 0;
                for (int k = -r; k <= r; k++) {
                    int j = Math.min(length - 1, Math.max(0, i + k));
                    int c = src[base + j * step];
                    int weight = r + 1 - Math.abs(k);
                    a += (long) (c >>> 24) * weight;
                    red += (long) ((c >> 16) & 0xff) * weight;
                    green += (long) ((c >> 8) & 0xff) * weight;
                    blue += (long) (c & 0xff) * weight;
                    weights += weight;
                }
                dst[base + i * step] = (int) (a / weights) << 24 | (int) (red / weights) << 16
                        | (int) (green / weights) << 8 | (int) (blue / weights);
            }
        }
    }
}
