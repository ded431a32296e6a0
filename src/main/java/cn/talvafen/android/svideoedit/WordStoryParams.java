/*
 * Holds the text, font, color and placement that WordStoryFilter copies in its setup and uses to
 * render text into a bitmap.
 */
package cn.talvafen.android.svideoedit;

import android.graphics.Typeface;

public class WordStoryParams {
    public String text;
    public Typeface typeface;
    public int textColor;
    /**
     * A width or height of -1 lets the filter size the box from the laid-out text.
     */
    public int left, top, width, height; //relative to view area and aligned to top-left
    public int textSize;

    public WordStoryParams() {
        // Packed ARGB color, where the high byte 0xff gives full opacity.
        textColor = 0xff00ffff;  // 0xff000000 for black text
        left = top = 0;
        width = height = 400;
        textSize = 20;
    }

    public void setBounds(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public void setText(String txt) {
        text = txt;
    }

    public void setTextSize(int size) {
        textSize = size;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setFontName(String fontName) {
        // Looks up the typeface by family name, in normal style.
        typeface = Typeface.create(fontName, Typeface.NORMAL);
    }
}
