package com.hw.photomovie;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.hw.photomovie.model.PhotoSource;
import com.hw.photomovie.render.GLSurfaceMovieRenderer;
import com.hw.photomovie.timer.IMovieTimer;
import com.hw.photomovie.util.MLog;

/**
 * Stand-in for the PhotoMovie library's player: loads the movie's photos off the main thread,
 * then plays the movie on a main-thread clock (one frame every {@link #FRAME_MS} ms) with its
 * music in a MediaPlayer. A destroyed player plays nothing more.
 */
public class PhotoMoviePlayer {
    public static final int FRAME_MS = 40;
    private static final String TAG = "PhotoMoviePlayer";

    public interface OnPreparedListener {
        void onPreparing(PhotoMoviePlayer player, float progress);

        void onPrepared(PhotoMoviePlayer player, int prepared, int total);

        void onError(PhotoMoviePlayer player);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private GLSurfaceMovieRenderer renderer;
    private IMovieTimer.MovieListener movieListener;
    private OnPreparedListener preparedListener;
    private boolean loop;
    private PhotoMovie movie;
    private volatile boolean prepared;
    private boolean playing;
    private boolean started;
    private int elapsed;
    private long lastTick;
    private MediaPlayer music;
    private volatile boolean destroyed;

    /**
     * The movie is paced by this Runnable, which reposts itself on a main-thread Handler and
     * measures time with uptimeMillis. The library's player uses its movie timer (IMovieTimer) for
     * this instead.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            elapsed += (int) (now - lastTick);
            lastTick = now;
            int duration = movie.getDuration();
            if (elapsed >= duration) {
                if (!loop) {
                    elapsed = duration;
                    renderer.drawMovieFrame(elapsed);
                    stop();
                    if (movieListener != null) movieListener.onMovieEnd();
                    return;
                }
                elapsed = duration == 0 ? 0 : elapsed % duration;
            }
            renderer.drawMovieFrame(elapsed);
            if (movieListener != null) movieListener.onMovieUpdate(elapsed);
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public PhotoMoviePlayer(Context context) {
    }

    public void setMovieRenderer(GLSurfaceMovieRenderer renderer) {
        this.renderer = renderer;
    }

    public void setMovieListener(IMovieTimer.MovieListener movieListener) {
        this.movieListener = movieListener;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
        if (music != null) music.setLooping(loop);
    }

    public void setOnPreparedListener(OnPreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    public void setDataSource(PhotoMovie movie) {
        stop();
        this.movie = movie;
        prepared = false;
        renderer.setPhotoMovie(movie);
    }

    /**
     * Loads the photos on a worker thread, then reports to the prepared listener from there.
     */
    public void prepare() {
        final PhotoMovie target = movie;
        new Thread(() -> {
            PhotoSource source = target.getPhotoSource();
            int loaded = 0;
            for (int i = 0; i < source.size(); i++) {
                if (source.get(i).prepare() != null) loaded++;
                if (preparedListener != null) preparedListener.onPreparing(this, (i + 1f) / source.size());
            }
            if (target != movie || destroyed) return;
            if (loaded < source.size()) {
                if (preparedListener != null) preparedListener.onError(this);
                return;
            }
            prepared = true;
            if (preparedListener != null) preparedListener.onPrepared(this, loaded, source.size());
        }, TAG).start();
    }

    /**
     * Plays from where the movie was paused; does nothing before the movie is prepared.
     */
    public void start() {
        if (!prepared || playing) return;
        playing = true;
        lastTick = SystemClock.uptimeMillis();
        handler.post(tick);
        playMusic();
        if (movieListener != null) {
            if (started) movieListener.onMovieResumed();
            else movieListener.onMovieStarted();
        }
        started = true;
    }

    public void pause() {
        if (!playing) return;
        playing = false;
        handler.removeCallbacks(tick);
        pauseMusic();
        if (movieListener != null) movieListener.onMoviedPaused();
    }

    public void stop() {
        pause();
        started = false;
        elapsed = 0;
        if (music != null && music.isPlaying()) {
            music.pause();
            music.seekTo(0);
        }
    }

    /**
     * Stops and rewinds, as before a recording.
     */
    public void reset() {
        stop();
    }

    public void destroy() {
        stop();
        stopMusic();
        prepared = false;
        destroyed = true;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setMusic(String path) {
        stopMusic();
        if (destroyed) return;
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.setLooping(loop);
            player.prepare();
            music = player;
            if (playing) music.start();
        } catch (Exception e) {
            MLog.e(TAG, "music " + path + ": " + e);
            player.release();
        }
    }

    public void playMusic() {
        if (music != null && !music.isPlaying()) music.start();
    }

    public void pauseMusic() {
        if (music != null && music.isPlaying()) music.pause();
    }

    public void stopMusic() {
        if (music != null) {
            music.release();
            music = null;
        }
    }
}
