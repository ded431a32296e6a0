/*
 * TextView that can take its typeface from an asset font named by the customFont XML attribute.
 */
package cn.talvafen.android.album.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.talvafen.android.album.R;

public class CustomTextView extends TextView {

    private String fontName;

    public CustomTextView(Context context) {
        super(context);
    }

    /**
     * Loads fonts/<name>.ttf from the app assets. An empty or missing name keeps the default
     * typeface, and so does any exception while reading the attribute or loading the font, because
     * it is swallowed here.
     */
    private void loadFont(Context context, AttributeSet attrs) {
        try {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
            this.fontName = array.getString(R.styleable.CustomTextView_customFont);
            array.recycle();
            if (fontName != null && fontName.length() > 0)
                setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName + ".ttf"));
        } catch (Exception e) {
        }

    }

    /**
     * Only this constructor reads the attribute; a view built in code from a Context alone keeps
     * the default font.
     */
    public CustomTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        loadFont(context, attrs);
    }
}
