/*
 * Shows a dialog with one content text and up to two buttons, configured through chained setters
 * that only store values. onCreate sets up the window, inflates dialog_base and wires the buttons.
 * onAttachedToWindow then copies the stored texts into the views. Because the texts are read only
 * there, setter calls made while the dialog is showing take effect only the next time its window
 * attaches.
 */
package cn.talvafen.android.album.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.talvafen.android.album.R;

/**
 * 通用的带有内容和左右按钮的dialog
 */
public class CommonDialog extends Dialog {
    protected OnDialogBtnClick rightClickListener;
    Context context;
    protected TextView contentView;
    protected TextView leftBtn;
    protected TextView rightBtn;
    protected OnDialogBtnClick leftClickListener;

    /**
     * Each of these texts may be null, and a null leftText hides the left button when the window
     * attaches.
     */
    protected String contentText;
    protected String leftText;
    protected String rightText;

    public CommonDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    public CommonDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected CommonDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * 不设置文本显示按钮会消失
     */
    public CommonDialog setBtnTexts(String... btnTexts) {
        // Only one or two texts are accepted, and any other count throws. With one text only
        // rightText is set, so a leftText from an earlier two-text call stays and the left button
        // remains visible.
        if (btnTexts.length > 2 || btnTexts.length < 1) {
            throw new IllegalStateException(" range of param btnTexts length is [1,3]!");
        }
        if (btnTexts.length == 1) {
            rightText = btnTexts[0];
        } else {
            leftText = btnTexts[0];
            rightText = btnTexts[1];
        }
        return this;
    }


    public CommonDialog setContentText(String contentText) {
        this.contentText = contentText;
        return this;
    }

    public CommonDialog setLeftClickListener(OnDialogBtnClick clickListener) {
        this.leftClickListener = clickListener;
        return this;
    }

    /**
     * 不设置就消失
     *
     * @param rightClickListener
     * @return
     */
    public CommonDialog setRightClickListener(OnDialogBtnClick rightClickListener) {
        this.rightClickListener = rightClickListener;
        return this;
    }

    /**
     * 设置事件
     */
    private void initViews() {
        contentView = findViewById(R.id.tv_content);
        leftBtn = findViewById(R.id.tv_leftBtn);
        rightBtn = findViewById(R.id.tv_right);
        // Each button runs its listener only when one is set, then always dismisses, so a listener
        // cannot keep the dialog open.
        leftBtn.setOnClickListener(v -> {
            if (leftClickListener != null) {
                leftClickListener.onBtnClick();
            }
            dismiss();
        });
        rightBtn.setOnClickListener(v -> {
            if (rightClickListener != null) {
                rightClickListener.onBtnClick();
            }
            dismiss();
        });
    }

    /**
     * 设置dialog表现
     */
    private void setupWindow() {
        // requestWindowFeature must run before setContentView, which is why onCreate calls
        // setupWindow first. The default window background is replaced by a transparent one, and
        // the dim flag darkens what lies behind the dialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        leftBtn.setVisibility(leftText == null ? View.GONE : View.VISIBLE);
        rightBtn.setText(rightText);
        leftBtn.setText(leftText);
        contentView.setText(contentText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupWindow();
        // Tapping outside cancels the dialog without running either button listener.
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dialog_base);
        initViews();
    }
}
