/*
 * Decodes an image file and turns it upright by its EXIF orientation. It then scales the image to
 * the output width, keeping its aspect, and centers it vertically in an output bitmap. Both
 * bitmaps go to the native BitmapMajorColor from the medialive library, and the result is written
 * as a JPEG. readExifRotation supplies the angle and saveBitmap writes the file.
 */
package cn.talvafen.android.svideoedit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageRotater {
    static {
        System.loadLibrary("medialive");
    }


    /**
     *
     * @param outWidth   -1 auto
     * @param outHeight  -1 auto
     */
    public int rotateAndSave(String imagePath, String savePath,int outWidth,int outHeight) {

        // Returns -1 if decoding fails and -2 if the JPEG could not be written, else 0.
        Bitmap bitmap;

        bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) return -1;

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int dstWidth = 0, dstheight = 0;

        /////////////////////////////////first rotate bitmap/////////////////////////////////////////////////////

        int angle = readExifRotation(imagePath) % 360;

        // readExifRotation yields only 0, 90, 180 or 270, so a nonzero angle is a quarter or half
        // turn.
        if (angle != 0) {

            Canvas canvas = new Canvas();
            Bitmap destBitmap = null;

            // A quarter turn swaps the sides, so a 4000x3000 image becomes 3000x4000.
            if (angle == 90 || angle == 270) {
                destBitmap = Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888);
                dstWidth = h;
                dstheight = w;
            } else if (angle == 180) {
                destBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                dstWidth = w;
                dstheight = h;
            }

            if (destBitmap != null) {
                canvas.setBitmap(destBitmap);
                Matrix matrix = new Matrix();
                // Rotating about the origin moves the picture into negative coordinates. The
                // translation chosen for each angle shifts it back inside the new bitmap, for
                // example by the new width for 90 degrees.
                matrix.postRotate(angle);
                switch (angle) {
                    case 90:
                        matrix.postTranslate(dstWidth, 0);
                        break;
                    case 180:
                        matrix.postTranslate(dstWidth, dstheight);
                        break;
                    case 270:
                        matrix.postTranslate(0, dstheight);
                        break;
                    default:
                        break;
                }
                canvas.drawBitmap(bitmap, matrix, null);
                canvas.save();
                // From here on, the upright bitmap and its sides replace the decoded ones.
                bitmap = destBitmap;
                w = dstWidth;
                h = dstheight;
            }
        }
        /////////////////////////////Scale w*h to target size///////////////////////////////////////////////////////////
        Canvas canvas = new Canvas();
        // If either side is -1, both are replaced: the width takes the height and the height takes
        // the width, so an upright 1080x1920 image gives a 1920x1080 output.
        if (outWidth == -1 || outHeight == -1 ) {
            outWidth = h;
            outHeight = w;
        }
        Bitmap destBitmap = Bitmap.createBitmap( outWidth,outHeight, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(destBitmap);
        int yOffset;
        dstWidth = outWidth;
        // The height follows the image's aspect at the output width, rounded. A 1920x1080 image
        // placed into 720x1280 gives a height of 405 and an offset of 437. A result taller than
        // outHeight gives a negative offset, which cuts the excess evenly from top and bottom.
        dstheight = (int) ((double)outWidth*h/w+0.5);
        yOffset = (outHeight-dstheight) /2;
        canvas.drawBitmap(bitmap, null, new Rect(0, yOffset, dstWidth,yOffset + dstheight), null);
        canvas.save();
        // The native call receives the top edge of the drawn image as its offset.
        BitmapMajorColor(bitmap,destBitmap,yOffset);
        return saveBitmap(destBitmap,savePath,Bitmap.CompressFormat.JPEG) ? 0 : -2;
    }


    /**
     * note 读取图片exif的Orientation值
     */
    private int readExifRotation(String imagePath) {
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(imagePath);
        } catch (IOException e) {
            // A file whose EXIF data cannot be read counts as needing no rotation.
            return 0;
        }
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        int rotateDegree = 0;
        // Any other value, including the mirrored orientations, gives 0.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotateDegree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotateDegree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotateDegree = 270;
                break;
        }
        return rotateDegree;
    }


    /**
     * Any existing file is deleted first. JPEG quality is 90. Returns false if the file could not
     * be written.
     */
    private boolean saveBitmap(Bitmap bitmap, String filePath, Bitmap.CompressFormat format) {
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            boolean saved = bitmap.compress(format, 90, out);
            out.flush();
            out.close();
            return saved;
        } catch (Exception e) {
            return false;
        }
    }

    private native void BitmapMajorColor(Bitmap src,Bitmap blend,int yTop);
}
