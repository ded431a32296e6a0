/*
 * Tests ImageHandler compression with native graphics. It writes a 1600x1200 JPEG tagged with a
 * 90-degree EXIF rotation, runs one handler on it and another on a file that does not exist, and
 * collects what each callback receives. A single list holds, in call order, the output File on
 * success and the error code on failure.
 */
package cn.talvafen.android.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageHandlerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void compressesARotatedPhotoUprightWithItsShortSideAt1080IntoTheCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File photo = tmp.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The image is landscape 1600x1200, which becomes 1200x1600 once turned upright.
            // Scaling the short side from 1200 to 1080 gives a long side of 1600 * 1080 / 1200 =
            // 1440.
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        // The orientation is saved into the file itself, so the handler has to read it from disk.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        List<Object> results = new ArrayList<>();
        IImageHandler callback = new IImageHandler() {
            public void onSuccess(File outputFile) { results.add(outputFile); }
            public void onFailed(int errCode, String msg) { results.add(errCode); }
        };

        new ImageHandler(context).setPath(photo.getPath()).setCallback(callback).compress();
        // This file is never created, so this run is expected to report error code -101.
        new ImageHandler(context).setFile(new File(tmp.getRoot(), "none.jpg")).setCallback(callback).compress();

        // The size is checked straight after the calls, so both callbacks are expected to have run
        // by the time compress returns.
        assertEquals(2, results.size());
        File output = (File) results.get(0);
        assertEquals(context.getCacheDir(), output.getParentFile());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the dimensions are decoded.
        BitmapFactory.decodeFile(output.getPath(), size);
        assertEquals(1080, size.outWidth);
        assertEquals(1440, size.outHeight);
        assertEquals(-101, results.get(1));
    }
}
