package com.hw.photomovie.opengl;

/**
 * Stand-in for the PhotoMovie library's GL texture: its id and size.
 */
public class BasicTexture {
    protected int id;
    protected int width;
    protected int height;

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
