package com.zego.zegoavkit2;

/**
 * Stand-in (Zego live SDK): the background media player. It decodes nothing; it keeps its state
 * (stopped, playing, paused), repeat mode and volume and tells its callback each change.
 */
public class ZegoMediaPlayer {
    private static final int STOPPED = 0, PLAYING = 1, PAUSED = 2;
    private IZegoMediaPlayerCallback callback;
    private int state = STOPPED, volume = 100;
    private boolean repeat;
    private String path;

    public void init(int playerType) {
    }

    public void setCallback(IZegoMediaPlayerCallback callback) {
        this.callback = callback;
    }

    public void enableRepeatMode(boolean repeat) {
        this.repeat = repeat;
    }

    /**
     * The path is never opened and isAsset is ignored, unlike the SDK player, which loads and
     * plays the file.
     */
    public void start(String path, boolean isAsset) {
        this.path = path;
        state = PLAYING;
        if (callback != null) {
            callback.onPlayStart();
        }
    }

    public void pause() {
        if (state == PLAYING) {
            state = PAUSED;
            if (callback != null) {
                callback.onPlayPause();
            }
        }
    }

    public void resume() {
        if (state == PAUSED) {
            state = PLAYING;
            if (callback != null) {
                callback.onPlayResume();
            }
        }
    }

    public void stop() {
        if (state != STOPPED) {
            state = STOPPED;
            if (callback != null) {
                callback.onPlayStop();
            }
        }
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void uninit() {
    }
}
