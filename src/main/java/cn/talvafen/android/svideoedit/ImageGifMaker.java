/*
 * Draws a still image with any number of animated GIF layers on top, frame by frame, and encodes
 * the frames as video through DataSink. A caller sets the image path and adds layers with
 * addLayer, giving each one a GIF path and bounds. It then calls makeGif, which reports progress,
 * errors and completion through MakerListener. The encode loop is paced by onVideoCount, which
 * DataSink calls with the number of frames it has encoded so far. Each composite frame goes to YUV
 * through the native Bitmap2NvData from the medialive library and, on one device family, is padded
 * by BufferAlign.
 */
package cn.talvafen.android.svideoedit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;

import cn.talvafen.anymedialib.DataSink;

import com.waynejo.androidndkgif.GifDecoder;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * 在图片上叠加Gif图层并编码输出
 *
 */
public class ImageGifMaker implements DataSink.StatisticsEvent {
    static {
        System.loadLibrary("medialive");
    }

    public interface MakerListener {
        void onPercent(float percent);

        void onError(int code);

        void onFinish();
    }


    private static final String LOG_TAG = "ImageGifMaker";


    private String imagePath;
    /**
     * Set from the muxer's statistics callback by onVideoCount, and cleared by makeGif before it
     * encodes. The encode loop in makeGif runs until it reaches max_frames.
     */
    private int encodedFrames = 0;
    private MakerListener listener;
    private ArrayList<GifLayer> gifLayers = new ArrayList<GifLayer>();
    /**
     * makeGif overwrites this before it reads it.
     */
    private int minFrames = 30;


    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    @Override
    public void onVideoCount(int cnt) {
        encodedFrames = cnt;
    }

    public GifLayer addLayer() {
        GifLayer layer = new GifLayer();
        gifLayers.add(layer);
        return layer;
    }


    public void setListener(MakerListener listener) {
        this.listener = listener;
    }

    /**
     * @param savePath  输出文件保存路径
     * @param frameDurationMs 每帧时长(毫秒),30 fps 为 33
     * @return 成功返回0负值失败
     */
    public int makeGif(String savePath, int frameDurationMs) {
        // Error codes: -1 means no image path or no layers, -2 no GIF frames, -3 an image that
        // cannot be decoded, -4 an image too large for the checked device, and -5 an output that
        // cannot be opened. Each code goes to onError and is also returned.
        if (imagePath == null || gifLayers.size() == 0) {
            return reportError(-1);
        }
        int i;

        //load gif
        int sz = gifLayers.size();
        int frames = 0;
        for (i = 0; i < sz; i++) {
            // loadGif returns -1 when a GIF fails to load, which never raises frames. A failed
            // layer is therefore skipped here and fails the call only when no layer loads at all.
            int cnt = gifLayers.get(i).loadGif();
            if (cnt > frames) {
                frames = cnt;
            }
        }
        if (frames == 0) {
            return reportError(-2);
        }
        //输出帧数取 3000/frameDurationMs 与gif最大帧数中的较大值
        minFrames = (int) (3000.0 / frameDurationMs);
        // Example: 30 ms gives minFrames 100, so at least 100 frames are written even if
        // every gif is shorter.
        int max_frames = minFrames >= frames ? minFrames : frames;
        DataSink muxer = new DataSink();
        muxer.setStatisticsListener(this);

        Bitmap originBitmap = BitmapFactory.decodeFile(imagePath);
        if(originBitmap == null) return reportError(-3);
        int width = originBitmap.getWidth();
        int height = originBitmap.getHeight();

        int stride = width;
        int sliceheight = height;
        boolean needAlign = false;
        // The buffer holds one and a half bytes per pixel, so 1280x720 gives 1,382,400 bytes.
        int yuv_size = stride * sliceheight * 3 / 2;


        //for OPPO R9, images larger than 1920x1080 are not supported
        int videoColorFormat = 0;
        String manufacturer = android.os.Build.MANUFACTURER;
        String device = Build.DEVICE;
        String hardware = Build.HARDWARE;
        if (manufacturer.contains("OPPO")) {
            if (device.contains("R9")) {
                int pixels = width * height;
                int limitedSize = 1920 * 1080;
                if (pixels > limitedSize) {
                    return reportError(-4);
                }
                // This device also gets videoColorFormat 1, which both configureVideo and
                // Bitmap2NvData receive.
                videoColorFormat = 1;
            }
        }
        needAlign = manufacturer.contains("Xiaomi") && device.contains("omega") && hardware.contains("mt6797");
        byte[] alignBuf = null;
        if (needAlign) {
            // Each side is rounded up to a multiple of 32: 1080x1920 gives a stride of 1088 and a
            // slice height of 1920, so padding is still needed.
            stride = ((width + 31) / 32) * 32;
            sliceheight = ((height + 31) / 32) * 32;
            // When both sides are already multiples of 32 there is nothing to pad, and the plain
            // buffer is used.
            if (stride == width && sliceheight == height){
                //not need align
                needAlign = false;
                stride = width;
                sliceheight = height;
            }else {
                alignBuf = new byte[stride * sliceheight * 3 / 2];
            }
        }
        byte[] raw_data = new byte[width * height * 3 / 2];


        // Only a FileNotFoundException from these calls becomes an error here.
        try {
            muxer.openOutput(savePath);
            // The frame rate is 1000/frameDurationMs rounded: 33 ms gives 30. Bitrate is fixed
            // at 4,000,000.
            muxer.configureVideo(videoColorFormat, stride, sliceheight, (int) (1000.0 / frameDurationMs + 0.5),
                    4000000);
            muxer.startEncoders(true,false);
            muxer.setInputSize(stride,sliceheight);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return reportError(-5);
        }
        Canvas myDrawArea = new Canvas();
        Bitmap sourceBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        myDrawArea.setBitmap(sourceBmp);

        long pts = 0;
        // Cleared so that the loop counts only the frames this run encodes, as onVideoCount
        // reports them.
        encodedFrames = 0;

        // The loop ends once the muxer reports max_frames encoded frames, not after a fixed number
        // of submitted frames.
        while (encodedFrames < max_frames) {
            // Drawing the base image first erases the previous frame's GIF pixels.
            myDrawArea.drawBitmap(originBitmap, 0, 0, null);
            for (i = 0; i < sz; i++) {
                GifLayer layer = gifLayers.get(i);
                Bitmap bitmap = layer.nextFrame();
                Rect rect = layer.getRect();
                // A layer with no frames yields null and is skipped. Each drawn frame is scaled
                // into the layer's bounds, and shorter GIFs repeat because nextFrame wraps.
                if(bitmap != null)myDrawArea.drawBitmap(bitmap, null, rect, null);
            }
            myDrawArea.save();
            Bitmap2NvData(sourceBmp,raw_data,videoColorFormat);
            if (needAlign){
                BufferAlign(raw_data,alignBuf,width,height);
                // The padded buffer is sent whole with needAlign true; otherwise yuv_size bytes of
                // the unpadded buffer are sent.
                muxer.encodeVideoFrame(alignBuf,alignBuf.length,needAlign,pts);
            }else {
                muxer.encodeVideoFrame(raw_data,yuv_size,needAlign,pts);
            }
            // pts grows by the frame's duration in microseconds. Example: 33 ms gives 33000.
            pts += (long) (frameDurationMs * 1000);
            if (listener != null) {
                // Dividing by max_frames - 1 makes the last frame read 1.0: with 100 frames, 99 /
                // 99.
                listener.onPercent((float)encodedFrames / (max_frames - 1));
            }
        }
        muxer.stopAndRelease();
        for (i = 0; i < sz; i++) {
            // Drops each decoder, so a later makeGif reloads the GIFs through loadGif.
            gifLayers.get(i).release();
        }
        if (listener != null) {
            listener.onFinish();
        }
        return 0;
    }

