/*
 * Bottom sheet that holds exactly one child, placed maxOffset pixels down; scrolling up by
 * maxOffset reveals it. Touch input runs in three steps. On down, shouldIntercept records the
 * start point and claims the gesture. On each move, onDrag scrolls by the finger's travel and
 * keeps scrolledOffset within 0..maxOffset. On up, onRelease either toggles or passes the short
 * drag to the listener. extend and fold animate scrollY to maxOffset or to 0 with a Scroller that
 * computeScroll steps each frame, and they set extended and scrolledOffset at once, before the
 * animation ends.
 */
package cn.talvafen.android.album.views.slidebottom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.talvafen.android.album.R;

public class SlideBottomLayout extends LinearLayout {
    /**
     * Y of the previous touch event, set on down and on each move that is consumed.
     */
    private int lastY;
    /**
     * Scroll distance between the folded and extended states, recomputed on every measure.
     */
    private int maxOffset;
    private boolean extended = false;
    private int currentY;
    private View contentView;
    /**
     * Drag progress: 0 when folded and maxOffset when extended, updated by onDrag and reset by
     * extend and fold.
     */
    private int scrolledOffset;
    /**
     * Fraction of maxOffset that a release must have dragged beyond for onRelease to toggle.
     */
    private float hideWeight = 0.25F;
    /**
     * Height in pixels of the content strip still left in view when folded; it comes from the
     * visibleStripHeight attribute.
     */
    private float visibilityHeight;
    private Scroller scroller;
    private ShortSlideListener slideListener;
    /**
     * Background shown while extended; setBgResId stores it, and extendAndNotify applies it again
     * on each extend.
     */
    int bgResId;
    /**
     * This constructor reads no attributes, so visibilityHeight stays 0 and the background is not
     * set to transparent.
     */
    public SlideBottomLayout(@NonNull Context context) {
        super(context);
    }

