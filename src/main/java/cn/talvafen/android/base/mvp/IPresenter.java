package cn.talvafen.android.base.mvp;

/**
 * A screen's presenter.
 */
public interface IPresenter {
}
