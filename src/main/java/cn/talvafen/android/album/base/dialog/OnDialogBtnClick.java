/*
 * Callback that a CommonDialog button runs just before the dialog dismisses.
 */
package cn.talvafen.android.album.base.dialog;

public interface OnDialogBtnClick {
    void onBtnClick();
}
