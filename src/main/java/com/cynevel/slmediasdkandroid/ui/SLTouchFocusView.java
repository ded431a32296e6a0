/*
 * Draws a white outlined square that a FrameLayout parent positions by margins. show places and
 * sizes it, plays a scale from 1.3 to 1.0 about its centre over 200 ms, and posts Disappear to
 * hide it after one second. A later show cancels the pending hide and the animation, so rapid taps
 * restart the cycle. destroy removes the pending hide.
 */
package com.cynevel.slmediasdkandroid.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

public final class SLTouchFocusView extends View {

    private Paint paint;
    private Rect rect;
    private int squareSize;
    private int borderWidth;
    private ScaleAnimation animation;
    private Runnable disappear;

    public SLTouchFocusView(Context context) {
        super(context);
        paint = new Paint();
        squareSize = 0;
        borderWidth = 2;
        disappear = new Disappear(this);
        // The border is about one density-independent pixel, rounded to whole pixels. For example,
        // a density of 2.75 gives (int) 3.25 = 3. This overwrites the 2 set above.
        borderWidth = (int) (getContext().getResources().getDisplayMetrics().density * 1f + 0.5f);
        animation = new ScaleAnimation(1.3f, 1.0f, 1.3f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);
    }

    public void destroy(){
        removeCallbacks(disappear);
    }
    @Override
    protected final void onDraw(Canvas canvas) {
        canvas.save();
        paint.setColor(Color.argb(255, 255, 255, 255));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        // Nothing is outlined until show has set the square.
        if (rect != null) {
            canvas.drawRect(rect, paint);
        }
        canvas.restore();
        super.onDraw(canvas);
    }

    public final void show(int x, int y, int size) {
        removeCallbacks(disappear);
        animation.cancel();

        squareSize = size;
        // The square sits at the view's own origin, because its position comes from the layout
        // margins.
        rect = new Rect(0, 0, squareSize, squareSize);

        // The parent must give this view FrameLayout parameters, or this cast fails.
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) getLayoutParams();
        p.setMargins(x, y, 0, 0);
        p.height = p.width = squareSize;

        setVisibility(VISIBLE);
        requestLayout();

        animation.reset();
        startAnimation(animation);

        // The view is hidden after 1000 ms unless show or destroy removes this callback first.
        postDelayed(disappear, 1000);
    }

    private static class Disappear implements Runnable {
        private View view;

        Disappear(View v) {
            view = v;
        }

        public final void run() {
            view.setVisibility(GONE);
        }
    }
}
