package cn.talvafen.android.base.utils;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.Collection;
import java.util.Map;

/**
 * 判断不同类型的对象是否为空工具类
 */
public class EmptyUtils {

    /**
     * array is null or is empty
     * 数组是否为null 或 为空
     */
    public static boolean isEmpty(Object[] obj) {
        return obj == null || obj.length == 0;
    }

    /**
     * charSequence  is null or is empty
     * 字符串是否为null 或 为空
     */
    public static boolean isEmpty(CharSequence obj) {
        // Counts null or zero length as empty; a string of spaces counts as non-empty.
        return TextUtils.isEmpty(obj);
    }

    /**
     * collection is null or is empty
     * 集合是否为null 或 为空
     */
    public static boolean isEmpty(Collection obj) {
        return obj == null || obj.isEmpty();
    }

    /**
     * map is null or is empty
     * Map是否为null 或 为空
     */
    public static boolean isEmpty(Map obj) {
        return obj == null || obj.isEmpty();
    }

    /**
     * obj is null or is empty
     * SparseArray是否为null 或 为空
     */
    public static boolean isEmpty(SparseArray obj) {
        return obj == null || obj.size() == 0;
    }

    /**
     * obj is null or is empty
     * 是否为null 或 为空
     */
    public static boolean isEmpty(androidx.collection.SimpleArrayMap obj) {
        return obj == null || obj.isEmpty();
    }

    /**
     * null to empty string
     * null 转 "" 空串
     */
    public static String nullToEmptyString(CharSequence cs) {
        // Never returns null; null input yields "".
        return nullToEmpty(cs).toString();
    }

    /**
     * 空判断
     * 当转入的字符串是null的时候转成空字符串 ''
     */
    public static CharSequence nullToEmpty(CharSequence cs) {
        // Non-null input is returned as the same instance, not copied.
        return null == cs ? "" : cs;
    }
}
