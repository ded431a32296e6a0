/*
 * Checks the shared custom views inside a plain Robolectric activity. It covers a text view's font
 * taken from the assets, two views kept square, and the bottom sheet's drag handling. Fonts are
 * compared by the width of "12:00", squareness by measuring under set specs, and the sheet by its
 * scroll offset after a drag has settled.
 */
package cn.talvafen.android.album.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.talvafen.android.album.R;
import cn.talvafen.android.album.album.views.TransformSelectedView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** U3: the font from assets, the square views and the bottom sheet. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumViewsTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private float widthOfTimeIn(String font) {
        CustomTextView view = new CustomTextView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.customFont, font).build());
        // A different typeface gives "12:00" a different width, which stands in for comparing
        // fonts.
        return view.getPaint().measureText("12:00");
    }

    @Test
    public void customTextViewTakesItsFontFromTheAssetsAndKeepsTheDefaultForAMissingOne() {
        float plain = new TextView(activity).getPaint().measureText("12:00");
        // A width within 0.01 of the default would mean the asset font was not applied.
        assertNotEquals(plain, widthOfTimeIn("AndroidClock"), 0.01f);
        // An unknown font name leaves the default typeface in place instead of failing.
        assertEquals(plain, widthOfTimeIn("NoSuchFont"), 0.01f);
    }

    @Test
    public void squaredViewsAreAsTallAsTheyAreWide() {
        int width = View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY);
        // Height may go up to 500 px, so only the views' own sizing makes them 120 tall.
        int height = View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST);
        for (View view : new View[]{new SquaredImageView(activity, null), new SquaredConstraintLayout(activity, null)}) {
            view.measure(width, height);
            assertEquals(120, view.getMeasuredWidth());
            assertEquals(120, view.getMeasuredHeight());
        }
    }

    /** Presses the sheet's slide layout at y, drags it by dy (negative: up), releases and lets it settle. */
    private static int drag(View slide, float y, float dy) {
        slide.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        slide.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, y + dy, 0));
        slide.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y + dy, 0));
        // A second of looper time lets the settle animation run to its end.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // computeScroll applies the scroller's final position to the view before scrollY is read.
        slide.computeScroll();
        return slide.getScrollY();
    }

    @Test
    public void bottomSheetTogglesOnALongDragOnlyAndOtherwiseSettlesBack() {
        TransformSelectedView sheet = new TransformSelectedView(activity);
        activity.setContentView(sheet);
        ShadowLooper.idleMainLooper();
        View slide = sheet.findViewById(R.id.slideLayout);
        // The full open scroll equals the height of the slide layout's first child.
        int max = ((ViewGroup) slide).getChildAt(0).getHeight();
        // Folded, a short drag up falls back.
        assertEquals(0, drag(slide, max, -max * 0.1f));
        // toggle() opens the sheet without a drag.
        sheet.toggle();
        // Extended, a tap or a short drag down leaves it open.
        assertEquals(max, drag(slide, 10, 0));
        assertEquals(max, drag(slide, 10, max * 0.1f));
        assertEquals(true, sheet.isExtended());
        // A long drag down folds it.
        assertEquals(0, drag(slide, 10, max * 0.9f));
        assertEquals(false, sheet.isExtended());
    }
}
