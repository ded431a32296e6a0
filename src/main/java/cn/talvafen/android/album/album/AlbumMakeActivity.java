/*
 * Editor screen that turns the picked media into a photo movie: it reads the media list from the
 * launching intent, gives their paths to a PhotoMaker that previews on a GL texture view, and lets
 * two slide-up panels change the transition type and background music. The PhotoMaker follows the
 * activity: paused and resumed with it and released in finish. Saving first asks for storage read
 * permission, then records an MP4 into the album folder while a progress dialog is shown, and on
 * success offers to open a gallery. Bundled music files are copied from assets to storage on a
 * background thread.
 */
package cn.talvafen.android.album.album;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import cn.talvafen.android.album.R;
import cn.talvafen.android.album.album.bean.Media;
import cn.talvafen.android.album.album.bean.MediaListWrapper;
import cn.talvafen.android.album.album.views.MusicSelectedView;
import cn.talvafen.android.album.album.views.TransformSelectedView;
import cn.talvafen.android.album.base.BaseActivity;
import cn.talvafen.android.album.base.dialog.CommonDialog;
import cn.talvafen.android.album.config.StoragePaths;
import cn.talvafen.android.album.media.MediaLoader;
import cn.talvafen.android.album.views.loading.LoadingDialog;
import cn.talvafen.android.album.views.slidebottom.ShortSlideListener;
import cn.talvafen.android.base.annotation.StatusBarStyle;
import cn.talvafen.android.base.mvp.IPresenter;
import cn.talvafen.android.base.runtimepermissions.PermissionCallback;
import cn.talvafen.android.base.runtimepermissions.PermissionManager;
import cn.talvafen.android.base.utils.MediaStoreUtils;
import cn.talvafen.android.base.utils.SystemUtils;
import cn.talvafen.android.base.utils.RxUtils;
import cn.talvafen.android.svideoedit.PhotoMaker;

import com.hw.photomovie.render.GLTextureView;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@StatusBarStyle(show = false)
public class AlbumMakeActivity extends BaseActivity implements View.OnClickListener, ShortSlideListener {

    /**
     * Media passed in the "medias" intent extra; set in initData and walked by startMovie for
     * their paths.
     */
    private List<Media> mediaList;
    /**
     * Preview and recording engine: created with the activity, bound to the GL view in startMovie
     * and released in finish.
     */
    private PhotoMaker photoMaker = new PhotoMaker();
    private MusicSelectedView musicSelectedView;
    private TransformSelectedView transformSelectedView;
    private GLTextureView photoMovieView;
    // The permission manager holds callbacks weakly, so this screen keeps the save callback.
    private PermissionCallback saveCallback;
    
    /**
     * Every explicit close of this screen goes through here (the Back confirm dialog calls it), so
     * the GL view is paused and the engine released after the normal finish.
     */
    @Override
    public void finish() {
        super.finish();
        photoMovieView.onPause();
        photoMaker.release();
    }

    /**
     * Created in initData; showLoading recreates it if it is null.
     */
    private LoadingDialog loadingDialog;
    /**
     * Does nothing when the dialog does not exist or is already hidden, so onFinish can call it
     * unconditionally.
     */
    private void dismissLoading() {
        if(loadingDialog!=null && loadingDialog.isShowing()){
           loadingDialog.dismiss();
        }
    }

    /**
     * Back never leaves directly: it opens a confirm dialog whose right button calls finish.
     */
    @Override
    public void onBackPressed() {
        new CommonDialog(this)
                .setBtnTexts("Cancel", "Back")
                .setContentText("If go back now，your current edits\nwill be discarded，still go back?")
                .setRightClickListener(this::finish)
                .show();

    }

