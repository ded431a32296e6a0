package cn.talvafen.android.base.utils;

import android.media.MediaScannerConnection;

import cn.talvafen.android.base.app.MartianApp;

public class MediaStoreUtils {
    /**
     * Has the media scanner register a file with the media store so gallery apps list it. The
     * scanner reads the size and orientation from the file itself, so the three values are not
     * needed for it.
     */
    public static void addImage(String path, int width, int height, int orientation) {
        MediaScannerConnection.scanFile(MartianApp.getInstance(), new String[]{path}, null, null);
    }
}
