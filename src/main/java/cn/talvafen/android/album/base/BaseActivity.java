/*
 * Gives every screen one onCreate sequence. After the framework's setup, it reads the concrete
 * class's StatusBarStyle and adjusts the window, creates the presenter, and then calls initData
 * and initListener in that order. Because of that order, both methods can use the presenter.
 * Permission results go to the shared PermissionManager after the framework has handled them.
 */
package cn.talvafen.android.album.base;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import cn.talvafen.android.base.annotation.StatusBarStyle;
import cn.talvafen.android.base.mvp.IPresenter;
import cn.talvafen.android.base.runtimepermissions.PermissionManager;
import cn.talvafen.android.base.view.ViewFinder;

/**
 * Base screen: applies the class's {@link StatusBarStyle}, then sets itself up in
 * {@link #initData(Bundle)} and {@link #initListener()}, and hands permission results to the
 * {@link PermissionManager}.
 */
public abstract class BaseActivity extends FragmentActivity {
    /**
     * Searches the window on each call rather than once, so it can be created with the field,
     * before initData sets the content view.
     */
    protected final ViewFinder viewHelper = new ViewFinder(this::findViewById);
    protected IPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the runtime subclass. A class without the annotation keeps the theme's status
        // bar as it is.
        StatusBarStyle style = getClass().getAnnotation(StatusBarStyle.class);
        if (style != null) {
            Window window = getWindow();
            // The window must draw the system bar backgrounds for setStatusBarColor to take
            // effect.
            if (style.show()) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(style.color());
            } else {
                // With show false the status bar is hidden and color is not used.
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        presenter = createPresenter();
        initData(savedInstanceState);
        initListener();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not passed on. The manager receives only the permissions and their
        // grant results.
        PermissionManager.getInstance().onRequestPermissionsResult(permissions, grantResults);
    }

    protected abstract void initData(Bundle savedInstanceState);

    protected abstract void initListener();

    protected abstract IPresenter createPresenter();
}
