package com.hw.photomovie.model;

import java.util.List;

/**
 * Stand-in for the PhotoMovie library's list of a movie's photos.
 */
public class PhotoSource {
    private final List<PhotoData> photos;

    public PhotoSource(List<PhotoData> photos) {
        this.photos = photos;
    }

    public int size() {
        return photos.size();
    }

    public PhotoData get(int index) {
        return photos.get(index);
    }
}
