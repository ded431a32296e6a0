/*
 * Previews a slideshow of photos in a GLTextureView with the photomovie library and records it to
 * a video file. init must run first, because it creates the renderer and player that every other
 * method uses. setPhotoPaths and refreshPreview then build the movie, and setMovieType and
 * recordVideo rebuild it from its photo source. The chosen movie type, filter and music path are
 * kept here and apply both to the looping preview and to a recording. Filters come from
 * MovieFilterBuilder, and release destroys a FACEU filter.
 */
package cn.talvafen.android.svideoedit;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.hw.photomovie.PhotoMovie;
import com.hw.photomovie.PhotoMovieFactory;
import com.hw.photomovie.PhotoMoviePlayer;
import com.hw.photomovie.model.PhotoData;
import com.hw.photomovie.model.PhotoSource;
import com.hw.photomovie.model.SimplePhotoData;
import com.hw.photomovie.moviefilter.FaceuMovieFilter;
import com.hw.photomovie.moviefilter.IMovieFilter;
import com.hw.photomovie.record.GLMovieRecorder;
import com.hw.photomovie.render.GLSurfaceMovieRenderer;
import com.hw.photomovie.render.GLTextureMovieRender;
import com.hw.photomovie.render.GLTextureView;
import com.hw.photomovie.timer.IMovieTimer;
import com.hw.photomovie.util.MLog;

import java.util.ArrayList;
import java.util.List;

public class PhotoMaker implements IMovieTimer.MovieListener{
    private static final String LOG_TAG = "PhotoMaker";

    private GLTextureView textureView;
    private PhotoMoviePlayer player;
    private GLSurfaceMovieRenderer movieRenderer;
    private PhotoMovie movie;
    private String musicPath;

    private PhotoMakerListener listener;
    private Context context;
    private FilterType filterType;
    private PhotoMovieFactory.PhotoMovieType movieType = PhotoMovieFactory.PhotoMovieType.THAW;
    private ArrayList<String> photoPaths = new ArrayList<String>();
    /**
     * applyFilterType sets this, and each recording resets it before it starts.
     */
    IMovieFilter movieFilter;

    public void playMusic() {
        player.playMusic();
    }

    public void stopMusic(){
        // Clearing the path keeps later previews and recordings from adding music.
        musicPath = null;
        player.stopMusic();
    }

    public void release() {
        // Only a FACEU filter is destroyed here, through a cast to FaceuMovieFilter.
        if (filterType == FilterType.FACEU){
            ((FaceuMovieFilter)movieFilter).destroy();
        }
        player.stop();
        player.destroy();
        movieRenderer.release();
    }

    public interface PhotoMakerListener {
        void onProgress(int percent);
        void onFinish(boolean success);
    }

    public void setListener(PhotoMakerListener listener) {
        this.listener = listener;
    }

    public void selectMovieType(int i) {
        setMovieType(indexToMovieType(i));
    }

    public void applyFaceuFilter(String name){
        // The first FACEU choice builds a new filter; later calls only change the name on the
        // filter already in place.
        if (filterType != FilterType.FACEU){
            applyFilterType(FilterType.FACEU,name);
            filterType = FilterType.FACEU;
        }else {
            ((FaceuMovieFilter)movieFilter).setFilterName(name);
        }
    }

    public void refreshPreview(){
        int len = photoPaths.size();
        if (len > 0) {
            List<PhotoData> photos = new ArrayList<PhotoData>(len);
            for (String path : photoPaths) {
                // Every photo gets the same fixed argument 2.
                photos.add(new SimplePhotoData(context, path, 2));
            }
            PhotoSource photoSource = new PhotoSource(photos);
            // Before init there is no player, so nothing is rebuilt.
            if (player != null){
                // Rebuilds the movie with the current type and music; playback starts once the
                // player reports that it is prepared.
                preparePlayback(photoSource,musicPath);
                movie.setState(0);
            }
        }
    }

    public void setPhotoPaths(ArrayList<String> paths){
        this.photoPaths = paths;
    }

