/*
 * Media of type PHOTO, built from a file path and a size.
 */
package cn.talvafen.android.album.album.bean;

public class Photo extends Media {
    public Photo(String path, long size) {
        super(MediaType.PHOTO);
        this.path = path;
        this.size = size;
    }
}
