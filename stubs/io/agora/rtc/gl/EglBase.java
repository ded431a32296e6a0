package io.agora.rtc.gl;

/**
 * Stand-in (Agora RTC SDK): an EGL wrapper; only its shareable context type is used here.
 */
public abstract class EglBase {
    public interface Context {
    }
}