    /**
     * Handles taps from the four toolbar controls and the preview surface, all registered in
     * initData.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Tapping the preview closes whichever panel is open, since toggle on an extended
            // panel folds it.
            case R.id.surfaceView:
                if(transformSelectedView.isExtended()){
                    transformSelectedView.toggle();
                }
                if(musicSelectedView.isExtended()){
                    musicSelectedView.toggle();
                }

            break;
            case R.id.iv_cutto:
                transformSelectedView.toggle();
            break;
            case R.id.iv_music:
                musicSelectedView.toggle();
            break;
            case R.id.iv_back:
                onBackPressed();
            break;
            // A denial leaves the screen as it is; only a grant leads to makePhotoMovie.
            case R.id.tv_save:
                PermissionManager.getInstance().requestPermissions(this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, saveCallback = new PermissionCallback() {
                    @Override
                    public void onAllGranted() {
                        makePhotoMovie();
                    }

                    @Override
                    public void onDenied(String permission) {

                    }
                });
            break;
        }

    }

    /**
     * Called when a panel extends: the three toolbar buttons are hidden while it is open, and
     * onFold shows them again.
     */
    @Override
    public void onExtend() {
        viewHelper.setVisible(R.id.iv_cutto,false);
        viewHelper.setVisible(R.id.iv_music,false);
        viewHelper.setVisible(R.id.tv_save,false);
    }

    @Override
    public void onFold() {
        viewHelper.setVisible(R.id.iv_cutto,true);
        viewHelper.setVisible(R.id.iv_music,true);
        viewHelper.setVisible(R.id.tv_save,true);
    }


    /**
     * The GL view and the engine are paused together with the activity and resumed together in
     * onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        photoMovieView.onPause();
        photoMaker.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        photoMovieView.onResume();
        photoMaker.resume();
    }

    /**
     * Order matters: views are looked up only after setContentView, and the media list is read
     * from the intent before startMovie uses it.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_album_make);
        photoMovieView = (GLTextureView) viewHelper.getView(R.id.surfaceView);
        musicSelectedView = (MusicSelectedView) viewHelper.getView(R.id.musicSelectedView);
        transformSelectedView = (TransformSelectedView) viewHelper.getView(R.id.transSelectedView);
        viewHelper.setOnClickListener(R.id.iv_cutto,this);
        viewHelper.setOnClickListener(R.id.iv_music,this);
        viewHelper.setOnClickListener(R.id.tv_save,this);
        viewHelper.setOnClickListener(R.id.iv_back,this);
        photoMovieView.setOnClickListener(this);
        // Choosing a transition only passes its type to the engine; the preview picks it up from
        // there.
        transformSelectedView.setOnTransSelectedLitener(type -> {
            photoMaker.setMovieType(type);
        });
        transformSelectedView.setShortSlideListener(this);
        musicSelectedView.setShortSlideListener(this);
        musicSelectedView.setOnMusicSelectedLitener(musicItem -> {
            // A music entry with no asset name means "no music", so playback is stopped and
            // nothing else happens.
            if(musicItem.assetName == null){
                photoMaker.stopMusic();
                return;
            }
            // The track is applied only if its file already exists under ROOT_DIR; otherwise the
            // asset copy is started again and this selection has no effect.
            String path = StoragePaths.ROOT_DIR + musicItem.assetName;
            if(new File(path).exists()){
                photoMaker.setBackgroundMusic(path);
            }else {
                prepareMusicFiles();// 有可能有坑  防止用户瞎操作，没有抓取成功文件。
            }
        });

        // If the extra is missing, the cast yields null and reading medias throws a
        // NullPointerException.
        mediaList = ((MediaListWrapper)getIntent().getSerializableExtra("medias")).medias;
        loadingDialog = new LoadingDialog(this);
        prepareMusicFiles();
        startMovie();
    }


    /**
     * Runs on a background thread: creates ROOT_DIR, then MUSIC_DIR, logging each mkdir result,
     * then copies the "musics" asset folder into MUSIC_DIR. mkdir makes one level only, so the
     * parent has to be created before the child.
     */
    private void prepareMusicFiles() {
        RxUtils.runInBackground(target -> {
            if(!new File(StoragePaths.ROOT_DIR).exists()){
                Logger.e("b = "+new File(StoragePaths.ROOT_DIR).mkdir());

            }
            if(!new File(StoragePaths.MUSIC_DIR).exists()){
                Logger.e("b = "+new File(StoragePaths.MUSIC_DIR).mkdir());
            }



            MediaLoader.copyAssets(this,"musics",StoragePaths.MUSIC_DIR);
        });
    }

