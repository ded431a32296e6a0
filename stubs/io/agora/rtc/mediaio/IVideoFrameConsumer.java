package io.agora.rtc.mediaio;

/**
 * Stand-in (Agora RTC SDK): the engine's side of a custom video source, taking its frames.
 */
public interface IVideoFrameConsumer {
    void consumeByteArrayFrame(byte[] data, int format, int width, int height, int rotation, long timestamp);
}
