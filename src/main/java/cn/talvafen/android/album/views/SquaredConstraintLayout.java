/*
 * ConstraintLayout that always measures itself square, taking its height from its own measured
 * width.
 */
package cn.talvafen.android.album.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class SquaredConstraintLayout extends ConstraintLayout {
    public SquaredConstraintLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The normal measure runs first, so the width respects the parent's spec; only then is the
        // height replaced. For example, 320 wide by 180 high becomes 320 by 320.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width); // Snap to width
    }

    public SquaredConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquaredConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
