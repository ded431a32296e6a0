/*
 * Typed subclass of Glide's RequestBuilder that overrides nothing and passes all four constructor
 * arguments straight to the base class, so its requests keep Glide's standard loading behaviour.
 */
package cn.talvafen.android.album.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * Request builder made by {@link AlbumRequestManager}.
 */
public class AlbumRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {
    public AlbumRequestBuilder(@NonNull Glide glide, @NonNull RequestManager requestManager,
                               @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }
}
