/*
 * Robolectric tests of the album picker screen, run against twelve PNG photos inserted into the
 * shadow MediaStore before each test. setUp routes RxJava's io scheduler to a TestScheduler, so
 * the media scan waits until a test calls triggerActions, and tearDown restores the default.
 * openAlbum must run first, because it sets the activity and grid fields that the other helpers
 * read. The tests cover the four-column grid, the folder list that slides open and shut, numbered
 * picks capped at ten, the two-step close button, and a bare MediaPickerFragment subclass.
 */
package cn.talvafen.android.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.talvafen.android.album.album.AlbumActivity;
import cn.talvafen.android.album.album.MediaPickerFragment;
import cn.talvafen.android.album.album.bean.Media;
import cn.talvafen.android.album.album.bean.Photo;
import cn.talvafen.android.album.album.fragment.AlbumFragment;
import cn.talvafen.android.base.mvp.BasePresenter;

import com.jude.easyrecyclerview.EasyRecyclerView;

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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {
    /**
     * Work posted to this scheduler runs only on triggerActions, which lets openAlbum see the
     * loading view before the scan has run.
     */
    private final TestScheduler io = new TestScheduler();
    private AlbumActivity activity;
    private RecyclerView grid;

    @Before
    public void setUp() throws Exception {
        // Every lookup of Schedulers.io() now returns the test scheduler, until tearDown calls
        // reset.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        // 11 photos in the camera folder (newest taken last) and one older one in another folder.
        addPhoto("Pictures/Trips/", "trip.png", 1);
        for (int i = 0; i < 11; i++) {
            // The camera photos are taken at times 10 to 20 and the trip photo at 1, so Recents
            // holds 12 photos across two real folders.
            addPhoto("DCIM/Camera/", "cam" + i + ".png", 10 + i);
        }
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    /**
     * Inserts a MediaStore row and writes a real 8x8 PNG at the path the row reports, so the
     * thumbnail loader has a file it can decode.
     */
    private static void addPhoto(String dir, String name, long taken) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, taken);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File file;
        // The file path comes from the DATA column of the new row, not from dir and name.
        try (Cursor row = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            row.moveToFirst();
            file = new File(row.getString(0));
        }
        // The folders under the reported path may not exist yet, and FileOutputStream would fail
        // without them.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb((int) taken * 20, 90, 160));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Opens the album screen and lets the scan run; returns the loading view seen before it. */
    private View openAlbum() {
        // setup() takes the activity through create, start and resume, so the fragment and its
        // views exist.
        activity = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fl_container);
        assertTrue(fragment instanceof AlbumFragment);
        ViewGroup root = (ViewGroup) fragment.getView();
        // This relies on the progress bar being the last child of the fragment's root view, which
        // the next two asserts check.
        View loading = root.getChildAt(root.getChildCount() - 1);
        assertTrue(loading instanceof ProgressBar);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // triggerActions runs the queued scan on the test thread, and idling the main looper then
        // delivers the results it posted back to the UI.
        io.triggerActions();
        ShadowLooper.idleMainLooper();
        // The grid is read only after the scan, once the adapter has been filled.
        grid = ((EasyRecyclerView) activity.findViewById(R.id.rv_photo)).getRecyclerView();
        return loading;
    }

    /**
     * Polls up to 200 times with 20 ms sleeps, about four seconds in all, and idles the main
     * looper each time. This waits for work finished on other threads, such as image decoding,
     * then fails if the condition still does not hold.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View cell(int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so this
        // expects every cell to be bound.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int position) {
        cell(position).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String badge(int position) {
        return ((TextView) cell(position).findViewById(R.id.checkmark)).getText().toString();
    }

    private int arrowIcon() {
        ImageView arrow = activity.findViewById(R.id.arrowImg);
        // The drawable's source resource id lets the tests compare the arrow directly with
        // R.drawable constants.
        return shadowOf(arrow.getDrawable()).getCreatedFromResId();
    }

    private void toggleFolders() {
        activity.findViewById(R.id.album_name).performClick();
        // Advancing the looper clock 400 ms lets the slide animation of the folder list finish
        // before anything is asserted.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    @Test
    public void albumScansTheMediaStoreIntoAFourColumnGridOfRecents() throws Exception {
        View loading = openAlbum();
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals("Recents", text(R.id.album_name));
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // 12 means the 11 camera photos plus the trip photo all appear under Recents.
        assertEquals(12, grid.getAdapter().getItemCount());
        waitFor(() -> ((ImageView) cell(0).findViewById(R.id.iv_media)).getDrawable() != null);
        // With nothing picked, the bottom bar stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.bottomLayout).getVisibility());
    }

    @Test
    public void folderListOpensAndPickingAFolderShowsItsPhotos() {
        openAlbum();
        toggleFolders();
        assertEquals(R.drawable.icon_camera_list, arrowIcon());
        ListView folders = activity.findViewById(R.id.listview_floder);
        // A translation of 0 means the folder list is fully slid into view.
        assertEquals(0f, folders.getTranslationY(), 0.01f);
        // 3 rows: Recents plus one row for each of the two photo folders.
        assertEquals(3, folders.getAdapter().getCount());
        View first = folders.getAdapter().getView(0, null, folders);
        assertEquals("Recents", ((TextView) first.findViewById(R.id.textview_floder_name)).getText().toString());
        assertEquals("12", ((TextView) first.findViewById(R.id.textview_photo_num)).getText().toString());

        // The folder holding the one older photo.
        int single = -1;
        String name = null;
        // The test does not assume any folder order; it finds the row whose count is "1", which
        // can only be the trip folder.
        for (int i = 0; i < 3; i++) {
            View row = folders.getAdapter().getView(i, null, folders);
            if ("1".equals(((TextView) row.findViewById(R.id.textview_photo_num)).getText().toString())) {
                single = i;
                name = ((TextView) row.findViewById(R.id.textview_floder_name)).getText().toString();
            }
        }
        // Clicks the row with a null view, using the row index as both position and id.
        folders.performItemClick(null, single, single);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(name, text(R.id.album_name));
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(R.drawable.icon_camera_all, arrowIcon());
        // After a folder is picked, the list slides back up above its shown position.
        assertTrue(folders.getTranslationY() < 0);
    }

    @Test
    public void picksAreNumberedInOrderUpToTen() {
        openAlbum();
        TextView makeVideo = activity.findViewById(R.id.tv_make_video);
        ViewGroup thumbs = activity.findViewById(R.id.ll_thumb_container);
        // The first pick shows the bottom bar with a count of one, while the make-video button
        // stays disabled.
        tap(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomLayout).getVisibility());
        assertEquals("(1)", text(R.id.tv_count));
        assertFalse(makeVideo.isEnabled());
        tap(1);
        tap(2);
        assertEquals("3", badge(2));
        // With three picks the make-video button becomes enabled.
        assertTrue(makeVideo.isEnabled());
        // Unpicking cell 0 clears its badge, and the later picks are renumbered in order: cell 1
        // goes from 2 to 1 and cell 2 from 3 to 2.
        tap(0);
        assertEquals("", badge(0));
        assertEquals("1", badge(1));
        assertEquals("2", badge(2));
        assertEquals("(2)", text(R.id.tv_count));
        assertEquals(2, thumbs.getChildCount());

        // The picks start at two (cells 1 and 2). Cells 3 to 10 bring the count to ten, so cell 10
        // gets badge 10, and the tap on cell 11 is refused, leaving it unbadged with ten
        // thumbnails.
        for (int i = 3; i < 12; i++) {
            tap(i);
        }
        assertEquals("(10)", text(R.id.tv_count));
        assertEquals("10", badge(10));
        assertEquals("", badge(11));
        assertEquals(10, thumbs.getChildCount());
    }

    @Test
    public void closeFirstFoldsAnOpenFolderListThenLeaves() {
        openAlbum();
        toggleFolders();
        // With the folder list open, the first close only folds the list back, which the arrow
        // icon shows; the second close finishes the activity.
        activity.findViewById(R.id.close).performClick();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(R.drawable.icon_camera_all, arrowIcon());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
    }

    /** The smallest picker: the album's layout, and one photo from its loading. */
    public static class OnePhotoPicker extends MediaPickerFragment {
        @Override protected int getLayoutId() { return R.layout.frag_album; }
        @Override protected BasePresenter createPresenter() { return null; }
        /**
         * viewFinder comes from the base class and looks views up in the inflated frag_album
         * layout.
         */
        @Override protected EasyRecyclerView createRecyclerView() { return (EasyRecyclerView) viewFinder.getView(R.id.rv_photo); }
        @Override protected List<Media> loadMedia() { return Collections.singletonList(new Photo("one.png", 1)); }
        @Override protected void onSelectionChanged() { }
    }

    @Test
    public void aPickerShowsWhatItLoadsAndARecreatedAlbumHoldsOneFragment() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its loading is already queued on io when
        // triggerActions runs.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new OnePhotoPicker()).commitNow();
        io.triggerActions();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((EasyRecyclerView) host.findViewById(R.id.rv_photo)).getRecyclerView().getAdapter().getItemCount());

        ActivityController<AlbumActivity> controller = Robolectric.buildActivity(AlbumActivity.class).setup();
        // recreate destroys the activity and rebuilds it from saved state. A single fragment
        // afterwards shows that the restored AlbumFragment is not joined by a second new one.
        controller.recreate();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }
}
