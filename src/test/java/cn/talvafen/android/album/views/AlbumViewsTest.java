package cn.talvafen.android.album.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cn.talvafen.android.album.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** U3: the font from assets, and the square views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private float widthOfTimeIn(String font) {
        CustomTextView view = new CustomTextView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.customFont, font).build());
        return view.getPaint().measureText("12:00");
    }

    @Test
    public void customTextViewTakesItsFontFromTheAssetsAndKeepsTheDefaultForAMissingOne() {
        float plain = new TextView(activity).getPaint().measureText("12:00");
        assertNotEquals(plain, widthOfTimeIn("AndroidClock"), 0.01f);
        assertEquals(plain, widthOfTimeIn("NoSuchFont"), 0.01f);
    }

    @Test
    public void squaredViewsAreAsTallAsTheyAreWide() {
        int width = View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST);
        for (View view : new View[]{new SquaredImageView(activity, null), new SquaredConstraintLayout(activity, null)}) {
            view.measure(width, height);
            assertEquals(120, view.getMeasuredWidth());
            assertEquals(120, view.getMeasuredHeight());
        }
    }
}