    public SlideBottomLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.initAttrs(context, attrs);
    }

    public SlideBottomLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initAttrs(context, attrs);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlideBottomLayout);
        this.visibilityHeight = typedArray.getDimension(R.styleable.SlideBottomLayout_visibleStripHeight, 0.0F);
        typedArray.recycle();
        this.init(context);
    }

    private void init(Context context) {
        if (this.scroller == null) {
            this.scroller = new Scroller(context);
        }
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Claims the gesture when extended, or when the touch starts at or below maxOffset. For
     * example, with maxOffset 600 and the sheet folded, a touch at y 650 is claimed, while one at
     * y 300 falls through to super.
     */
    public boolean shouldIntercept(float yPos) {
        this.lastY = (int) yPos;
        return this.extended || this.lastY >= this.maxOffset;
    }

    public boolean isExtended() {
        return this.extended;
    }

    /**
     * A positive dY means the finger moved up. For example, lastY 700 and currentY 650 give dY 50,
     * so scrolledOffset goes from 0 to 50 and the view scrolls 50 px up.
     */
    public boolean onDrag(float yPos) {
        this.currentY = (int) yPos;
        int dY = this.lastY - this.currentY;
        if (dY > 0) {
            this.scrolledOffset += dY;
            if (this.scrolledOffset > this.maxOffset) {
                this.scrolledOffset = this.maxOffset;
            }

            // A step that reaches maxOffset is not scrolled and returns false, so the event falls
            // through to super.
            if (this.scrolledOffset < this.maxOffset) {
                this.scrollBy(0, dY);
                this.lastY = this.currentY;
                return true;
            } else {
                return false;
            }
        } else {
            // Downward moves clamp the offset at 0 and scroll only while it stays above 0; they
            // are always consumed.
            this.scrolledOffset += dY;
            if (this.scrolledOffset < 0) {
                this.scrolledOffset = 0;
            }

            if (this.scrolledOffset > 0) {
                this.scrollBy(0, dY);
            }

            this.lastY = this.currentY;
            return true;
        }
    }

    public boolean onRelease(float yPos) {
        // E.g. maxOffset 600 and hideWeight 0.25 toggle only when more than 150 px was dragged,
        // up from folded or down from extended; a shorter drag settles back where it started.
        int dragged = this.extended ? this.maxOffset - this.scrolledOffset : this.scrolledOffset;
        if ((float)dragged > (float)this.maxOffset * this.hideWeight) {
            this.toggle();
        } else if (this.slideListener != null) {
            this.slideListener.onShortSlide(yPos);
        } else if (this.extended) {
            this.extend();
        } else {
            this.fold();
        }

        return true;
    }

    /**
     * Returns the new state: true if this call extended the sheet.
     */
    public boolean toggle() {
        if (this.isExtended()) {
            this.fold();
        } else {
            this.extend();
        }

        return this.isExtended();
    }

    /**
     * Called while the view draws. As long as the Scroller animation is running, it jumps to the
     * current y and posts another invalidate so the next frame continues; it stops once
     * computeScrollOffset returns false.
     */
    public void computeScroll() {
        super.computeScroll();
        if (this.scroller == null) {
            this.scroller = new Scroller(this.getContext());
        }

        if (this.scroller.computeScrollOffset()) {
            this.scrollTo(0, this.scroller.getCurrY());
            this.postInvalidate();
        }

    }

    public void extendAndNotify() {
        // Animates from the current scrollY up to maxOffset; for example, with scrollY 200 and
        // maxOffset 600 it scrolls by 400.
        this.scroller.startScroll(0, this.getScrollY(), 0, this.maxOffset - this.getScrollY());
        this.invalidate();
        this.scrolledOffset = this.maxOffset;
        extended = true;
        // extended is already true, so this applies the stored background.
        setBgResId(bgResId);
        if (slideListener != null) {
            slideListener.onExtend();
        }
    }

    public void extend() {
        extendAndNotify();
    }

    public void foldAndNotify() {
        // A delta of -scrollY brings the view back to scroll position 0 from wherever it is.
        this.scroller.startScroll(0, this.getScrollY(), 0, -this.getScrollY());
        this.postInvalidate();
        this.scrolledOffset = 0;
        extended = false;
        setBackgroundResource(R.color.transparent);
        if (slideListener != null) {
            slideListener.onFold();
        }

    }


     /**
      * Stores the resource and shows it only while extended; when folded the background stays
      * transparent until the next extend.
      */
     void setBgResId(int bgResId) {
        this.bgResId = bgResId;
        if(this.isExtended()){
            setBackgroundResource(bgResId);
        }else {
            setBackgroundResource(R.color.transparent);
        }

    }

    public void fold() {
        this.foldAndNotify();
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        // Exactly one child is required; zero or more than one throws as soon as the layout is
        // inflated.
        if (this.getChildCount() != 0 && this.getChildAt(0) != null) {
            if (this.getChildCount() > 1) {
                throw new RuntimeException("there just alow one child-View in the SlideBottomLayout!");
            } else {
                this.contentView = this.getChildAt(0);
            }
        } else {
            throw new RuntimeException("there have no child-View in the SlideBottomLayout！");
        }
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Place the content below the visible part; scrolling reveals it
        View child = this.contentView;
        // For example, child height 800 and strip 200 give maxOffset 600, so the child spans 600
        // to 1400.
        child.layout(0, this.maxOffset, child.getMeasuredWidth(), this.maxOffset + this.contentView.getMeasuredHeight());
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // This runs after super.onMeasure so that the child's measured height is known; 800 minus
        // 200 gives 600, truncated to an int.
        this.maxOffset = (int) ((float) this.contentView.getMeasuredHeight() - this.visibilityHeight);
    }

    public boolean onTouchEvent(MotionEvent event) {
        float yPos = event.getY();
        switch (event.getAction()) {
            // Anything not consumed goes to the superclass.
            case MotionEvent.ACTION_DOWN:
                // Returning true on down is what makes this view receive the following move and up
                // events.
                if (this.shouldIntercept(yPos)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (this.onRelease(yPos)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.onDrag(yPos)) {
                    return true;
                }
        }

        return super.onTouchEvent(event);
    }

    public void setHideWeight(float hideWeight) {
        // Accepts only values in (0, 1]; for example, 1.0 means a drag has to exceed the whole of
        // maxOffset to toggle.
        if (hideWeight <= 0.0F || hideWeight > 1.0F) {
            throw new IllegalArgumentException("hideWeight should belong (0f,1f]");
        }

        this.hideWeight = hideWeight;
    }

    public void setShortSlideListener(ShortSlideListener listener) {
        this.slideListener = listener;
    }

    public void setVisibilityHeight(float visibilityHeight) {
        // The new height takes effect at the next measure; this call does not request a layout.
        this.visibilityHeight = visibilityHeight;
    }
}
