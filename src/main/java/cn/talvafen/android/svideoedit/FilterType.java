package cn.talvafen.android.svideoedit;

/**
 * Filters a photo movie can be drawn through.
 */
public enum FilterType {
    NONE, GRAY, SNOW, CAMEO, KUWAHARA, LUT1, LUT2, LUT3, LUT4, LUT5, FACEU
}
