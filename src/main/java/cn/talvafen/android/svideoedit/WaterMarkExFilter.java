/*
 * Draws a still image, an animated GIF or a numbered sequence of image files as an alpha-blended
 * quad over each video frame and returns the incoming texture id unchanged. setup copies settings
 * from the WaterMarkParams object into the filter and loads or records the source, and init builds
 * the shader program once on the GL thread. applyFrame then advances the animation by presentation
 * time, uploads the current frameBitmap into a single texture and draws it rotated at region.
 * frameBitmap, frameIndex, lastFrameTime and playing carry the animation state from one applyFrame
 * call to the next, and destroy frees the decoder, program and texture.
 */
package cn.talvafen.android.svideoedit;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.InputSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;

public class WaterMarkExFilter extends GlFilter {
    private final String filterTag = "WaterMarkExFilter";

    /**
     * Callers fill this through getParams() before setup(), which is where its values are copied
     * into the fields below.
     */
    private WaterMarkParams params = new WaterMarkParams();
    private GifDecoder gifDecoder;
    private Bitmap frameBitmap = null;
    private int[] textureIds;
    private boolean isGif;
    private int targetWidth;
    private int targetHeight;
    /**
     * A width or height of -1 means it is taken from the bitmap size when the first frame is
     * drawn.
     */
    private Region region;
    private InputSource.FileSource gifSource;
    private InputSource.AssetSource assetGifSource;
    /**
     * Degrees. applyFrame turns this into radians for the quad rotation.
     */
    private float angle = 0;
    /**
     * Only 0, 90, 180 and 270 are handled when placing the quad. With any other value applyFrame
     * leaves the previous vertices in place.
     */
    private int orientation = 0;
    /**
     * 0-based index of the next frame to show. Frame files are named with frameIndex + 1.
     */
    private int frameIndex;
    private int frameCount;
    private int frameDelay;
    private String folder;
    private String fileName;
    private String fileSuffix;
    private boolean loop;
    /**
     * 0 means the next applyFrame shows a frame at once and restarts the timer. It is set to 0 at
     * start and on each loop wrap.
     */
    private long lastFrameTime;
    /**
     * Cleared when a non-looping sequence ends or a single image has been uploaded once.
     */
    private boolean playing;
    private AssetManager assetManager;

    public WaterMarkExFilter(long sg, long sTextureOverlay) {
        region = new Region(0, 0, -1, -1);
        frameCount = 0;
        frameIndex = 0;
        loop = true;
        lastFrameTime = 0;
        playing = false;
        // -1 marks that init() has not yet built the program.
        program = -1;// program is created lazily in init()
    }

    private void fillDefaultSize(int viewWidth, int viewHeight) {
        // Only -1 entries are replaced, so explicit sizes win. Example: a 200x100 bitmap with
        // region (0, 0, -1, -1) becomes (0, 0, 200, 100).
        if (region.width == -1) region.width = frameBitmap.getWidth();
        if (region.height == -1) region.height = frameBitmap.getHeight();
    }

