package cn.talvafen.android.base.mvp;

/**
 * Base of the fragments' presenters.
 */
public abstract class BasePresenter implements IPresenter {
}
