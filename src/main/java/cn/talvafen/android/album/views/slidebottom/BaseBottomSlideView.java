/*
 * Base class for bottom sheets. It inflates a shared layout around a SlideBottomLayout, puts the
 * subclass's content view inside it, and exposes fold, toggle and a state query that delegate to
 * that layout. It sits between the layout and an optional outer ShortSlideListener. On extend and
 * fold it switches the content background before passing each event on.
 */
package cn.talvafen.android.album.views.slidebottom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import cn.talvafen.android.album.R;

public abstract class BaseBottomSlideView extends LinearLayout {
    protected Context context;
    private SlideBottomLayout slideLayout;
    /**
     * Optional outer listener. It is read at each callback, so it can be set, replaced or cleared
     * at any time.
     */
    private ShortSlideListener slideListener;

    public BaseBottomSlideView(Context context) {
        this(context, null);
    }

    public BaseBottomSlideView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // Inflating with this as the root attaches the layout's views directly to this
        // LinearLayout.
        View root = LayoutInflater.from(context).inflate(R.layout.layout_base_bot_slide,this);
        FrameLayout contentContainer = root.findViewById(R.id.contentContainer);
        final RelativeLayout rlContent = root.findViewById(R.id.rlContent);
        // getContentView runs inside the superclass constructor, before subclass field
        // initializers, so implementations must not depend on their own fields.
        contentContainer.addView(getContentView());
        slideLayout = root.findViewById(R.id.slideLayout);
        // This listener is always set, so on a short release SlideBottomLayout calls onShortSlide
        // instead of settling the sheet; the outer listener decides what happens, and without one
        // the sheet settles back where it started.
        slideLayout.setShortSlideListener(new ShortSlideAdapter() {
            @Override
            public void onExtend() {
                // The background changes here before the outer listener is told, so it switches
                // even when no listener is set.
                rlContent.setBackgroundResource(R.drawable.bg_bottom_slide_layout);
                if (slideListener != null) {
                    slideListener.onExtend();
                }
            }

            @Override
            public void onFold() {
                rlContent.setBackgroundResource(R.color.transparent);
                if (slideListener != null) {
                    slideListener.onFold();
                }
            }

            @Override
            public void onShortSlide(float yPos) {
                super.onShortSlide(yPos);
                if (slideListener != null) {
                    slideListener.onShortSlide(yPos);
                } else if (slideLayout.isExtended()) {
                    slideLayout.extend();
                } else {
                    slideLayout.fold();
                }
            }
        });
    }

    public boolean isExtended() {
        return slideLayout.isExtended();
    }

    public void fold() {
        slideLayout.fold();
    }

    public void toggle() {
        slideLayout.toggle();
    }

    /**
     * This sets the outer listener only; the inner one installed in init stays on the
     * SlideBottomLayout.
     */
    public void setShortSlideListener(ShortSlideListener listener) {
        this.slideListener = listener;
    }

    /**
     * 返回内容view
     *
     * @return View
     */
    protected abstract View getContentView();

}