    /**
     * Needs a current GL context. The texture is created once per build, sized from the first
     * bitmap. Each later call re-specifies level 0 from the current bitmap.
     */
    private void uploadBitmap() {
        // With no bitmap loaded, no texture is created and nothing is uploaded.
        if (frameBitmap == null) return;
        int w = frameBitmap.getWidth();
        int h = frameBitmap.getHeight();

        if (textureIds == null) {
            textureIds = new int[1];
            // The texture is allocated at the first bitmap's size. Later frames of another size
            // still work, because texImage2D below re-specifies level 0 with the new size.
            TextureUtil.createTextures(w, h, textureIds, GLES20.GL_TEXTURE_2D);
        }

        if (frameBitmap != null) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, frameBitmap, 0);
        }
    }

    /**
     * scales the bitmap size by the view size relative to the target width, keeping aspect ratio.
     */
    private void computeDefaultSize(int viewWidth, int viewHeight) {
        double ratio = 1.0;
        int w, h;

        if (region.width == -1) {
            if (targetWidth == -1) {
                w = frameBitmap.getWidth();
            } else {
                // Example: a 1080x1920 view at orientation 0 with targetWidth 720 gives ratio
                // 1080/720 = 1.5, so a 200 px wide bitmap becomes 300. The height reuses this
                // ratio, which stays 1.0 when targetWidth is -1.
                int maxLen = (orientation == 0 || orientation == 180) ? Math.min(viewWidth, viewHeight) : viewHeight;
                ratio = maxLen / (double) targetWidth;
                w = (int) (frameBitmap.getWidth() * ratio + 0.5);
            }
            region.width = w;
        }

        if (region.height == -1) {
            if (targetHeight == -1) {
                h = frameBitmap.getHeight();
            } else {
                h = (int) (frameBitmap.getHeight() * ratio + 0.5);
            }
            region.height = h;
        }
    }

    private void placeInCorner(int viewWidth, int viewHeight) {
        double ratio;
        if (orientation == 0 || orientation == 180) {
            // Takes a third of the view width with a 10 px margin from the right and bottom.
            // Example: view 1080x1920 with a 200x100 bitmap gives width 360, x 710, ratio 1.8,
            // height 180 and y 1730.
            region.width = viewWidth / 3;
            region.x = (int) (viewWidth - 10 - region.width);
            ratio = region.width / (double) frameBitmap.getWidth();
            region.height = (int) (frameBitmap.getHeight() * ratio);
            region.y = (int) (viewHeight - 10 - region.height);
        } else {
            // At 90/270 the view height plays the role of width and the view width that of height.
            region.width = viewHeight / 3;
            region.x = (int) (viewHeight - 10 - region.width);
            ratio = region.width / (double) frameBitmap.getWidth();
            region.height = (int) (frameBitmap.getHeight() * ratio);
            region.y = (int) (viewWidth - 10 - region.height);
        }
    }

    /**
     * @param path   filesystem path of the image or GIF.
     * @param isGif  whether the source is decoded as an animated GIF.
     */
    public void loadSource(String path, boolean isGif) {
        // For a GIF, frameBitmap is a blank buffer of GIF size that applyFrame fills frame by
        // frame. frameDelay starts as frame 0's delay. A GIF that fails to open leaves playing
        // as it was.
        this.isGif = isGif;
        // For a GIF, frameBitmap is a blank buffer of GIF size that applyFrame fills frame by
        // frame. frameDelay starts as frame 0's delay, and a GIF that fails to open leaves playing
        // as it was.
        if (this.isGif) {
            gifSource = new InputSource.FileSource(path);
            try {
                gifDecoder = new GifDecoder(gifSource);
                this.frameCount = gifDecoder.getNumberOfFrames();
                int w = gifDecoder.getWidth();
                int h = gifDecoder.getHeight();
                this.frameDelay = gifDecoder.getFrameDuration(0);
                // The previous bitmap is recycled before being replaced, so it must not be used
                // after this.
                if (this.frameBitmap != null)
                    this.frameBitmap.recycle();
                this.frameBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        } else {
            // A failed decode leaves frameBitmap null, and applyFrame then returns without
            // drawing.
            this.frameBitmap = BitmapFactory.decodeFile(path);
        }
        this.playing = true;
    }

    /**
     * @param path         path of the source in the assets.
     * @param isGif        whether the source is decoded as an animated GIF.
     */
    public void loadAssetSource(AssetManager assetManager, String path, boolean isGif) {
        this.isGif = isGif;
        if (this.isGif) {
            assetGifSource = new InputSource.AssetSource(assetManager, path);
            try {
                gifDecoder = new GifDecoder(assetGifSource);
                this.frameCount = gifDecoder.getNumberOfFrames();
                int w = gifDecoder.getWidth();
                int h = gifDecoder.getHeight();
                this.frameDelay = gifDecoder.getFrameDuration(0);
                if (this.frameBitmap != null)
                    this.frameBitmap.recycle();
                this.frameBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        } else {
            // try-with-resources closes the asset stream. If opening fails, frameBitmap keeps its
            // previous value and playing is still set.
            try (InputStream inputStream = assetManager.open(path)) {
                this.frameBitmap = BitmapFactory.decodeStream(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.playing = true;
    }

    /**
     * @param folder which figure series
     * @param fileName file's prefix
     * @param fileSuffix format suffix that receives the 1-based frame index
     * @param count number of frames
     * @param delay millisecond
     */
    public void setFrameSequence(String folder, String fileName, String fileSuffix, int count, int delay) {
        // Nothing is loaded here. applyFrame opens "folder/fileName" plus the suffix formatted
        // with the 1-based index, one frame at a time.
        this.folder = folder;
        this.fileName = fileName;
        this.fileSuffix = fileSuffix;
        this.frameCount = count;
        this.frameDelay = delay;
        this.playing = true;
    }

    /**
     * @param assetManager source of the frame files
     * @param folder which figure series
     * @param fileName file's prefix
     * @param count number of frames
     * @param delay millisecond
     */
    public void setAssetFrameSequence(AssetManager assetManager, String folder, String fileName, String fileSuffix, int count, int delay) {
        // A non-null assetManager makes applyFrame read the frame files from assets instead of the
        // file system.
        this.assetManager = assetManager;
        this.folder = folder;
        this.fileName = fileName;
        this.fileSuffix = fileSuffix;
        this.frameCount = count;
        this.frameDelay = delay;
        this.playing = true;
    }

    /**
     * @param loop whether the frames restart after the last one.
     */
    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    /**
     * @param width can be -1
     * @param height can be -1
     */
    public void setTargetSize(int width, int height) {
        // -1 in either dimension makes computeDefaultSize keep the bitmap's own size for that
        // side.
        targetWidth = width;
        targetHeight = height;
    }

    @Override
    public void setup(int viewWidth, int viewHeight, int orientation) {
        // A positive frameCount selects the numbered-sequence path. Otherwise a single image or
        // GIF is loaded now, decoding it on the calling thread.
        if (params.frameCount > 0) {
            if (params.assetManager != null) {
                setAssetFrameSequence(params.assetManager, params.sourcePath, params.fileName, params.fileSuffix, params.frameCount, params.frameInterval);
            } else {
                setFrameSequence(params.sourcePath, params.fileName, params.fileSuffix, params.frameCount, params.frameInterval);
            }
        } else {
            if (params.assetManager != null) {
                loadAssetSource(params.assetManager, params.sourcePath, params.isGif);
            } else {
                loadSource(params.sourcePath, params.isGif);
            }
        }
        setRegion(params.region);
        setAngle(params.rotation);
        setLoop(params.loop);
        setTargetSize(params.width, params.height);
        isGif = params.isGif;
        super.setup(viewWidth, viewHeight, orientation);
        // orientation is stored after super.setup, and applyFrame uses it to map region onto the
        // view.
        this.orientation = orientation;
    }

    @Override
    public void init() {
        // The program is built only once. u_Texture is bound to texture unit 0, the unit
        // applyFrame binds its texture on.
        if (program == -1) {
            program = super.createProgram(vertexShaderSource, fragmentShaderSource);
            GLES20.glUseProgram(program);
            int texturesUniform = GLES20.glGetUniformLocation(program, "u_Texture");
            GLES20.glUniform1i(texturesUniform, 0);
        }
    }

    public WaterMarkParams getParams() {
        return params;
    }

    /**
     * Rotates (x, y) around (x0, y0) by angle radians.
     */
    public float[] rotatePoint(float x, float y, float x0, float y0, float angle) {
        float[] result = new float[2];
        // Standard 2D rotation about (x0, y0). Example: (1, 0) about (0, 0) by pi/2 gives about
        // (0, 1).
        result[0] = (float) ((x - x0) * Math.cos(angle) - (y - y0) * Math.sin(angle) + x0);
        result[1] = (float) ((x - x0) * Math.sin(angle) + (y - y0) * Math.cos(angle) + y0);
        return result;
    }

    public void setQuadVertices(int x, int y, int width, int height, float angle) {
        // The quad turns about its own center, so rotation does not move its position.
        float[] center = new float[]{(float) (x + width / 2.0), (float) (y + height / 2.0)};

        float[] lt = rotatePoint(x, y, center[0], center[1], angle);
        // Maps a pixel coordinate to -1..1 using the filter's width and height. Example: with
        // width 1080, x 540 maps to 0.
        float lt_x = (float) ((lt[0] / this.width * 2.0) - 1.0);
        float lt_y = (float) ((lt[1] / this.height * 2.0) - 1.0);

        float[] rt = rotatePoint((x + width), y, center[0], center[1], angle);
        float rt_x = (float) (rt[0] / this.width * 2.0 - 1.0);
        float rt_y = (float) (rt[1] / this.height * 2.0 - 1.0);

        float[] lb = rotatePoint(x, (y + height), center[0], center[1], angle);
        float lb_x = (float) (lb[0] / this.width * 2.0 - 1.0);
        float lb_y = (float) (lb[1] / this.height * 2.0 - 1.0);

        float[] rb = rotatePoint((x + width), (y + height), center[0], center[1], angle);
        float rb_x = (float) (rb[0] / this.width * 2.0 - 1.0);
        float rb_y = (float) (rb[1] / this.height * 2.0 - 1.0);

        // Order lt, rt, lb, rb makes GL_TRIANGLE_STRIP draw two triangles that cover the
        // rectangle.
        float[] vertices = new float[]{lt_x, lt_y,
                rt_x, rt_y,
                lb_x, lb_y,
                rb_x, rb_y};

        ((Buffer) vertexBuffer.put(vertices)).position(0);
    }


    @Override
    public int applyFrame(int textureId, int viewWidth, int viewHeight, long currentPresentationTime) {
        if (playing) {
            if (frameCount > 0) {
                // The first call after start or a loop wrap shows the current frame at once,
                // without waiting for frameDelay.
                if (lastFrameTime == 0) {
                    lastFrameTime = currentPresentationTime;
                    if (isGif) {
                        gifDecoder.seekToFrame(frameIndex, frameBitmap);
                        frameDelay = gifDecoder.getFrameDuration(frameIndex);
                    } else if (this.assetManager != null) {
                        try {
                            // fileSuffix is part of the format, so the suffix receives frameIndex
                            // + 1. Example: suffix "_%d.png" with frameIndex 0 opens
                            // "folder/name_1.png".
                            String path = String.format("%s/%s" + this.fileSuffix, folder, fileName, frameIndex + 1);
                            InputStream inputStream = assetManager.open(path);
                            frameBitmap = BitmapFactory.decodeStream(inputStream);
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        String path = String.format("%s/%s" + this.fileSuffix, folder, fileName, frameIndex + 1);
                        frameBitmap = BitmapFactory.decodeFile(path);
                    }
                    if (frameBitmap != null) {
                        uploadBitmap();
                        frameIndex++;
                        // Past the last frame, looping restarts at 0 and non-looping stops
                        // playback.
                        if (frameIndex > frameCount - 1) {
                            if (loop) {
                                frameIndex = 0;
                                lastFrameTime = 0;
                            } else {
                                playing = false;
                            }
                        }
                    }
                }

                // frameDelay is in milliseconds and is scaled by 1000 before the comparison.
                // Example: a 100 ms delay needs a presentation-time gap above 100000.
                if ((currentPresentationTime - lastFrameTime) > (frameDelay * 1000)) {
                    if (isGif) {
                        gifDecoder.seekToFrame(frameIndex, frameBitmap);
                        frameDelay = gifDecoder.getFrameDuration(frameIndex);
                    } else if (this.assetManager != null) {
                        try {
                            String path = String.format("%s/%s" + this.fileSuffix, folder, this.fileName, frameIndex + 1);
                            InputStream inputStream = assetManager.open(path);
                            frameBitmap = BitmapFactory.decodeStream(inputStream);
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        String path = String.format("%s/%s" + this.fileSuffix, folder, this.fileName, frameIndex + 1);
                        frameBitmap = BitmapFactory.decodeFile(path);
                    }

                    // The timer is restarted even if the frame failed to load, so a missing file
                    // does not make every later call retry at once.
                    lastFrameTime = currentPresentationTime;
                    if (frameBitmap != null) uploadBitmap();
                    frameIndex++;
                    // On wrap, lastFrameTime is set back to 0, so frame 0 is shown on the very
                    // next call.
                    if (frameIndex > (frameCount - 1)) {
                        if (loop) {   // repeat indefinitely / 无限重复
                            frameIndex = 0;
                            lastFrameTime = 0;
                        } else {    // turn off sticker
                            playing = false;
                        }
                    }
                }
            } else {    // single image / 没有传入frameCount
                // A single image is uploaded once. Later calls skip the upload and keep drawing
                // the texture already filled.
                uploadBitmap();
                playing = false;
            }
        } else {
            // A finished non-looping sequence draws nothing and passes the input texture through.
            if (frameCount > 0 && frameIndex > frameCount - 1) {
                return textureId;
            }
        }

        if (frameBitmap == null) return textureId;

        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard alpha blending, so transparent watermark pixels show the video beneath.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glUseProgram(program);
        fillDefaultSize(viewWidth, viewHeight);

        // Converts degrees to radians with the direction reversed. Example: angle 90 gives 270
        // degrees, which is 3*pi/2.
        float fRotation = (float) ((360 - angle) * Math.PI / 180);
        if (orientation == 0 || orientation == 180) {
            // region.y is measured from the top while GL's y runs upward, so it is flipped.
            // Example: height 1920, region height 100 and y 50 give 1770.
            setQuadVertices(region.x, (this.height - region.height - region.y), region.width, region.height, fRotation);
        } else if (orientation == 90 || orientation == 270) {
            // At 90/270 the region's x/y and width/height are swapped to follow the rotated view.
            setQuadVertices(region.y, region.x, region.height, region.width, fRotation);
        }

        super.enableAttribArrays();

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        super.disableAttribArrays();

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0); // unbind texture
        GLES20.glUseProgram(0); // unbind program
        GLES20.glDisable(GLES20.GL_BLEND);

        return textureId;
    }

    @Override
    public void destroy() {
        // The decoder reference is dropped so a second call skips recycle().
        if (gifDecoder != null) {
            // The decoder reference is dropped so a second call skips recycle().
            gifDecoder.recycle();
            gifDecoder = null;
        }
        super.releaseProgram();
        // textureIds is nulled after deletion, so a later uploadBitmap creates a new texture.
        if (textureIds != null && textureIds[0] != -1) {
            GLES20.glDeleteTextures(1, textureIds, 0);
        }
        textureIds = null;
    }
}
