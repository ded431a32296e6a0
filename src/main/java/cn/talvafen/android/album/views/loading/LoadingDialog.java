/*
 * Modal, untitled dialog that shows a Lottie animation and a percentage label over a fully dimmed
 * screen. The window is configured in the constructor. onCreate sets the content view and binds
 * the child views, and show and dismiss start and stop the animation. setProgress updates the
 * label while the dialog is up.
 */
package cn.talvafen.android.album.views.loading;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.talvafen.android.album.R;

import com.airbnb.lottie.LottieAnimationView;

public class LoadingDialog extends Dialog {

    private LottieAnimationView animationView;
    private TextView progressText;

    private Context context;

    public LoadingDialog(@NonNull Context context) {
        super(context);
        this.context = context;
        initWindow();
    }

    private void initViews() {
        animationView = findViewById(R.id.iv_lot);
        progressText = findViewById(R.id.tv_progress);
    }

    /**
     * Requesting no title has to happen before setContentView, and onCreate runs later, so this is
     * called from the constructor. The transparent background leaves only the layout's own drawing
     * visible, and dimAmount 1.0 fully dims what is behind.
     */
    private void initWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE); // must before setContentView
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.dimAmount = 1.0f;
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(0x0));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    public void dismiss() {
        // animationView is bound in onCreate, which Dialog runs on the first show, so this expects
        // show to have been called at least once.
        super.dismiss();
        animationView.cancelAnimation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_movie_loading);
        setCanceledOnTouchOutside(false);
        // Neither the back key nor a touch outside closes the dialog; the caller has to dismiss
        // it.
        setCancelable(false);
        initViews();
    }

    @Override
    public void show() {
        // On first use, super.show triggers onCreate, so the views exist before the animation
        // starts; the label resets to 0% on every show.
        super.show();
        animationView.playAnimation();
        progressText.setText("0%");
    }

    public void setProgress(int progress) {

        // %% is a literal percent sign, so 42 is shown as "42%".
        progressText.setText(String.format("%d%%", progress));
    }
}
