/*
 * No-op implementations of every ShortSlideListener callback, so anonymous subclasses override
 * only the ones they need.
 */
package cn.talvafen.android.album.views.slidebottom;

public abstract class ShortSlideAdapter implements ShortSlideListener {
    public ShortSlideAdapter() {
    }

    @Override
    public void onExtend() {
    }

    @Override
    public void onFold() {
    }

    @Override
    public void onShortSlide(float yPos) {
    }
}
