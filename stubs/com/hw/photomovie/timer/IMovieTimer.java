package com.hw.photomovie.timer;

/**
 * Stand-in for the PhotoMovie library's movie clock; only its listener is used.
 */
public interface IMovieTimer {
    interface MovieListener {
        void onMovieUpdate(int elapsedTime);

        void onMovieStarted();

        void onMoviedPaused();

        void onMovieResumed();

        void onMovieEnd();
    }
}
