package com.hw.photomovie.opengl;

import android.graphics.Bitmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the PhotoMovie library's GL texture: its id and size. The stand-in's texture memory
 * is a table of the pixels of each uploaded texture by id (0 is no texture); native code draws
 * into it through {@link #upload(Bitmap)}, {@link #pixelsOf(int)} and {@link #delete(int)}.
 */
public class BasicTexture {
    private static final Map<Integer, Bitmap> MEMORY = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    protected int id;
    protected int width;
    protected int height;

    public static int upload(Bitmap pixels) {
        int id = NEXT_ID.incrementAndGet();
        MEMORY.put(id, pixels);
        return id;
    }

    public static Bitmap pixelsOf(int id) {
        return MEMORY.get(id);
    }

    public static void delete(int id) {
        MEMORY.remove(id);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTextureWidth() {
        return width;
    }

    public int getTextureHeight() {
        return height;
    }
}
