/*
 * Entry screen with a light status bar that shows the start layout and, when the take-photo button
 * is tapped, requests external storage read and write permissions, handing the result to a
 * StartPermissionCallback that opens the album screen.
 */
package cn.talvafen.android.album;

import android.Manifest;
import android.os.Bundle;

import cn.talvafen.android.album.base.BaseActivity;
import cn.talvafen.android.base.annotation.StatusBarStyle;
import cn.talvafen.android.base.mvp.IPresenter;
import cn.talvafen.android.base.runtimepermissions.PermissionManager;

@StatusBarStyle(color = 0xffeaeaea)
public class StartActivity extends BaseActivity{
    // The permission manager holds callbacks weakly, so this screen keeps the latest one.
    private StartPermissionCallback permissionCallback;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_start);
    }

    @Override
    protected void initListener() {
        // Each tap builds a new callback and overwrites the field, so only the most recent
        // request's callback stays referenced.
        viewHelper.setOnClickListener(R.id.tv_take_photo, view -> {
            PermissionManager.getInstance().requestPermissions(this,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, permissionCallback = new StartPermissionCallback(this));
        });
    }

    @Override
    protected IPresenter createPresenter() {
        // This screen has no MVP logic, so no presenter is created.
        return null;
    }
}
