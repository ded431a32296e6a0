/*
 * Receives one video frame described by type, size, rotation, stride, timestamp and a float
 * matrix.
 */
package cn.talvafen.android.lib.media.agroa;

public interface VideoFrameHandler {
    void pushVideoFrame(int type, int width, int height, int rotation, int stride, long timestamp, float[] matrix);
}
