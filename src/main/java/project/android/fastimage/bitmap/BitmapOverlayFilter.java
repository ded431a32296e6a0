/*
 * Draws the incoming frame and then alpha-blends a bitmap into a rectangle of it. A bitmap given
 * as a resource, file, descriptor, stream or object is stored and marked dirty, and prepare()
 * uploads it as a texture before the base preparation runs. region holds x, y, a width ratio and a
 * height derived from the bitmap's aspect; updateViewport and setRegion turn it into a pixel
 * viewport that onDraw uses for the overlay.
 */
package project.android.fastimage.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;

import java.io.FileDescriptor;
import java.io.InputStream;

import project.android.fastimage.FastImageRenderFilter;
import project.android.fastimage.gl.TextureUtils;

/**Draw a bitmap in a fixed position.*/
public class BitmapOverlayFilter extends FastImageRenderFilter
{
    private Context context;
    /**
     * Not edges: left and top are the x and y fractions, right is the width as a fraction of frame
     * width, bottom the height in the same width units.
     */
    private RectF region;
    private Bitmap bitmap;
    private int bitmapTexture;
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * Set by applyBitmap even for a null bitmap; the texture is rebuilt at the next prepare.
     */
    private boolean dirty;
    /**
     * glViewport arguments in pixels: left and top hold x and y from the bottom-left corner, right
     * and bottom hold width and height.
     */
    private Rect viewport;

    public BitmapOverlayFilter(
            Context context
    )
    {
        this.context = context;
        // Defaults to x = y = 0.8 with a width of 0.15.
        region = new RectF(0.8f,0.8f,0.15f,0.15f);
        viewport = new Rect();
    }

    @Override
    protected void prepare()
    {
        if(dirty)
            uploadTexture();
        super.prepare();
    }

    /**
     * Set bitmap from resource file
     */
    public void setBitmapResource(int bitmapResId)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false keeps the decoded bitmap at its stored pixel size instead of scaling it
        // to screen density; the other decode setters do the same.
        options.inScaled = false;
        applyBitmap(BitmapFactory.decodeResource(context.getResources(), bitmapResId,options));
    }

    public void setBitmap(Bitmap bitmap)
    {
        applyBitmap(bitmap);
    }

    /**
     * Set bitmap from file descriptor
     */
    public void setFileDescriptor(FileDescriptor filedescriptor)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        applyBitmap(BitmapFactory.decodeFileDescriptor(filedescriptor,null,options));
    }

    /**
     * Set bitmap from input stream
     */
    public void setStream(InputStream stream)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        applyBitmap(BitmapFactory.decodeStream(stream,null,options));
    }

    public void setFilePath(String filePath)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        applyBitmap(BitmapFactory.decodeFile(filePath,options));
    }


    @Override
    public void release()
    {
        if(bitmap != null)
        {
            if(!bitmap.isRecycled())
            {
                bitmap.recycle();
                bitmap = null;
            }
        }
        if(bitmapTexture != 0)
        {
            GLES20.glDeleteTextures(1,new int[]{bitmapTexture},0);
            bitmapTexture = 0;
        }
        super.release();
    }

    private void applyBitmap(Bitmap bitmap)
    {
        if(bitmap != null)
        {
            this.bitmap = bitmap;
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
            // Keeps the bitmap's aspect: a 200 × 100 bitmap at width 0.15 gets a height of 0.075
            // in width units.
            region.bottom = region.right * bitmapHeight / bitmapWidth;
        }
        dirty = true;
    }

    private void uploadTexture()
    {
        // The previous texture is deleted so each upload replaces it; reInitialize then rebuilds
        // the filter's state around the new one.
        if(bitmapTexture != 0)
            GLES20.glDeleteTextures(1,new int[]{bitmapTexture},0);
        bitmapTexture = TextureUtils.createTexture(bitmap);
        dirty = false;
        reInitialize();
    }

    /**
     * Set the position and dimension.
     * @param x positon x [0.0f ~ 1.0f]
     * @param y position y [0.0f ~ 1.0f]
     * @param widthRatio width of bitmap [0.0f ~ 1.0f]
     */
    public void setRegion(float x, float y,float widthRatio)
    {
        region.left = x;
        region.right = widthRatio;
        region.top = y;
        region.bottom = widthRatio * bitmapHeight / bitmapWidth;

        // Until a frame size is known only region is updated; updateViewport converts it later.
        if(getWidth() > 0 && getHeight() > 0)
        {
            viewport.left = (int) (region.left * getWidth());
            viewport.right = (int) (region.right * getWidth());
            viewport.bottom = (int) (region.bottom * getWidth());
            viewport.top = (int) ((1.0f - region.bottom * getWidth() / getHeight() - region.top) * getHeight());
        }
    }

    @Override
    protected void updateViewport()
    {
        super.updateViewport();
        viewport.left = (int) (region.left * getWidth());
        viewport.right = (int) (region.right * getWidth());
        viewport.bottom = (int) (region.bottom * getWidth());
        // Flips the top-down y into the bottom-up GL origin. Example: 720 × 1280 frame, square
        // bitmap, defaults: x 576, width and height 108, y = (1 − 0.15 × 720/1280 − 0.8) × 1280 =
        // 148, so the bitmap's top edge sits 0.8 of the height down from the top.
        viewport.top = (int) ((1.0f - region.bottom * getWidth() / getHeight() - region.top) * getHeight());
    }

    @Override
    protected void endDraw()
    {
        // Turns off the blending that onDraw enabled for the overlay.
        GLES20.glDisable(GLES20.GL_BLEND);
    }
    @Override
    protected void onDraw()
    {
        super.onDraw();
        if (bitmap != null)
        {
            // draw the frame, then bind the bitmap for blending into its region
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glViewport(viewport.left, viewport.top, viewport.right, viewport.bottom);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bitmapTexture);
            GLES20.glUniform1i(textureLocation, 0);
            texCoordBuffers[2].position(0);
            // The bitmap quad is sampled with the base filter's third coordinate set.
            GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffers[2]);
            // Source-over blending: the bitmap's alpha mixes it with the frame already drawn.
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnable(GLES20.GL_BLEND);
        }
    }
}
