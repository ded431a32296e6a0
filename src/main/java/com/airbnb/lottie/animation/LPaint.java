/*
 * Paint whose extra constructors install a PorterDuffXfermode for the given mode in one step, and
 * whose setTextLocales has an empty body.
 */
package com.airbnb.lottie.animation;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.LocaleList;

import androidx.annotation.NonNull;

public class LPaint extends Paint {

    public LPaint() {
        super();
    }

    public LPaint(int flags) {
        super(flags);
    }

    /**
     * Equivalent to the plain constructor followed by setXfermode with a new PorterDuffXfermode
     * for the mode.
     */
    public LPaint(PorterDuff.Mode mode) {
        super();
        setXfermode(new PorterDuffXfermode(mode));
    }

    public LPaint(int flags, PorterDuff.Mode mode) {
        super(flags);
        setXfermode(new PorterDuffXfermode(mode));
    }

    // Text locales are intentionally ignored
    @Override
    public void setTextLocales(@NonNull LocaleList locales) {

    }

}
