/*
 * Holds a default of 0, a table of six level values, and a LogLevel annotation whose options are
 * numbered 1 to 6.
 */
package cn.talvafen.android.lib.media.agroa;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AgoraConstants {

    public static final int DEFAULT = 0;
    public static int[] LEVELS = {0,10,20,30,40,50};

    /**
     * Source retention means the compiler discards this annotation.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LogLevel {
        int OPTION_1 = 1;

        int OPTION_2 = 2;

        int OPTION_3 = 3;

        int OPTION_4 = 4;

        int OPTION_5 = 5;

        int OPTION_6 = 6;
    }
}
