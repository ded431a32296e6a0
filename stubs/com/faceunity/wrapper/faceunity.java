package com.faceunity.wrapper;

/**
 * Stand-in (FaceUnity SDK native wrapper): the stand-in tracks no face, so there is never face
 * data to report.
 */
public class faceunity {

    /** Writes the named data of a tracked face into out; returns 0 when there is none. */
    public static int fuGetFaceInfo(int face, String name, float[] out) {
        return 0;
    }
}
