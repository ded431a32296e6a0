/*
 * Glide bitmap transformation that center-crops an image to the requested size and then clips it
 * to a rounded rectangle. Any corner can be left square. The radius is given in dp and converted
 * to pixels once, at construction, using the system display density. transform runs the crop and
 * passes the result to roundBitmap. roundBitmap paints the image through a shader, so any later
 * drawing over a corner reuses the image's own pixels.
 */
package cn.talvafen.android.album.glide;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

/**
 * 圆角处理
 */

public class RoundedCornersTransformation extends BitmapTransformation {

    /**
     * Corner radius in pixels: for example, 4 dp at density 3.0 gives 12.0.
     */
    private float radius;

    /**
     * 是否圆角的各圆角
     */
    private boolean roundTopLeft;
    private boolean roundTopRight;
    private boolean roundBottomLeft;
    private boolean roundBottomRight;

    public RoundedCornersTransformation() {
        // The default is a 4 dp radius with all four corners rounded.
        this(4);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Cropping first makes the bitmap exactly outWidth by outHeight, so the rounded corners
        // fall on the final edges.
        return roundBitmap(pool, TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight));
    }

    /**
     * 如需自定义圆角位置，请使用四个boolean构造器
     */
    public RoundedCornersTransformation(int radius) {
        this.radius = radius * Resources.getSystem().getDisplayMetrics().density;
        roundTopLeft = true;
        roundTopRight = true;
        roundBottomLeft = true;
        roundBottomRight = true;
    }

    protected Bitmap roundBitmap(BitmapPool pool, Bitmap bitmap) {
        if (bitmap == null) return null;
        // The output comes from Glide's pool at the cropped size, with an alpha channel so the
        // clipped corners stay transparent.
        Bitmap result = pool.get(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        RectF rectF = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(rectF, radius, radius, paint);
        // The round rect is drawn first. Each corner that is turned off is then painted over with
        // a radius-sized square through the same shader, which fills the corner back in with image
        // pixels and makes it square again.
        if (!roundTopLeft){
            canvas.drawRect(0,0,radius,radius,paint);
        }
        if (!roundTopRight){
            canvas.drawRect(canvas.getWidth()-radius,0,canvas.getWidth(),radius,paint);
        }
        if (!roundBottomLeft){
            canvas.drawRect(0,canvas.getHeight()-radius,radius,canvas.getHeight(),paint);
        }
        if (!roundBottomRight){
            canvas.drawRect(canvas.getWidth()-radius,canvas.getHeight()-radius,canvas.getWidth(),canvas.getHeight(),paint);
        }
        return result;
    }

    /**
     * 自定义圆角的构造器
     *
     * @param roundTopLeft     左上角是否为圆角(true是,false否)
     * @param roundTopRight    右上角是否为圆角
     * @param roundBottomLeft  左下角是否为圆角
     * @param roundBottomRight 右下角是否为圆角
     */
    public RoundedCornersTransformation(int radius, boolean roundTopLeft, boolean roundTopRight,
                                        boolean roundBottomLeft, boolean roundBottomRight) {
        this.radius = radius * Resources.getSystem().getDisplayMetrics().density;
        this.roundTopLeft = roundTopLeft;
        this.roundTopRight = roundTopRight;
        this.roundBottomLeft = roundBottomLeft;
        this.roundBottomRight = roundBottomRight;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {

    }

    public String getCacheKey() {
        // The key is the class name followed by the radius rounded to whole pixels; for example, a
        // 12.4 px radius gives a key ending in 12.
        return RoundedCornersTransformation.class.getName() + Math.round(radius);
    }
}
