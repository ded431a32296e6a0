/*
 * Compresses an image file into a JPEG in the app cache directory and reports the result through
 * an IImageHandler callback. Chained setters supply the source, quality and callback, and then
 * compress() decodes the source and scales it so its shorter side is at most 1080 pixels. It then
 * passes the rotation, scale and quality to the native SavePicture. After that first encode,
 * pickQuality compares the file size to a budget, and unless it returns 100, the first output is
 * decoded and encoded again at the suggested quality. The callback must be set before compress(),
 * since success and each failure path call it.
 */
package cn.talvafen.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class ImageHandler {
    /**
     * Upper bound in pixels for the shorter side of the scaled image.
     */
    private static final float MAX_SIZE = 1080;
    private IImageHandler callback;
    private String sourcePath;
    private File sourceFile;
    private Context context;
    /**
     * Used as the compression rate for the first encode and can be changed with setQuality.
     */
    private int quality = 90;

    static {
        // Runs once, when the class is initialized, and loads the library that implements
        // SavePicture.
        System.loadLibrary("medialive");
    }

    public ImageHandler(Context context) {
        this.context = context;
    }

    /**
     * Maps the EXIF orientation to 0, 90, 180 or 270 degrees. Normal or flipped orientations, and
     * files that throw IOException, give 0.
     */
    private int readExifRotation(String path) {
        int result = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    result = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    result = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    result = 270;
                    break;
            }
        } catch (IOException ex) {
        }
        return result;
    }

    public ImageHandler setFile(File file) {
        this.sourceFile = file;
        return this;
    }

    public ImageHandler setPath(String path) {
        this.sourcePath = path;
        return this;
    }

    public ImageHandler setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public ImageHandler setCallback(IImageHandler callback) {
        this.callback = callback;
        return this;
    }

    public void compress() {
        String path;
        // A non-empty sourcePath takes precedence over sourceFile.
        if (!TextUtils.isEmpty(sourcePath)) {
            path = sourcePath;
        } else {
            path = sourceFile.getAbsolutePath();
        }
        if (TextUtils.isEmpty(path)) {
            callback.onFailed(-101, "文件不存在");
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes the full pixels, and options also records outMimeType, which pickQuality reads
        // later.
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            callback.onFailed(-101, "文件不存在");
            return;
        }
        // Any config other than ARGB_8888, such as RGB_565, fails with -102 before any file is
        // written.
        if (!(bitmap.getConfig() == Bitmap.Config.ARGB_8888)) {
            callback.onFailed(-102, "不支持的像素格式");
            return;
        }
        float scaleRate;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // BitmapFactory does not apply EXIF orientation, so the rotation is handed to the native
        // encoder.
        int needRotation = readExifRotation(path);
        // A landscape image caps its height, and a portrait or square image caps its width, so the
        // shorter side is limited. For example, 4000x3000 gives 1080/3000 = 0.36, which is
        // 1440x1080.
        if ((float) width / (float) height > 1) {
            if (height > MAX_SIZE) {
                scaleRate = MAX_SIZE / height;
            } else {
                scaleRate = 1.f;
            }
        } else {
            if (width > MAX_SIZE) {
                scaleRate = MAX_SIZE / width;
            } else {
                scaleRate = 1.f;
            }
        }
        File outputFile = new File(context.getCacheDir().getAbsolutePath(), System.currentTimeMillis() + ".jpg");
        String outputPath = outputFile.getAbsolutePath();
        // On failure saveCompressed has already called onFailed, so this only returns.
        if (!saveCompressed(bitmap, needRotation, outputPath, scaleRate, quality)) {
            return;
        }
        // Passes the scaled size, truncated to int, so the budget matches the pixel count that was
        // written.
        int qualitySuggest = pickQuality(
                (int) (width * scaleRate),
                (int) (height * scaleRate),
                outputPath, options.outMimeType);
        if (qualitySuggest == 100) {
            callback.onSuccess(outputFile);
        } else {
            // Re-encode the first output with the suggested quality
            String firstPath = outputPath;
            outputFile = new File(context.getCacheDir().getAbsolutePath(), System.currentTimeMillis() + ".jpg");
            outputPath = outputFile.getAbsolutePath();
            Bitmap qualityBitmap = BitmapFactory.decodeFile(firstPath);
            // Uses rotation 0 and scale 1, so the decoded first output is only re-encoded at
            // qualitySuggest.
            if (!saveCompressed(qualityBitmap, 0, outputPath, 1, qualitySuggest)) {
                return;
            }
            callback.onSuccess(outputFile);
        }
    }

    /**
     * Returns true only when the native call returns 0. Any other value is passed to onFailed as
     * the error code.
     */
    private boolean saveCompressed(Bitmap bitmap, int needRotation, String outputPath, float scaleRate, int compressionRate) {
        int ret = SavePicture(bitmap, needRotation, outputPath, scaleRate, compressionRate);
        if (ret != 0) {
            callback.onFailed(ret, "处理失败~");
            return false;
        }
        return true;
    }

    /**
     * The budget is 400 KB per 1920x1080 (2073600) pixels, scaled by pixel count, and the ratio is
     * file size divided by budget. For example, 1440x1080 gives a budget of 0.75 * 409600 = 307200
     * bytes, so a 500000-byte file gives about 1.63, which returns 80. PNG sources return 80
     * without measuring.
     */
    private int pickQuality(int width, int height, String outputPath, String mimeType) {
        if (mimeType != null && mimeType.toLowerCase().contains("png")) {
            return 80;
        }
        int maxImageKiloBytes = 400;
        float qualitySuggest = new File(outputPath).length() / ((float) width * height * maxImageKiloBytes * 1024f / 2073600f);
        if (qualitySuggest >= 2) {
            return 75;
        }
        if (qualitySuggest >= 1.5) {
            return 80;
        }
        if (qualitySuggest >= 1) {
            return 90;
        }
        // The file is within budget, so compress keeps the first output unchanged.
        return 100;
    }

    /**
     * Implemented in the native library loaded above. A return of 0 means success, and any other
     * value is an error code.
     */
    native int SavePicture(Bitmap bitmap, int rotation, String outputPath, float scale, int compressionRate);
}
