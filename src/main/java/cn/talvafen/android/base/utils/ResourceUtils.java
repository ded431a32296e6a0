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
     * Return the color.
     *
     * @param resId The resource identifier.
     *
     * @return the color
     */
    public static int getColor(@ColorRes int resId) {
        // Resolved against the application's resources, so no activity theme applies. An unknown
        // id throws Resources.NotFoundException.
        return MartianApp.getInstance().getResources().getColor(resId);
    }

    /**
     * Return the drawable.
     *
     * @param resId The resource identifier.
     *
     * @return the drawable
     */
    public static Drawable getDrawable(@DrawableRes int resId) {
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
     * Return the string value associated with a particular resource ID. It
     * will be stripped of any styled text information.
     *
     * @param resId The resource identifier.
     *
     * @return the string data associated with the resource
     */
    public static String getString(@StringRes int resId) {
        return MartianApp.getInstance().getResources().getString(resId);
    }
}
