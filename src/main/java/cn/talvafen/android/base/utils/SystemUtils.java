/*
 * Guesses which vendor ROM the device runs. getRomName loads build.prop from the system root
 * directory and checks for known property keys, then falls back to the display id, read through a
 * reflective SystemProperties.get call, to spot Flyme. The isEmui, isMiui, isOppo and isVivo
 * checks instead spawn a getprop process and test whether its first output line is non-empty. Read
 * failures give ROM_OTHER, an empty string or null, which the callers treat as a negative answer.
 */
package cn.talvafen.android.base.utils;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.util.Properties;

public class SystemUtils {
    /**
     * System property keys probed per vendor; EMUI_VERSION_KEY holds the same key as EMUI_VERSION.
     */
    private static final String MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    private static final String MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String MIUI_STORAGE = "ro.miui.internal.storage";
    private static final String HW_EMUI_API_LEVEL = "ro.build.hw_emui_api_level";
    private static final String EMUI_VERSION = "ro.build.version.emui";
    private static final String HW_SYSTEM_VERSION = "ro.confg.hw_systemversion";
    private static final String VIVO_OS_VERSION = "ro.vivo.os.version";
    private static final String OPPO_ROM_VERSION = "ro.build.version.opporom";
    private static final String EMUI_VERSION_KEY = "ro.build.version.emui";

    /**
     * Returns the system type name.
     * 获取系统类型
     *
     * @return one of ROM_MIUI,ROM_EMUI,ROM_FLYME,ROM_OTHER
     */
    public static String getRomName() {
        String sysType = RomType.ROM_OTHER;

        // try-with-resources closes the stream; an unreadable build.prop leaves the result at
        // ROM_OTHER.
        try (FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"))) {
            Properties prop = new Properties();
            prop.load(in);
            // MIUI keys are checked first, so a file carrying both MIUI and EMUI keys yields
            // ROM_MIUI. getProperty with a null default returns null only for absent keys.
            if (prop.getProperty(MIUI_VERSION_CODE, null) != null
                    || prop.getProperty(MIUI_VERSION_NAME, null) != null
                    || prop.getProperty(MIUI_STORAGE, null) != null) {
                sysType = RomType.ROM_MIUI;
            } else if (prop.getProperty(HW_EMUI_API_LEVEL, null) != null
                    || prop.getProperty(EMUI_VERSION, null) != null
                    || prop.getProperty(HW_SYSTEM_VERSION, null) != null) {
                sysType = RomType.ROM_EMUI;
            } else {
                // Reached only when neither vendor's keys exist; a display id containing flyme in
                // any letter case matches.
                String display = getDisplayVersion();
                String displayLower = display.toLowerCase();
                if (displayLower.contains("flyme")) {
                    sysType = RomType.ROM_FLYME;
                }
            }
        } catch (IOException ignore) {
        }

        return sysType;
    }

    private static String getDisplayVersion() {
        try {
            // SystemProperties is not public SDK API, hence the reflection. Invoking a static
            // method ignores the receiver argument, and the empty default makes an unset property
            // come back as an empty string.
            Class<?> clsSysProp = Class.forName("android.os.SystemProperties");
            Method mth = clsSysProp.getMethod("get", new Class<?>[]{String.class, String.class});
            return (String) mth.invoke(clsSysProp, new Object[]{"ro.build.display.id", ""});
        } catch (Exception ignore) {
        }

        return "";
    }

    public static boolean isEmui() {
        String property = getSystemProperty(EMUI_VERSION_KEY);
        return !TextUtils.isEmpty(property);
    }

    /**
     * 判断Build是否提供hasSmartBar方法
     */
    public static boolean hasSmartBar() {
        try {
            // getMethod throws when the method is missing, so reaching the return means it exists
            // and method is never null. The result says only that Build has a public hasSmartBar,
            // not what that method returns.
            Method method = Build.class.getMethod("hasSmartBar");
            return method != null;
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * Whether the MIUI version name property is set
     *
     * @return is MIUI ROM
     */
    public static boolean isMiui() {
        String property = getSystemProperty(MIUI_VERSION_NAME);
        return !TextUtils.isEmpty(property);
    }

    /**
     * meizu ROM
     */
    public static boolean isMeizu() {
        // Uses the manufacturer field rather than a system property, matching MEIZU anywhere in
        // it, case-insensitively.
        return !(TextUtils.isEmpty(Build.MANUFACTURER)) && Build.MANUFACTURER.toUpperCase().contains("MEIZU");
    }

    public static boolean isOppo() {
        String property = getSystemProperty(OPPO_ROM_VERSION);
        return !TextUtils.isEmpty(property);
    }

    public static boolean isVivo() {
        String property = getSystemProperty(VIVO_OS_VERSION);
        return !TextUtils.isEmpty(property);
    }

    private static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            // Only the first line of getprop's output is read. readLine yields an empty string for
            // a blank line and null for no output, and TextUtils.isEmpty treats both as not set.
            // An exec failure returns null.
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {

            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return line;
    }

    /**
     * SOURCE retention drops the annotation from class files; its String constants remain ordinary
     * compile-time values, and getRomName returns them.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RomType {
        /**
         * 小米
         */
        String ROM_MIUI = "sys_miui";
        /**
         * 华为
         */
        String ROM_EMUI = "sys_emui";
        /**
         * 魅族
         */
        String ROM_FLYME = "sys_flyme";
        /**
         * 其他
         */
        String ROM_OTHER = "sys_other";
    }
}
