/*
 * Checks that an LPaint built from a paint flag and a PorterDuff mode has anti-aliasing on and
 * carries that mode as a PorterDuffXfermode. It also checks that setting new text locales leaves
 * the ones read back unchanged.
 */
package com.airbnb.lottie.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.LocaleList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LPaintTest {

    @Test
    public void setsTheTransferModeAndKeepsItsLocales() {
        // DST_OUT is checked only by type below: the test asserts that a PorterDuffXfermode is
        // present, not which mode it holds.
        LPaint paint = new LPaint(Paint.ANTI_ALIAS_FLAG, PorterDuff.Mode.DST_OUT);
        assertTrue(paint.isAntiAlias());
        assertTrue(paint.getXfermode() instanceof PorterDuffXfermode);

        LocaleList before = paint.getTextLocales();
        paint.setTextLocales(new LocaleList(Locale.JAPAN));
        assertEquals(before, paint.getTextLocales());
    }
}
