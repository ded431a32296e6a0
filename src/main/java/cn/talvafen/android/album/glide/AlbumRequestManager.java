/*
 * Narrows Glide's request manager so every builder it returns is an AlbumRequestBuilder and its
 * stored default options are AlbumRequestOptions. The as method is the one place builders are
 * created. The base class's asBitmap, asDrawable, asGif, asFile, downloadOnly, download and load
 * variants all build through as, which is why each override here can cast the inherited result.
 * Default options set on the manager pass through setRequestOptions, which turns plain options
 * into the album subclass before storing them.
 */
package cn.talvafen.android.album.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.DrawableRes;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public class AlbumRequestManager extends RequestManager {
    public AlbumRequestManager(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @CheckResult
    @Override
    public AlbumRequestBuilder<File> asFile() {
        // The base asFile builds through as(File.class), so the result is already an
        // AlbumRequestBuilder; the cast only narrows the static type.
        return (AlbumRequestBuilder<File>) super.asFile();
    }

    @NonNull
    @CheckResult
    @Override
    public AlbumRequestBuilder<GifDrawable> asGif() {
        return (AlbumRequestBuilder<GifDrawable>) super.asGif();
    }

    @NonNull
    @CheckResult
    @Override
    public AlbumRequestBuilder<File> downloadOnly() {
        // downloadOnly is as(File.class) plus Glide's download-only options, so the builder comes
        // from the override below.
        return (AlbumRequestBuilder<File>) super.downloadOnly();
    }


    @NonNull
    @Override
    public synchronized AlbumRequestManager setDefaultRequestOptions(@NonNull RequestOptions options) {
        // The base method returns this, so the cast narrows the return type and keeps chained
        // calls on the album manager.
        return (AlbumRequestManager) super.setDefaultRequestOptions(options);
    }

    @Override
    protected void setRequestOptions(@NonNull RequestOptions options) {
        // Stored defaults are always AlbumRequestOptions: a plain RequestOptions is copied onto a
        // fresh album instance via apply, while an album instance is stored as it is.
        if (options instanceof AlbumRequestOptions) {
            super.setRequestOptions(options);
        } else {
            super.setRequestOptions(new AlbumRequestOptions().apply(options));
        }
    }

    @NonNull
    @CheckResult
    @Override
    public AlbumRequestBuilder<Drawable> asDrawable() {
        return (AlbumRequestBuilder<Drawable>)super.asDrawable();
    }

    @NonNull
    @CheckResult
    @Override
    public <ResourceType> AlbumRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // Every builder this manager creates starts here; it passes the manager's glide and
        // context fields and the manager itself, so the builder is bound to this manager.
        return new AlbumRequestBuilder<>(glide,this,resourceClass,this.context);
    }

    @NonNull
    @Override
    public synchronized AlbumRequestManager applyDefaultRequestOptions(@NonNull RequestOptions options) {
        // Unlike setDefaultRequestOptions, this merges the given options into the existing
        // defaults instead of replacing them.
        return (AlbumRequestManager) super.applyDefaultRequestOptions(options);
    }

    @NonNull
    @Override
    public AlbumRequestManager addDefaultRequestListener(RequestListener<Object> listener) {
        return (AlbumRequestManager) super.addDefaultRequestListener(listener);
    }

    @NonNull
    @CheckResult
    @Override
    public AlbumRequestBuilder<Bitmap> asBitmap() {
        return (AlbumRequestBuilder<Bitmap>) super.asBitmap();
    }

    @NonNull
    @CheckResult
    @Override
    public AlbumRequestBuilder<File> download(@Nullable Object model) {
        // download is downloadOnly followed by load(model), so the builder carries both the
        // download-only options and the model.
        return (AlbumRequestBuilder<File>) super.download(model);
    }

    @NonNull
    @CheckResult
    @Override
    public AlbumRequestBuilder<Drawable> load(@Nullable Bitmap bitmap) {
        // Like the other load overloads, this goes through asDrawable and so through as, which is
        // why the returned builder is an AlbumRequestBuilder and the cast holds.
        return (AlbumRequestBuilder<Drawable>) super.load(bitmap);
    }

    @NonNull
    @CheckResult
    @Override
    public AlbumRequestBuilder<Drawable> load(@Nullable Drawable drawable) {
        return (AlbumRequestBuilder<Drawable>) super.load(drawable);
    }

    @NonNull
    @CheckResult
    @Override
    public AlbumRequestBuilder<Drawable> load(@Nullable String string) {
        return (AlbumRequestBuilder<Drawable>) super.load(string);
    }

    @NonNull
    @CheckResult
    @Override
    public AlbumRequestBuilder<Drawable> load(@Nullable Uri uri) {
        return (AlbumRequestBuilder<Drawable>) super.load(uri);
    }

    @NonNull
    @CheckResult
    @Override
    public AlbumRequestBuilder<Drawable> load(@Nullable File file) {
        return (AlbumRequestBuilder<Drawable>) super.load(file);
    }

    @NonNull
    @CheckResult
    @Override
    public AlbumRequestBuilder<Drawable> load(@Nullable @RawRes @DrawableRes Integer resourceId) {
        return (AlbumRequestBuilder<Drawable>) super.load(resourceId);
    }

    @CheckResult
    @Deprecated
    @Override
    public AlbumRequestBuilder<Drawable> load(@Nullable URL url) {
        return (AlbumRequestBuilder<Drawable>) super.load(url);
    }

    @NonNull
    @CheckResult
    @Override
    public AlbumRequestBuilder<Drawable> load(@Nullable byte[] model) {
        return (AlbumRequestBuilder<Drawable>) super.load(model);
    }

    @NonNull
    @CheckResult
    @Override
    public AlbumRequestBuilder<Drawable> load(@Nullable Object model) {
        return (AlbumRequestBuilder<Drawable>) super.load(model);
    }
}
