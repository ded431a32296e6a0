/*
 * Callbacks for a sheet that extends, folds, or is released after a short drag.
 */
package cn.talvafen.android.album.views.slidebottom;

public interface ShortSlideListener {
    void onExtend();

    void onFold();

    void onShortSlide(float yPos);
}
