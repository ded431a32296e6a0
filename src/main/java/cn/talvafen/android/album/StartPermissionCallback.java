/*
 * Permission result handler for the start screen: once all requested permissions are granted it
 * opens the album screen and closes the start screen, while a denial does nothing.
 */
package cn.talvafen.android.album;

import cn.talvafen.android.album.album.AlbumActivity;
import cn.talvafen.android.base.runtimepermissions.PermissionCallback;
import cn.talvafen.android.base.utils.ActivityUtils;

class StartPermissionCallback extends PermissionCallback{
    final StartActivity activity;

    StartPermissionCallback(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAllGranted() {
        ActivityUtils.start(AlbumActivity.class);
        activity.finish();
    }

    @Override
    public void onDenied(String permission) {

    }
}
