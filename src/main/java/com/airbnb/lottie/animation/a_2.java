package com.airbnb.lottie.animation;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.LocaleList;

import androidx.annotation.NonNull;

/**
 * Paint whose constructors can also set a PorterDuff transfer mode.
 */
public class a_2 extends Paint {

    public a_2() {
        super();
    }

    public a_2(int flags) {
        super(flags);
    }

    public a_2(PorterDuff.Mode mode) {
        super();
        setXfermode(new PorterDuffXfermode(mode));
    }

    public a_2(int flags, PorterDuff.Mode mode) {
        super(flags);
        setXfermode(new PorterDuffXfermode(mode));
    }

    // Text locales are intentionally ignored
    @Override
    public void setTextLocales(@NonNull LocaleList locales) {

    }

}
