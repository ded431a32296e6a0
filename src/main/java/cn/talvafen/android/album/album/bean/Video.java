/*
 * Media of type VIDEO that also records a duration along with its path and size.
 */
package cn.talvafen.android.album.album.bean;

public class Video extends Media {
    public long duration;

    public Video(String path, long size, long duration) {
        super(MediaType.VIDEO);
        this.path = path;
        this.size = size;
        this.duration = duration;
    }
}
