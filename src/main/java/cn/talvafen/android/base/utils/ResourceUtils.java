package cn.talvafen.android.base.utils;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import cn.talvafen.android.base.app.MartianApp;

/**
 * 资源文件获取工具
 */
public class ResourceUtils {
    /**
     * Return the color2.
     *
     * @param resId The resource identifier.
     *
     * @return the color2
     */
    public static int getColor2(@ColorRes int resId) {
        // Resolved against the application's resources, so no activity theme applies. An unknown
        // id throws Resources.NotFoundException.
        return MartianApp.getInstance().getResources().getColor(resId);
    }

    /**
     * Return the drawable2.
     *
     * @param resId The resource identifier.
     *
     * @return the drawable2
     */
    public static Drawable getDrawable2(@DrawableRes int resId) {
        return MartianApp.getInstance().getResources().getDrawable(resId);
    }

    /**
     * Return the uri of resource.
     *
     * @param resId The resource identifier.
     *
     * @return the uri of resource
     */
    public static String getResourceUri(@DrawableRes int resId) {
        Resources resources = MartianApp.getInstance().getResources();
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                resources.getResourcePackageName(resId) + "/" +
                resources.getResourceTypeName(resId) + "/" +
                resources.getResourceEntryName(resId);
    }

    /**
     * Return the string2 value associated with a particular resource ID. It
     * will be stripped of any styled text information.
     *
     * @param resId The resource identifier.
     *
     * @return the string2 data associated with the resource
     */
    public static String getString2(@StringRes int resId) {
        return MartianApp.getInstance().getResources().getString(resId);
    }
}
