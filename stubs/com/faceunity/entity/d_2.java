package com.faceunity.entity;

/**
 * Stand-in (FaceUnity SDK): a colour filter, known by its name.
 */
public class d_2 {
    private final String name;

    public d_2(String name) {
        this.name = name;
    }

    /** The filter name a renderer selects. */
    public String b() {
        return name;
    }
}
