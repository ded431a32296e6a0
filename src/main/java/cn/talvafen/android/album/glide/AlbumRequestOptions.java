package cn.talvafen.android.album.glide;

import com.bumptech.glide.request.RequestOptions;

/**
 * Default request options of {@link AlbumRequestManager}.
 */
public class AlbumRequestOptions extends RequestOptions {
}