    int reportError(int code) {
        if (listener != null) {
            listener.onError(code);
        }
        return code;
    }

    /**
     * Holds one GIF's decoder, its current frame position and the rectangle it is drawn into;
     * frames are handed out in order and wrap back to the first.
     */
    public class GifLayer {
        private String gifPath;
        private GifDecoder decoder;
        private int frameDelay;
        private int frameCount = 0;
        private int frameIndex = 0;
        private Rect rect;

        public void setGifPath(String gifPath) {
            this.gifPath = gifPath;
        }

        protected Bitmap nextFrame() {

            if (frameCount == 0) return null;
            Bitmap bitmap = decoder.frame(frameIndex++);
            // Wraps to 0 after the last frame.
            if (frameIndex >= frameCount) {
                frameIndex = 0;
            }
            return bitmap;
        }

        protected android.graphics.Rect getRect() {
            return rect;
        }

        /**
         * Creates the decoder on first use and returns the frame count, or -1 when loading fails,
         * in which case frameCount keeps its earlier value.
         */
        protected int loadGif() {
            if (decoder == null) {
                decoder = new GifDecoder();
            }
            if (!decoder.load(gifPath)) return -1;
            frameCount = decoder.frameNum();
            return frameCount;
        }

        protected void release() {
            if (decoder != null) {
                decoder = null;
            }
        }

        /**
         * Turns a position and a size into edges: x 10 with width 100 gives left 10 and right 110.
         */
        public void setBounds(int x, int y, int width, int height) {
            if (rect == null) {
                rect = new Rect();
            }
            rect.left = x;
            rect.top = y;
            rect.right = rect.left + width;
            rect.bottom = rect.top + height;
        }

        public void setFrameDelay(int delayInMilliseconds) {
            this.frameDelay = delayInMilliseconds;
        }

        protected int getFrameDelay() {
            return frameDelay;
        }
    }

    native int Bitmap2NvData(Bitmap src,byte[] dst,int dstColorFormat);
    native void BufferAlign(byte[] src,byte[] dst,int width,int height);
}
