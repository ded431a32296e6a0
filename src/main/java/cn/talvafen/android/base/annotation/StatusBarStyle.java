package cn.talvafen.android.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Status bar of an activity: its colour, or no status bar at all (full screen) when show is false.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StatusBarStyle {
    int color() default 0;

    boolean show() default true;
}
