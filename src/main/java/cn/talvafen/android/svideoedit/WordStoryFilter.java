package cn.talvafen.android.svideoedit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Renders text into a bitmap once in init(). Each frame, that bitmap is drawn into a viewport
 * placed at the style's position.
 */
public class WordStoryFilter extends GlFilter {
    private final String filterTag = "WordStoryFilter";
    private WordStoryParams style = new WordStoryParams();
    private Bitmap bitmap = null;
    private int[] textureIds;
    private Canvas canvas;
    private int boxWidth;
    private int boxHeight;
    int orientation = 0;

    public WordStoryFilter() {
    }

    private void uploadBitmap() {
        if (bitmap != null) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        }
    }

    int left;
    int top;
    String text;
    Typeface typeface;
    int textSize;
    int textColor;

    /**
     * Copies the style. Later edits to it are not seen until the next setup().
     */
    @Override
    public void setup(int viewWidth, int viewHeight, int orientation) {
        this.textSize = style.textSize;
        this.textColor = style.textColor;
        this.left = style.left;
        this.top = style.top;
        this.boxWidth = style.width;
        this.boxHeight = style.height;
        this.text = style.text;
        this.typeface = style.typeface;
        this.orientation = orientation;
        super.setup(viewWidth, viewHeight, orientation);
    }

    @Override
    public void init() {
        if (program == -1) {
            program = super.createProgram(vertexShaderSource, fragmentShaderSource);
            GLES20.glUseProgram(program);
            int texturesUniform = GLES20.glGetUniformLocation(program, "u_Texture");
            GLES20.glUniform1i(texturesUniform, 0);
        }

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);

        textPaint.setTextSize(this.textSize);
        textPaint.setColor(this.textColor);
        textPaint.setStyle(Paint.Style.FILL);
        if (typeface != null) {
            textPaint.setTypeface(typeface);
        }

        // boxWidth is the wrap width; a -1 width wraps at the text's own width. A -1 width or height
        // then falls back to the laid-out text size.
        StaticLayout textLayout = new StaticLayout(text, textPaint,
                boxWidth == -1 ? (int) Math.ceil(Layout.getDesiredWidth(text, textPaint)) : boxWidth,
                Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);

        if (this.boxWidth == -1) {
            this.boxWidth = textLayout.getWidth();
        }

        if (this.boxHeight == -1) {
            this.boxHeight = textLayout.getHeight();
        }

        // The bitmap is boxWidth x boxHeight. Text beyond boxHeight is clipped.
        bitmap = Bitmap.createBitmap(this.boxWidth, this.boxHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas();
        canvas.setBitmap(bitmap);
        // Cleared to transparent so only the glyphs blend over the video.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        textLayout.draw(canvas);
        canvas.save();

        // The texture is created once per build, sized from the first bitmap.
        if (textureIds == null) {
            textureIds = new int[1];
            TextureUtil.createTextures(this.boxWidth, this.boxHeight, textureIds, GLES20.GL_TEXTURE_2D);
        }
    }

    WordStoryParams getStyle() {
        return style;
    }

    @Override
    public int applyFrame(int textureId, int viewWidth, int viewHeight, long currentPresentationTime) {
        // Re-uploads the same bitmap on every frame.
        uploadBitmap();

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glUseProgram(program);
        super.enableAttribArrays();
        // The viewport places and scales the quad, with top counted from the view's top edge.
        // Example: viewHeight 1920, top 100, boxHeight 400 gives y 1420. 180 mirrors both axes, and
        // 90/270 swap the axes and the sizes. Other orientations keep the previous viewport.
        if (orientation == 0) {
            GLES20.glViewport(this.left, viewHeight - this.top - boxHeight, boxWidth, boxHeight);
        } else if (orientation == 180) {
            GLES20.glViewport(viewWidth - this.left - boxWidth, this.top, boxWidth, boxHeight);
        } else if (orientation == 90) {
            GLES20.glViewport(this.top, this.left, boxHeight, boxWidth);
        } else if (orientation == 270) {
            GLES20.glViewport(viewWidth - this.top - boxHeight, viewHeight - this.left - boxWidth, boxHeight, boxWidth);
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0); // unbind texture

        super.disableAttribArrays();

        GLES20.glUseProgram(0);
        GLES20.glDisable(GLES20.GL_BLEND);

        return textureId;
    }

    @Override
    public void destroy() {
        // Must run on the GL thread; frees the program and the texture, so a later init()
        // makes a new one.
        super.releaseProgram();
        if (textureIds != null && textureIds[0] != -1) {
            GLES20.glDeleteTextures(1, textureIds, 0);
        }
        textureIds = null;
    }
}
