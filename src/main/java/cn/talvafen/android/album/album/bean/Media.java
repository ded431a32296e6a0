/*
 * Base class for photo and video items, holding the path, size and other shared fields plus a
 * MediaType tag. Equality compares only the path, so two items with the same path count as equal.
 */
package cn.talvafen.android.album.album.bean;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class Media implements Serializable {
    @Retention(RetentionPolicy.SOURCE)
    public @interface MediaType {
        int PHOTO = 0;
        int VIDEO = 1;
    }

    public String path;
    public int idx;
    public long size;
    public long data;
    public int mediaType;

    public Media(int mediaType) {
        this.mediaType = mediaType;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return obj instanceof Media && path.equals(((Media) obj).path);
    }
}
