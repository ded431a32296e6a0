/*
 * Starts activities and returns results through Intents. The Class-only overloads launch from the
 * Context given by MartianApp.getInstance(), while the Activity overloads go through
 * startActivityForResult. Every variant lets an optional IBuilder fill the Intent before it is
 * sent. isTranslucent reads the current theme's window attributes through reflection on internal
 * platform classes.
 */
package cn.talvafen.android.base.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;

import cn.talvafen.android.base.app.MartianApp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * activity跳转工具
 */
public class ActivityUtils {
    public static void start(Class<?> cls) {
        start(cls, null);
    }

    public static void start(Class<?> cls, IBuilder iBuilder) {
        Context context = MartianApp.getInstance();
        Intent intent = new Intent(context, cls);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a Context that
        // is not an Activity; without it startActivity throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (iBuilder != null) {
            iBuilder.with(intent);
        }
        context.startActivity(intent);
    }

    public static void startForResult(Activity activity, Class<?> cls, int requestCode) {
        startForResult(activity, cls, requestCode, null);
    }

    public static void start(Activity activity, Class<?> cls, IBuilder iBuilder) {
        // Request code 0 is non-negative, so even this plain start delivers onActivityResult to
        // the caller with requestCode 0.
        startForResult(activity, cls, 0, iBuilder);
    }

    public static void startForResult(Activity activity, Class<?> cls, int requestCode, IBuilder iBuilder) {
        Intent intent = new Intent(activity, cls);
        if (iBuilder != null) {
            iBuilder.with(intent);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static void setResult(Activity activity, int resultCode) {
        setResult(activity, resultCode, null);
    }

    public static void setResult(Activity activity, int resultCode, IBuilder iBuilder) {
        // An Intent is always passed, even without a builder, so the receiving activity gets
        // non-null result data.
        Intent intent = new Intent();
        if (iBuilder != null) {
            iBuilder.with(intent);
        }
        activity.setResult(resultCode, intent);
    }

    /**
     * 判断acitvity是否透明
     */
    public static boolean isTranslucent(Activity activity) {
        boolean isTranslucent = false;
        TypedArray typedArray = null;
        try {
            // windows对应的class
            Class<?> cls = Class.forName("com.android.internal.R$styleable");
            // windows属性
            Field windowField = cls.getField("Window");
            Object obj = windowField.get(null);
            typedArray = activity.obtainStyledAttributes((int[]) obj);

            // getMethod only finds public methods. The call below uses a null receiver, which
            // works only because the method is static. Any reflective failure lands in the catch
            // and yields false.
            Method m = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);
            m.setAccessible(true);
            isTranslucent = (Boolean) m.invoke(null, typedArray);
            m.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Arrays from obtainStyledAttributes must be recycled once they have been read.
            if (typedArray != null) {
                typedArray.recycle();
            }
        }

        return isTranslucent;
    }

    public interface IBuilder {
        void with(Intent intent);
    }
}
