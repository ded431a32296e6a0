/*
 * Feeds a decoded Bitmap into the filter chain as a GL texture. The loaders decode a file or
 * resource without density scaling and pass the result to applyBitmap, which swaps in the bitmap,
 * recycles the old one and raises a dirty flag. The next onDrawFrame on the GL thread sees the
 * flag and uploads the bitmap as a fresh texture before the parent draws. refresh queues a redraw
 * sized to the bitmap.
 */
package project.android.fastimage.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import project.android.fastimage.FastImageRenderFilter;
import project.android.fastimage.gl.TextureUtils;

/**
 * 位图数据渲染
 */
public class BitmapInputRender extends FastImageRenderFilter {

    private Bitmap bitmap;
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * Written by applyBitmap on the caller's thread and read by onDrawFrame on the GL thread,
     * hence volatile.
     */
    private volatile boolean bitmapDirty;
    private Context context;

    public BitmapInputRender(Context context) {
        this.context = context;
    }

    // 设置位图,注意旋转和镜像
    private synchronized void applyBitmap(Bitmap image) {
        // A null image keeps the previous bitmap but still marks it dirty, so the next draw
        // uploads it again. It shares its lock with uploadBitmap, so a bitmap being uploaded on
        // the GL thread is not recycled meanwhile.
        if (image != null) {
            if (bitmap != null && bitmap != image && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = image;
            bitmapWidth = image.getWidth();
            bitmapHeight = image.getHeight();

            // 旋转和翻转,是为了保证和Android Java体系中的图像坐标和在OpenGL体系中一致
            // 两种坐标系中,横轴都水平向右,但竖轴正方向,一个向下,一个向上
            rotation = 2;
            mirror = true;
        }
        bitmapDirty = true;
    }

    // 上传位图纹理
    private synchronized void uploadBitmap() {
        // The previous texture is deleted before a new one is made, so repeated uploads do not
        // pile up textures.
        if (textureId != 0) {
            int[] textures = {textureId};
            GLES20.glDeleteTextures(1, textures, 0);
        }
        textureId = TextureUtils.createTexture(bitmap);
        bitmapDirty = false;
        prepare();
    }

    // 设置渲染的位图
    public void setBitmap(Bitmap bitmap) {
        applyBitmap(bitmap);
    }

    // 每次渲染时,需要判断一下bitmap是否有被更新
    @Override
    protected void onDrawFrame() {
        if (bitmapDirty) {
            uploadBitmap();
        }
        super.onDrawFrame();
    }

    // 加载位图资源文件
    public void loadBitmapResource(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // 禁止根据屏幕密度自动缩放,保持图片原始尺寸
        options.inScaled = false;
        applyBitmap(BitmapFactory.decodeResource(context.getResources(), resId, options));
    }

    public void refresh() {
        runOnDraw(() -> {
            // The render size is reset only when it differs from the bitmap, so a 640x480 bitmap
            // on a 640x480 target skips setRenderSize.
            if (width != bitmapWidth || height != bitmapHeight) {
                setRenderSize(bitmapWidth, bitmapHeight);
            }
            timestamp = 0;
            prepare();
            drawFrame();
        });
    }

    // 加载位图文件
    public void loadBitmapFile(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // BitmapFactory returns null when the file cannot be decoded, and applyBitmap then keeps
        // the bitmap it already had.
        applyBitmap(BitmapFactory.decodeFile(filePath, options));
    }

    @Override
    public void release() {

        if (textureId != 0) {
            int[] textures = {textureId};
            GLES20.glDeleteTextures(1, textures, 0);
        }

        context = null;

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        bitmapDirty = true;
        super.release();
    }
}
