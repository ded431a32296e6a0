/*
 * Serializable record of a music choice: an asset name, a music name and the resource id of its
 * cover image.
 */
package cn.talvafen.android.album.album.bean;

import java.io.Serializable;

public class AlbumMusic implements Serializable {
    public String assetName;
    public String musicName;
    public int coverResId;

    public AlbumMusic(String assetName, String musicName, int coverResId) {
        this.assetName = assetName;
        this.musicName = musicName;
        this.coverResId = coverResId;
    }
}
