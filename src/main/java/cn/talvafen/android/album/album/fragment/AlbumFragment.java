/*
 * Media picker screen that shows photos in a four-column grid, lets the user switch folders
 * through a list that slides down from the top, and shows thumbnails of the current selection in a
 * bottom bar. loadMedia scans images into folders, puts Recents first and returns the Recents
 * media. initFolderList then runs on the main thread: it inflates the folder list stub, builds the
 * animators and loads the first folder into the grid. The album name and close buttons toggle the
 * folder list, and the make-video button sends the selection to AlbumMakeActivity.
 */
package cn.talvafen.android.album.album.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;

import cn.talvafen.android.album.R;
import cn.talvafen.android.album.album.AlbumMakeActivity;
import cn.talvafen.android.album.album.MediaPickerFragment;
import cn.talvafen.android.album.album.adapter.FolderAdapter;
import cn.talvafen.android.album.album.bean.Media;
import cn.talvafen.android.album.album.bean.MediaListWrapper;
import cn.talvafen.android.album.album.bean.PhotoFolder;
import cn.talvafen.android.album.config.StoragePaths;
import cn.talvafen.android.album.glide.GlideHelper;
import cn.talvafen.android.album.media.MediaLoader;
import cn.talvafen.android.base.mvp.BasePresenter;
import cn.talvafen.android.base.utils.ActivityUtils;
import cn.talvafen.android.base.utils.DensityUtils;
import cn.talvafen.android.base.utils.ScreenUtils;
import cn.talvafen.android.base.utils.RxUtils;

