package com.faceunity.entity;

/**
 * Stand-in (FaceUnity SDK): an effect item, a bundle file with its type.
 */
public class b_2 {
    private final String name;
    private final int resId;
    private final String path;
    private final int mode;
    private final int type;
    private final int flag;

    public b_2(String name, int resId, String path, int mode, int type, int flag) {
        this.name = name;
        this.resId = resId;
        this.path = path;
        this.mode = mode;
        this.type = type;
        this.flag = flag;
    }

    /** The effect type. */
    public int c() {
        return type;
    }
}
