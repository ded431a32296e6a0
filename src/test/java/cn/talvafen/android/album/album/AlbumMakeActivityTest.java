/*
 * Checks the photo-movie make screen end to end under Robolectric: preview, transition and music
 * sheets, saving, the back prompt, and the PhotoMaker used on its own. Setup fakes every outside
 * piece the screen touches. The Rx io scheduler becomes a TestScheduler, media players report a
 * fixed length, the default track's extractor yields known bytes, and the AVC encoder is replaced
 * by one that keeps three bytes per frame. Preview colours are read back from the GLTextureView,
 * and the saved movie's bytes are checked against those three-byte samples. Tests must call open()
 * first, since it sets controller and activity.
 */
package cn.talvafen.android.album.album;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.talvafen.android.album.R;
import cn.talvafen.android.album.album.bean.MediaListWrapper;
import cn.talvafen.android.album.album.bean.Photo;
import cn.talvafen.android.album.base.dialog.CommonDialog;
import cn.talvafen.android.album.config.StoragePaths;
import cn.talvafen.android.album.views.loading.LoadingDialog;
import cn.talvafen.android.album.views.slidebottom.BaseBottomSlideView;
import cn.talvafen.android.svideoedit.PhotoMaker;

import com.hw.photomovie.render.GLTextureView;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The make screen (P6-P11) and its PhotoMaker (E1), on two picked photos: red, then blue. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumMakeActivityTest {
    /**
     * The default track lives under StoragePaths.ROOT_DIR, which setUp deletes and the screen
     * fills again.
     */
    private static final String DEFAULT_TRACK = StoragePaths.ROOT_DIR + "musics/music_strawberries.mp3";
    /** The sound of the default track, as the (pass-through) codecs hand it on. */
    private static final byte[] SOUND = "la-la-la-la".getBytes();
    /**
     * Background work sent to the io scheduler waits here until triggerActions is called.
     */
    private final TestScheduler io = new TestScheduler();
    /**
     * Every MediaPlayer created during a test, oldest first.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<AlbumMakeActivity> controller;
    private AlbumMakeActivity activity;
    private ArrayList<String> photos;

    @Before
    public void setUp() throws Exception {
        // Rx asks this handler for its io scheduler, so every io subscription runs on the test
        // scheduler instead of a real thread.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        // The paths are fixed when first used, in an earlier test's storage: clear them.
        delete(new File(StoragePaths.ROOT_DIR));
        // Only the parent is created, so ROOT_DIR itself starts out missing for the screen to
        // create.
        new File(StoragePaths.ROOT_DIR).getParentFile().mkdirs();
        // Every player reports a 60000 ms track and prepares without delay, whatever source it is
        // given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Records players as they are created, so music() can reach the one the screen is using.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The extractor serves SOUND as the default track's whole audio data in a 44.1 kHz stereo
        // MPEG audio format.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(DEFAULT_TRACK),
                MediaFormat.createAudioFormat("audio/mpeg", 44100, 2), SOUND);
        // The video encoder turns each 720x1280 NV12 frame into the Y, U and V bytes of its centre.
        int frame = 720 * 1280 * 3 / 2;
        // The codec takes frame-sized input buffers and produces 3-byte output buffers.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(frame, 3, (in, out) -> {
            // The UV plane starts after the 720 * 1280 luma bytes; its row 320 (half of luma row
            // 640) at column 360 holds the interleaved U then V of the centre pixel.
            int uv = in.position() + 720 * 1280 + 320 * 720 + 360;
            // Partial buffers write nothing, so only whole frames add a sample to the movie.
            if (in.remaining() == frame) {
                // Luma row 640, column 360 is the centre of a 720-wide, 1280-tall frame.
                out.put(in.get(in.position() + 640 * 720 + 360)).put(in.get(uv)).put(in.get(uv + 1));
            }
        }));
        // Photo order matters: the preview starts on red, and the exported frames go from red to
        // blue.
        photos = new ArrayList<>(Arrays.asList(photo("red.png", Color.rgb(220, 30, 30)), photo("blue.png", Color.rgb(30, 30, 220))));
    }

    @After
    public void tearDown() {
        // Restores Rx's real schedulers so the TestScheduler does not leak into later tests.
        RxJavaPlugins.reset();
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion
        // there.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        // Children go first because File.delete cannot remove a folder that is not empty.
        file.delete();
    }

    private static String photo(String name, int color) throws Exception {
        // The photos sit in the cache folder, outside ROOT_DIR, so the clean-up in setUp leaves
        // them alone.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Starts the screen as the album starts it, and waits for the first frame of the preview. */
    private void open() throws Exception {
        MediaListWrapper wrapper = new MediaListWrapper();
        // The screen reads its photo list from the "medias" extra, wrapped the same way the album
        // sends it.
        wrapper.medias = Arrays.asList(new Photo(photos.get(0), 1), new Photo(photos.get(1), 1));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumMakeActivity.class).putExtra("medias", wrapper);
        controller = Robolectric.buildActivity(AlbumMakeActivity.class, intent).setup();
        activity = controller.get();
        // Runs the io work queued during setup, such as preparing the music folder, before waiting
        // on the preview.
        io.triggerActions();
        waitFor(() -> isRed(preview(activity.findViewById(R.id.surfaceView), 0.5f)));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idling and a 10 ms sleep, about five seconds, because GL rendering
        // runs on its own thread.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // Asserts once more, so a timeout fails the test instead of passing quietly.
        assertTrue(condition.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void play(int ms) {
        // Moves the main looper's clock forward, running every message that falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** The preview's colour at a point across its middle (0 = left edge, 1 = right edge). */
    private static int preview(GLTextureView view, float x) {
        // Copies the texture view's current frame into a new bitmap of the view's size.
        Bitmap frame = view.getBitmap(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        // Scaling by width - 1 lets x = 1 hit the last column instead of falling one pixel
        // outside.
        return frame.getPixel((int) (x * (view.getWidth() - 1)), view.getHeight() / 2);
    }

    private static boolean isRed(int c) {
        // The wide margins accept the blurring and scaling of the 220/30/30 photo colours.
        return Color.red(c) > 150 && Color.blue(c) < 80;
    }

    private static boolean isBlue(int c) {
        return Color.blue(c) > 150 && Color.red(c) < 80;
    }

    private MediaPlayer music() {
        // Needs at least one created player; switching tracks adds a new one, so the last is the
        // current one.
        return players.get(players.size() - 1);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void pick(int sheet, int position) {
        // Expects the sheet's content container to hold a RecyclerView as its first child, already
        // laid out so the item holder exists.
        ViewGroup content = activity.findViewById(sheet).findViewById(R.id.contentContainer);
        ((RecyclerView) content.getChildAt(0)).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void previewLoopsThePhotosWithTheDefaultTrackAndPausesWithTheScreen() throws Exception {
        open();
        GLTextureView view = activity.findViewById(R.id.surfaceView);
        // Opening the screen fills the music folder with 15 tracks.
        assertEquals(15, new File(StoragePaths.MUSIC_DIR).list().length);
        // 300 ms gives the music player time to start after the preview has begun.
        play(300);
        assertTrue(music().isPlaying());
        assertEquals(DataSource.toDataSource(DEFAULT_TRACK), shadowOf(music()).getDataSource());
        // Each photo stays on screen for about this long, so the preview has moved on to blue by
        // now and loops back to red next.
        play(2500);
        assertTrue(isBlue(preview(view, 0.5f)));
        play(2500);
        assertTrue(isRed(preview(view, 0.5f)));

        controller.pause();
        assertFalse(music().isPlaying());
        // While paused the preview is frozen, so it stays red even though the clock moves on.
        play(2500);
        assertTrue(isRed(preview(view, 0.5f)));
        controller.resume();
        assertTrue(music().isPlaying());
        play(2500);
        assertTrue(isBlue(preview(view, 0.5f)));
    }

    @Test
    public void transitionPickRebuildsTheMovieAndATapOnThePreviewFoldsTheSheet() throws Exception {
        open();
        GLTextureView view = activity.findViewById(R.id.surfaceView);
        BaseBottomSlideView sheet = activity.findViewById(R.id.transSelectedView);
        activity.findViewById(R.id.iv_cutto).performClick();
        assertTrue(sheet.isExtended());
        // The three action buttons hide while a sheet is open.
        assertFalse(shown(R.id.iv_cutto) || shown(R.id.iv_music) || shown(R.id.tv_save));
        play(2200);
        // Under the default transition, the left quarter is not red 2200 ms in.
        assertFalse(isRed(preview(view, 0.25f)));

        // Picking transition 4 rebuilds the movie, and the preview restarts on the first photo.
        pick(R.id.transSelectedView, 4);
        waitFor(() -> isRed(preview(view, 0.5f)));
        play(2200);
        assertTrue(isRed(preview(view, 0.25f)));
        // Under this transition, 2200 ms in, the frame is split with red on the left and blue on
        // the right.
        assertTrue(isBlue(preview(view, 0.75f)));

        view.performClick();
        assertFalse(sheet.isExtended());
        assertTrue(shown(R.id.iv_cutto) && shown(R.id.iv_music) && shown(R.id.tv_save));
    }

    @Test
    public void musicPickPlaysThatTrackAndMuteStopsIt() throws Exception {
        open();
        play(300);
        activity.findViewById(R.id.iv_music).performClick();
        assertTrue(((BaseBottomSlideView) activity.findViewById(R.id.musicSelectedView)).isExtended());
        assertFalse(shown(R.id.iv_cutto));
        // Picking item 2 starts a new player on music_lands.mp3 from the music folder.
        pick(R.id.musicSelectedView, 2);
        MediaPlayer track = music();
        assertEquals(DataSource.toDataSource(StoragePaths.MUSIC_DIR + "music_lands.mp3"), shadowOf(track).getDataSource());
        assertTrue(track.isPlaying());
        pick(R.id.musicSelectedView, 0);
        // Item 0 releases the current player and creates none, so music stays off.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(track).getState());
        assertEquals(track, music());

        // Dragging the open sheet most of the way down folds it.
        BaseBottomSlideView sheet = activity.findViewById(R.id.musicSelectedView);
        View slide = sheet.findViewById(R.id.slideLayout);
        // Dragging 90% of the sheet content's height down is past the point where the sheet folds.
        float down = ((ViewGroup) slide).getChildAt(0).getHeight() * 0.9f;
        slide.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        slide.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10 + down, 0));
        slide.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10 + down, 0));
        assertFalse(sheet.isExtended());
        assertTrue(shown(R.id.iv_cutto));
    }

    @Test
    public void saveAsksThenExportsTheMovieWithItsMusicAndOffersTheGallery() throws Exception {
        open();
        play(300);
        activity.findViewById(R.id.tv_save).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Saving asks only for read storage.
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        // The answer goes straight to the activity, as the system would deliver it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PERMISSION_GRANTED});
        idle();
        LoadingDialog loading = (LoadingDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The "saved" CommonDialog replaces the LoadingDialog as the latest dialog only once the
        // export has finished.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog);
        idle();
        assertFalse(loading.isShowing());
        // The loading dialog keeps the last progress it showed after it is dismissed.
        assertEquals("100%", ((TextView) loading.findViewById(R.id.tv_progress)).getText().toString());

        File[] saved = new File(StoragePaths.ALBUM_DIR).listFiles();
        assertEquals(1, saved.length);
        // The file name is made of digits alone, with an .mp4 extension.
        assertTrue(saved[0].getName().matches("\\d+\\.mp4"));
        // The saved movie is handed to the media scanner so the gallery can list it.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
        // The music first, then the centre of each of the 150 frames: red (V > U), later blue.
        byte[] movie = Files.readAllBytes(saved[0].toPath());
        // The fake muxer output is the raw music followed by three bytes for each of 150 frames.
        assertEquals(SOUND.length + 150 * 3, movie.length);
        assertArrayEquals(SOUND, Arrays.copyOf(movie, SOUND.length));
        // In frame 0 V beats U by more than 50, which marks red.
        assertTrue((movie[SOUND.length + 2] & 0xff) > (movie[SOUND.length + 1] & 0xff) + 50);
        // In frame 100 U beats V by more than 50, which marks blue.
        assertTrue((movie[SOUND.length + 100 * 3 + 1] & 0xff) > (movie[SOUND.length + 100 * 3 + 2] & 0xff) + 50);

        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("Saved to album", text(done.getWindow().getDecorView(), R.id.tv_content));
        // The done dialog hides its left button, leaving a single choice.
        assertEquals(View.GONE, done.findViewById(R.id.tv_leftBtn).getVisibility());
        done.findViewById(R.id.tv_right).performClick();
        // The right button opens a viewer for images.
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        assertFalse(done.isShowing());
    }

    @Test
    public void anExportThatCannotBeWrittenShowsAToast() throws Exception {
        open();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        // Creating ROOT_DIR first lets ALBUM_DIR be made as a plain file, so the export cannot
        // write a movie into it.
        new File(StoragePaths.ROOT_DIR).mkdirs();
        assertTrue(new File(StoragePaths.ALBUM_DIR).createNewFile());
        // Storage is already granted, so saving starts at once with no prompt.
        activity.findViewById(R.id.tv_save).performClick();
        waitFor(() -> "photo movie error!".equals(ShadowToast.getTextOfLatestToast()));
        // The loading dialog is dismissed after the failure as well.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backAsksFirstThenClosesAndReleasesTheMaker() throws Exception {
        open();
        play(300);
        // Back does not close the screen at once; it shows a confirming dialog.
        activity.onBackPressed();
        idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Cancel", text(ask.getWindow().getDecorView(), R.id.tv_leftBtn));
        assertEquals("Back", text(ask.getWindow().getDecorView(), R.id.tv_right));
        // Cancel only dismisses the dialog.
        ask.findViewById(R.id.tv_leftBtn).performClick();
        assertFalse(ask.isShowing());
        assertFalse(activity.isFinishing());

        // The back icon raises the same dialog.
        activity.findViewById(R.id.iv_back).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
        assertTrue(activity.isFinishing());
        // Closing releases the music player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music()).getState());
        // Runs the rest of the lifecycle so the screen's teardown also runs in the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void photoMakerFilterAndMovieTypeChangeThePreviewAndTheExport() throws Exception {
        // A plain host activity shows that PhotoMaker works without the make screen.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GLTextureView view = new GLTextureView(host);
        host.setContentView(view);
        // Lets the view attach and size itself before the maker is initialised on it.
        idle();
        PhotoMaker maker = new PhotoMaker();
        maker.setPhotoPaths(photos);
        // Photo paths must be set before init and refreshPreview.
        maker.init(host, view);
        maker.refreshPreview();
        waitFor(() -> isRed(preview(view, 0.5f)));
        play(2200);
        assertFalse(isRed(preview(view, 0.25f)));
        // selectMovieType(4) has the same split effect as transition 4 on the make screen.
        maker.selectMovieType(4);
        waitFor(() -> isRed(preview(view, 0.5f)));
        play(2200);
        assertTrue(isRed(preview(view, 0.25f)) && isBlue(preview(view, 0.75f)));

        maker.applyFilter(0);
        // 40 ms lets a fresh frame be drawn with the new filter.
        play(40);
        int gray = preview(view, 0.25f);
        // Filter 0 drains the colour: red, green and blue stay within 3 of each other.
        assertTrue(Math.abs(Color.red(gray) - Color.blue(gray)) < 3 && Math.abs(Color.red(gray) - Color.green(gray)) < 3);
        boolean[] finished = new boolean[1];
        maker.setListener(new PhotoMaker.PhotoMakerListener() {
            public void onProgress(int percent) {
            }

            public void onFinish(boolean success) {
                // The flag turns true only on success, so a failed export leaves waitFor to time
                // out.
                finished[0] = success;
            }
        });
        File out = new File(host.getCacheDir(), "gray.mp4");
        maker.recordVideo(out.getPath());
        waitFor(() -> finished[0]);
        byte[] movie = Files.readAllBytes(out.toPath());
        // Reads the export as 3-byte centre samples (Y, U, V) of each frame.
        for (int i = 0; i < movie.length; i += 3) {
            // U and V near 128 mean no colour, so every exported frame keeps the gray filter.
            assertTrue(Math.abs((movie[i + 1] & 0xff) - 128) < 3 && Math.abs((movie[i + 2] & 0xff) - 128) < 3);
        }

        maker.applyFaceuFilter("origin");
        play(40);
        // The "origin" filter brings the photo's own colours back.
        assertTrue(isRed(preview(view, 0.5f)));
        maker.applyFilter(1);
        // A filter is applied just before release; release must cope with it.
        maker.release();
    }
}