    /**
     * Must run before any other method. The context must be an Activity, because onPrepared casts
     * it to one.
     */
    public void init(Context context, GLTextureView textureView) {
        this.context = context;
        this.textureView = textureView;
        movieRenderer = new GLTextureMovieRender(textureView);
        player = new PhotoMoviePlayer(context);
        player.setMovieRenderer(movieRenderer);
        player.setMovieListener(this);
        // The preview loops until it is paused, stopped or reset.
        player.setLoop(true);
        player.setOnPreparedListener(new PhotoMoviePlayer.OnPreparedListener() {
            @Override
            public void onPreparing(PhotoMoviePlayer player,
                                    float progress) {

            }

            // Every prepare, whether from refreshPreview, setMovieType or setup here, ends in this
            // callback, which starts playback on the UI thread.
            @Override
            public void onPrepared(PhotoMoviePlayer player,
                                   int width, int height) {
                ((Activity) PhotoMaker.this.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PhotoMaker.this.player.start();
                    }
                });
            }

            @Override
            public void onError(PhotoMoviePlayer player) {
                MLog.i("onPrepare", "onPrepare error");
            }
        });
    }

    public void recordVideo(final String outPath){
        player.pause();
        final long startTime = System.currentTimeMillis();
        // Output is always 720x1280 at 30 fps. A view larger than 1,500,000 pixels gets 8,000,000
        // bps, so 1080x1920 (2,073,600) gets 8,000,000 and 720x1280 (921,600) gets 4,000,000.
        final GLMovieRecorder recorder = new GLMovieRecorder(context);
        //larger view size uses bitrate 8000000
        recorder.configOutput(720, 1280, textureView.getWidth() * textureView.getHeight() > 1500000 ? 8000000:4000000, 30, 1, outPath);
        player.reset();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The recording uses a new movie built from the same photos and type, so the preview's
        // position does not carry over.
        PhotoMovie photoMovie = PhotoMovieFactory.generatePhotoMovie(movie.getPhotoSource(), movieType);
        if (movieFilter != null){
            // The filter is reset so that the recording applies it from the start.
            movieFilter.resetFilter();
        }
        // The temporary renderer is built from the preview renderer, and the recorder draws
        // through it.
        GLSurfaceMovieRenderer tmpRenderer = new GLSurfaceMovieRenderer(movieRenderer);
        tmpRenderer.setPhotoMovie(photoMovie);
        if (!TextUtils.isEmpty(musicPath)){
            // Below API level 18 the music is left out and a toast says so, but the video is still
            // recorded.
            if (Build.VERSION.SDK_INT < 18) {
                Toast.makeText(context.getApplicationContext(), "Mix audio needs api18!", Toast.LENGTH_LONG).show();
            }else {
                recorder.setMusic(musicPath);
            }
        }
        recorder.setDataSource(tmpRenderer);
        recorder.startRecord(new GLMovieRecorder.OnRecordListener() {

            @Override
            public void onRecordProgress(int presentationTimeMS, int total) {
                // Progress is the recorded time over the preview movie's length, capped at 100, so
                // 4500 ms of 9000 gives 50.
                int progress = (int) (1.0f * presentationTimeMS / movie.getDuration() * 100);
                if (progress >= 100) {
                    progress = 100;
                }
                if (listener != null) {
                    listener.onProgress(progress);
                }
            }

            @Override
            public void onRecordFinish(boolean success) {
                MLog.e(LOG_TAG, "record:" + (System.currentTimeMillis() - startTime));
                // The preview restarts whether or not the recording succeeded. An audio failure is
                // shown as a toast before the listener hears the result.
                player.start();
                if (recorder.getAudioRecordException() != null) {
                    Toast.makeText(context.getApplicationContext(), "record audio failed:" + recorder.getAudioRecordException().toString(), Toast.LENGTH_LONG).show();
                }
                if (listener != null) {
                    listener.onFinish(success);
                }
            }
        });
        movie.setState(1);
    }

    private FilterType indexToFilterType(int i) {
        FilterType type;
        // The modulo wraps any index onto the nine filters, so 10 gives SNOW. A negative index
        // leaves a negative remainder and gets NONE.
        switch (i % 9) {
            case 0:
                type = FilterType.GRAY;
                break;
            case 1:
                type = FilterType.SNOW;
                break;
            case 2:
                type = FilterType.CAMEO;
                break;
            case 3:
                type = FilterType.KUWAHARA;
                break;
            case 4:
                type = FilterType.LUT1;
                break;
            case 5:
                type = FilterType.LUT2;
                break;
            case 6:
                type = FilterType.LUT3;
                break;
            case 7:
                type = FilterType.LUT4;
                break;
            case 8:
                type = FilterType.LUT5;
                break;
            default:
                type = FilterType.NONE;
                break;
        }
        return type;
    }

    private PhotoMovieFactory.PhotoMovieType indexToMovieType(int i) {
        PhotoMovieFactory.PhotoMovieType movieType;
        // The modulo wraps any index onto seven types, so 8 gives SCALE. A negative index also
        // gets SCALE.
        switch (i % 7) {
            case 0:
                movieType = PhotoMovieFactory.PhotoMovieType.THAW;
                break;
            case 1:
                movieType = PhotoMovieFactory.PhotoMovieType.SCALE;
                break;
            case 2:
                movieType = PhotoMovieFactory.PhotoMovieType.SCALE_TRANS;
                break;
            case 3:
                movieType = PhotoMovieFactory.PhotoMovieType.WINDOW;
                break;
            case 4:
                movieType = PhotoMovieFactory.PhotoMovieType.HORIZONTAL_TRANS;
                break;
            case 5:
                movieType = PhotoMovieFactory.PhotoMovieType.VERTICAL_TRANS;
                break;
            case 6:
                movieType = PhotoMovieFactory.PhotoMovieType.GRADIENT;
                break;
            case 7:
                movieType = PhotoMovieFactory.PhotoMovieType.TEST;
                break;
            default:
                movieType = PhotoMovieFactory.PhotoMovieType.SCALE;
                break;
        }
        return movieType;
    }

    public void applyFilter(int index) {
        applyFilterType(indexToFilterType(index),"");
    }

    public void setMovieType(PhotoMovieFactory.PhotoMovieType type) {
        this.movieType = type;
        // Needs a movie from refreshPreview, because its photo source is reused.
        player.stop();
        movie = PhotoMovieFactory.generatePhotoMovie(movie.getPhotoSource(), this.movieType);
        player.setDataSource(movie);
        player.prepare();
    }

    @Override
    public void onMovieStarted() {

    }

    @Override
    public void onMoviedPaused() {

    }

    @Override
    public void onMovieResumed() {

    }

    @Override
    public void onMovieUpdate(int presentationTimeMS) {

    }

    @Override
    public void onMovieEnd() {

    }

    /**
     * Pauses the preview and its music; {@link #resume()} goes on from there.
     */
    public void pause() {
        player.pause();
    }

    public void resume() {
        player.start();
    }

    public void pauseMusic(){
        player.pauseMusic();
    }

    /**
     * The new filter replaces the one on the renderer, and its type is recorded.
     */
    private void applyFilterType(FilterType filterType,String defName) {
        MovieFilterBuilder builder = new MovieFilterBuilder(0,defName,filterType);
        if (filterType == FilterType.FACEU){
            builder.setContext(context);
        }
        movieFilter = builder.build();
        this.filterType = filterType;
        movieRenderer.setMovieFilter(movieFilter);
    }

    private void preparePlayback(PhotoSource photoSource,String musicPath) {
        movie = PhotoMovieFactory.generatePhotoMovie(photoSource, movieType);

        player.setDataSource(movie);
        // A null path leaves whatever music the player already has.
        if (musicPath != null) {
            player.setMusic(musicPath);
        }
        player.prepare();
    }

    public void setBackgroundMusic(String musicPath) {
        this.musicPath = musicPath;
        if (musicPath != null) {
            player.setMusic(musicPath);
        }
        // playMusic runs even when the path is null.
        player.playMusic();
    }

    public int getFilterTypeCount() {
        // Matches the nine cases that indexToFilterType maps to.
        return 9;
    }

    public int getMovieTypeCount() {
        // Matches the seven cases that indexToMovieType reaches.
        return 7;
    }
}
