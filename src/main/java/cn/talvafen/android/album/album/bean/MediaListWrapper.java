/*
 * Wraps a media list in one Serializable object so it can be sent as an intent extra.
 */
package cn.talvafen.android.album.album.bean;

import java.io.Serializable;
import java.util.List;

public class MediaListWrapper implements Serializable {
    public List<Media> medias;
}
