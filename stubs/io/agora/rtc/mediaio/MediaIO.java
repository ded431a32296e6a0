package io.agora.rtc.mediaio;

/**
 * Stand-in (Agora RTC SDK): how custom video frames are passed and their pixel layouts.
 */
public class MediaIO {
    public enum BufferType {
        BYTE_ARRAY, TEXTURE;

        public int intValue() {
            return ordinal() + 1;
        }
    }

    public enum PixelFormat {
        I420, NV21;

        public int intValue() {
            return ordinal() + 1;
        }
    }
}
