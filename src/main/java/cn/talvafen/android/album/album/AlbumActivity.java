/*
 * Album host screen with a light gray status bar that loads the main layout and, on first creation
 * only, places an AlbumFragment in its container; it has no presenter, data setup or listeners of
 * its own.
 */
package cn.talvafen.android.album.album;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.talvafen.android.album.R;
import cn.talvafen.android.album.album.fragment.AlbumFragment;
import cn.talvafen.android.album.base.BaseActivity;
import cn.talvafen.android.base.annotation.StatusBarStyle;
import cn.talvafen.android.base.mvp.IPresenter;

@StatusBarStyle(color = 0xffF6F6F6)
public class AlbumActivity extends BaseActivity {

    /**
     * Read when the activity object is constructed, and used in onCreate to add the first
     * fragment.
     */
    private FragmentManager fragmentManager = getSupportFragmentManager();

    @Override
    protected IPresenter createPresenter() {
        return null;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The layout must already be set so that fl_container exists when the fragment goes into
        // it. On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fl_container, new AlbumFragment());
            // commit schedules the add rather than running it at once, so the fragment is attached
            // after this transaction is executed on the main thread.
            transaction.commit();
        }
    }

    @Override
    protected void initListener() {

    }
}