import com.jude.easyrecyclerview.EasyRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlbumFragment extends MediaPickerFragment implements View.OnClickListener {
    private TextView countView;
    private ConstraintLayout bottomLayout;
    private TextView albumNameView;
    private ListView folderListView;
    private ViewStub folderStub;
    private ImageView arrowImage;

    /**
     * True while the folder list is open; toggleFolderList reads it to pick the animator to run,
     * then flips it.
     */
    private boolean folderListShown = false;


    private FolderAdapter folderAdapter;
    /**
     * Filled with animations by animateFolderList; toggleFolderList only starts these sets.
     */
    private AnimatorSet showAnimator = new AnimatorSet();
    private AnimatorSet hideAnimator = new AnimatorSet();

    /**
     * Shared with folderAdapter by reference; loadMedia appends to it and puts Recents at index 0.
     */
    List<PhotoFolder> folders = new ArrayList<>();
    private TextView makeVideoView;
    private LinearLayout thumbContainer;

    /**
     * Rebuilds the bottom thumbnail strip on every selection change, giving each selected item a
     * 56dp square, center-cropped image with a 1dp margin on each side.
     */
    private void refreshThumbs() {
        // Clearing first keeps the strip matching the selection instead of adding duplicate
        // thumbnails.
        thumbContainer.removeAllViews();
        for (Media selectedMediaItem : selectedMedia) {
            ImageView thumb = new ImageView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) DensityUtils.dpToPx(56.0F), (int) DensityUtils.dpToPx(56.0F));
            params.setMargins((int) DensityUtils.dpToPx(1.0F), 0, (int) DensityUtils.dpToPx(1.0F), 0);
            GlideHelper.with(thumb).load(selectedMediaItem.path).into(thumb);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbContainer.addView(thumb, params);
        }
    }

    /**
     * Builds the show and hide animations. On show, the list slides down from one screen height
     * above its place to zero offset while the dim view fades from alpha 0 to 0.7. Hide reverses
     * both, and each set runs for 300 ms with linear timing.
     */
    private void animateFolderList(View dimView) {
        int screenHeight = ScreenUtils.getScreenHeight(getContext());
        ObjectAnimator alphaOpenAnimator = ObjectAnimator.ofFloat(dimView, "alpha", 0, 0.7f);
        ObjectAnimator alphaCloseAnimator = ObjectAnimator.ofFloat(dimView, "alpha", 0.7f, 0);
        // Starting a full screen height above keeps the list off screen whatever its own height
        // is.
        ObjectAnimator translateOpenAnimator = ObjectAnimator.ofFloat(folderListView, "translationY", -screenHeight, 0);
        ObjectAnimator translateCloseAnimator = ObjectAnimator.ofFloat(folderListView, "translationY", 0f, -screenHeight);
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        showAnimator.play(translateOpenAnimator).with(alphaOpenAnimator);
        showAnimator.setDuration(300);
        showAnimator.setInterpolator(linearInterpolator);
        hideAnimator.play(translateCloseAnimator).with(alphaCloseAnimator);
        hideAnimator.setDuration(300);
        hideAnimator.setInterpolator(linearInterpolator);
    }

    @Override
    protected void onSelectionChanged() {
        // With nothing selected the whole bar is hidden; otherwise the count is shown, for example
        // "(3)".
        if (selectedMedia.size() > 0) {
            bottomLayout.setVisibility(View.VISIBLE);
            countView.setText(String.format("(%d)", selectedMedia.size()));
            // With one item selected the bar shows, but make-video stays disabled until at least
            // two items are selected.
            makeVideoView.setEnabled(selectedMedia.size() > 1);
        } else {
            bottomLayout.setVisibility(View.GONE);
        }
        refreshThumbs();
    }

    /**
     * Scans images into folders, fills the shared folders list and returns the media of the
     * Recents folder as the first data.
     */
    @Override
    protected List<Media> loadMedia() {
        Map<String, PhotoFolder> folderMap = MediaLoader.scanImages(getHostContext());
        Set<String> keySet = folderMap.keySet();
        for (String key : keySet) {
            // The "Recents" folder is always listed first
            if (StoragePaths.RECENTS.equals(key)) {
                folders.add(0, folderMap.get(key));
            } else {
                folders.add(folderMap.get(key));
            }
        }
        // initFolderList inflates and touches views, so it is posted to the main thread.
        RxUtils.runOnMainThread(aVoid -> {
            initFolderList();
        });
        // Expects folderMap to hold a RECENTS entry, whose media list becomes the result.
        return folderMap.get(StoragePaths.RECENTS).getPhotoList();
    }

    @Override
    protected EasyRecyclerView createRecyclerView() {
        return (EasyRecyclerView) viewFinder.getView(R.id.rv_photo);
    }

    /**
     * Must run once, after loadMedia has filled folders. A ViewStub can be inflated only once, and
     * folders.get(0) needs a non-empty list.
     */
    public void initFolderList() {
        folderStub.inflate();
        View dimView = viewFinder.getView(R.id.dim_layout);
        folderListView = (ListView) viewFinder.getView(R.id.listview_floder);
        folderAdapter = new FolderAdapter(getContext(), folders);
        folderListView.setAdapter(folderAdapter);
        // A folder click flips the folder's selected flag, shows its name as the title, loads its
        // media into the grid and closes the list.
        folderListView.setOnItemClickListener((parent, view, position, id) -> {
            PhotoFolder folder = folders.get(position);
            folder.setIsSelected(!folder.isSelected());
            albumNameView.setText(folder.getName());
            folderAdapter.notifyDataSetChanged();
            // The grid gets a new ArrayList, so the folder's own list object is never handed to
            // the adapter.
            ArrayList<Media> photoList = new ArrayList<>(folder.getPhotoList());
            adapter.setData(photoList);
            toggleFolderList();
        });
        animateFolderList(dimView);
        // Opens on folders[0] for both the title and the grid, which is Recents whenever the scan
        // returned it.
        albumNameView.setText(folders.get(0).getName());
        folderAdapter.notifyDataSetChanged();
        ArrayList<Media> photoList = new ArrayList<>(folders.get(0).getPhotoList());
        adapter.setData(photoList);
        // Places the list one screen height above and makes the dim view transparent, so the
        // closed state matches the first frame of showAnimator.
        int screenHeight = ScreenUtils.getScreenHeight(getContext());
        folderListView.setTranslationY(-screenHeight);
        dimView.setAlpha(0f);
    }

    /**
     * Swaps the arrow icon and runs the matching animator; folderListShown changes as soon as the
     * animation starts, not when it ends.
     */
    public void toggleFolderList() {
        if (folderListShown) {
            arrowImage.setImageResource(R.drawable.icon_camera_all);
            hideAnimator.start();
            folderListShown = false;
        } else {
            arrowImage.setImageResource(R.drawable.icon_camera_list);
            // folderAdapter stays null until initFolderList has run.
            if (folderAdapter != null) {
                folderAdapter.notifyDataSetChanged();
            }
            showAnimator.start();
            folderListShown = true;
        }
    }

    /**
     * Looks up and wires the views after the parent's setup; only the close, album name and
     * make-video views get click handlers here.
     */
    @Override
    protected void initViews(View view) {
        super.initViews(view);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        viewFinder.setOnClickListener(R.id.close, this);
        viewFinder.setOnClickListener(R.id.album_name, this);
        albumNameView = (TextView) viewFinder.getView(R.id.album_name);
        // The folder list lives in a ViewStub that initFolderList inflates, so folderListView
        // stays null until then.
        folderStub = (ViewStub) viewFinder.getView(R.id.folder_stub);
        bottomLayout = (ConstraintLayout) viewFinder.getView(R.id.bottomLayout);
        arrowImage = (ImageView) viewFinder.getView(R.id.arrowImg);
        countView = (TextView) viewFinder.getView(R.id.tv_count);
        makeVideoView = (TextView) viewFinder.getView(R.id.tv_make_video);
        makeVideoView.setOnClickListener(this);
        thumbContainer = (LinearLayout) viewFinder.getView(R.id.ll_thumb_container);
    }


    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    /**
     * Close first dismisses an open folder list and finishes the screen only when the list is
     * already closed.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.album_name) {
            toggleFolderList();
        } else if (id == R.id.close) {
            if (folderListShown) {
                toggleFolderList();
            } else {
                finish();
            }
        } else if (id == R.id.tv_make_video) {
            // The selection goes to AlbumMakeActivity as the "medias" extra, inside a Serializable
            // wrapper.
            MediaListWrapper wrapper = new MediaListWrapper();
            wrapper.medias = selectedMedia;
            ActivityUtils.start(AlbumMakeActivity.class, intent -> intent.putExtra("medias", wrapper));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_album;
    }
}
