/*
 * Serializable pairing of a PhotoMovieFactory movie type with an image resource id, so both values
 * are kept in one object.
 */
package cn.talvafen.android.album.album.bean;

import com.hw.photomovie.PhotoMovieFactory;

import java.io.Serializable;

public class PhotoTransform implements Serializable {
    public PhotoMovieFactory.PhotoMovieType movieType;
    public int imgResId;

    public PhotoTransform(PhotoMovieFactory.PhotoMovieType movieType, int imgResId) {
        this.movieType = movieType;
        this.imgResId = imgResId;
    }
}