    /**
     * Each save writes a new file, because the name comes from the current time in milliseconds;
     * the folders are created the same way as in prepareMusicFiles.
     */
    private void makePhotoMovie(){
        showLoading();
        String videoPath = StoragePaths.ALBUM_DIR+System.currentTimeMillis()+".mp4";

        if(!new File(StoragePaths.ROOT_DIR).exists()){
            Logger.e("b = "+new File(StoragePaths.ROOT_DIR).mkdir());

        }
        if(!new File(StoragePaths.ALBUM_DIR).exists()){
            Logger.e("b = "+new File(StoragePaths.ALBUM_DIR).mkdir());
        }
        // The listener is installed before recordVideo, so this recording's progress and finish
        // events reach it.
        photoMaker.setListener(new PhotoMaker.PhotoMakerListener() {
            @Override
            public void onFinish(boolean success) {
                // The dialog is hidden whether or not the recording succeeded.
                dismissLoading();
                if(success){
                    MediaStoreUtils.addImage(videoPath,0,0,0);

                    new CommonDialog(AlbumMakeActivity.this)
                            .setBtnTexts(new String[]{"Go to the albums"})
                            .setContentText("Saved to album")
                            .setRightClickListener(() -> {
                                // startActivity throws when no app can handle the image view
                                // intent, which leads to the fallback in the catch block.
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setType("image/*");
                                    startActivity(intent);
                                }catch (Exception e){
                                    // Fall back to launching the MIUI gallery directly
                                    if(SystemUtils.isMiui()){
                                        Intent i = new Intent();
                                        ComponentName componentName = new ComponentName("com.miui.gallery", "com.miui.gallery.activity.HomePageActivity");
                                        i.setAction(Intent.ACTION_MAIN);
                                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        i.setComponent(componentName);
                                        startActivity(i);
                                    }
                                }

                            }).show();
                }else {
                    // On failure only a toast is shown and the editor stays open.
                    Toast.makeText(getApplicationContext(), "photo movie error!", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onProgress(int progress) {
                // Dialog work from progress is posted to the UI thread. showLoading shows the
                // dialog again if it was dismissed.
                runOnUiThread(() -> {
                    showLoading();
                    loadingDialog.setProgress(progress);
                });
            }
        });

        photoMaker.recordVideo(videoPath);
    }


    /**
     * Paths are added in the same order as mediaList, then the engine is bound to the GL view and
     * the first preview is drawn. The default track is set 300 ms later through a Handler on the
     * main thread's looper, since initData runs there.
     */
    private void startMovie() {
        ArrayList<String> mediaPathList = new ArrayList<>();
        for(Media media:mediaList){
            mediaPathList.add(media.path);
        }
        photoMaker.setPhotoPaths(mediaPathList);
        photoMaker.init(this,photoMovieView);
        photoMaker.refreshPreview();
        new Handler().postDelayed(()->photoMaker.setBackgroundMusic(StoragePaths.ROOT_DIR+"musics/music_strawberries.mp3"),300);
    }

    @Override
    protected void initListener() {
    }

    /**
     * Creates the dialog if needed and shows it only when hidden, so repeated onProgress calls do
     * not show it twice.
     */
    private void showLoading() {
        if(loadingDialog == null){
            loadingDialog = new LoadingDialog(this);
        }
        if(!loadingDialog.isShowing()){
            loadingDialog.show();
        }
    }

    @Override
    protected IPresenter createPresenter() {
        return null;
    }

    @Override
    public void onShortSlide(float distance) {
        // A drag too short to toggle would leave the sheet where it was dropped: fold it.
        if(transformSelectedView.isExtended()) transformSelectedView.fold();
        if(musicSelectedView.isExtended()) musicSelectedView.fold();
    }
}
