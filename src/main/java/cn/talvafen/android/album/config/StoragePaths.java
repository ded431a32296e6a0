/*
 * Fixed folders under the external storage root, computed once when the class loads, plus the key
 * and name of the all-media folder that MediaLoader builds.
 */
package cn.talvafen.android.album.config;

import android.os.Environment;

public class StoragePaths {
    public static final String MUSIC_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/soul/musics/";
    public static final String ALBUM_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/soul/albums/";
    public static final String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/soul/";
    public static final String RECENTS = "Recents";
}
