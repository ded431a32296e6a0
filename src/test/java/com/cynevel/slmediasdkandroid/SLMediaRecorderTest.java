/*
 * Drives SLMediaRecorder end to end on Robolectric's shadow camera and AudioRecord. Setup starts a
 * preview into an SLMediaVideoView, hands it a 360x640 surface and feeds it a first frame. Each
 * test then records MP4 or GIF files, takes photos, switches camera and flash, sends touches or
 * rebinds renderers. The recorder does its work on other threads, so the helpers poll: they push
 * preview frames, advance the main looper and sleep in short steps until an event code, a progress
 * value, a file state or a camera state shows up. The record listener collects event codes and
 * their bundles into two parallel lists.
 */
package com.cynevel.slmediasdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.SensorManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.cynevel.slmediasdkandroid.graph.SLRecordGraphManager;
import com.cynevel.slmediasdkandroid.ui.FastImageSurfaceRenderView;
import com.cynevel.slmediasdkandroid.ui.FastImageTextureRenderView;
import com.cynevel.slmediasdkandroid.ui.IVideoViewSlideCallback;
import com.cynevel.slmediasdkandroid.ui.SLMediaVideoView;
import com.cynevel.slmediasdkandroid.ui.SLTouchFocusView;
import com.faceunity.FURenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import project.android.fastimage.FrameData;

/**
 * The recorder as an app drives it: camera preview into a video view on Robolectric's camera
 * (the front camera, id 1), with a microphone that hands 0x11 bytes in real time.
 */
@RunWith(RobolectricTestRunner.class)
public class SLMediaRecorderTest {
    /**
     * Every microphone byte has this value, so a long run of it in a file shows that recorded
     * audio came from the shadow source.
     */
    private static final byte MIC = 0x11;
    /**
     * The record listener appends to both lists together, so index i of events matches index i of
     * params; copy-on-write lists let the test thread read while recorder threads append.
     */
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private final List<Bundle> params = new CopyOnWriteArrayList<>();
    private final List<String> slides = new CopyOnWriteArrayList<>();
    private SLMediaRecorder recorder;
    private SLMediaVideoView view;
    private FastImageSurfaceRenderView surface;
    private File dir;

    @Before
    public void startPreview() {
        // Both cameras are registered before the preview starts; only their facing and orientation
        // are set.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, MIC);
                // Reads are paced at size / 176 ms: a 4096-byte read sleeps 23 ms, and integer
                // division makes any read under 176 bytes sleep 0.
                sleep(size / 176);
                return size;
            }
        });
        dir = RuntimeEnvironment.getApplication().getCacheDir();
        recorder = new SLMediaRecorder(RuntimeEnvironment.getApplication());
        SLMediaRecordConfig config = new SLMediaRecordConfig();
        config.enableTouchFocus(true);
        recorder.setConfig(config);
        recorder.setRecordListener((event, param) -> {
            events.add(event);
            params.add(param);
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new SLMediaVideoView(activity);
        activity.setContentView(view);
        recorder.startCameraPreview(view);
        // The device gives the view its surface.
        surface = (FastImageSurfaceRenderView) view.getChildAt(0);
        SurfaceHolder holder = surface.getHolder();
        // The callbacks are called in this order, created then changed, with the 360x640 size that
        // the photo and GIF assertions below expect back.
        surface.surfaceCreated(holder);
        surface.surfaceChanged(holder, 0, 360, 640);
        awaitEvent(1003);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The beauty filter joins the graph 100 ms after the start.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // awaitEvent only idles the looper and sleeps, so this single frame is the only input the
        // graph gets before codes 1005 and 2001 are awaited.
        sendFrame();
        awaitEvent(1005);
        awaitEvent(2001);
    }

    @After
    public void destroy() {
        recorder.destroy();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void switchesCameraAndFlash() {
        recorder.switchCamera();
        // Polls up to 200 times with a 10 ms sleep, about 2 s, until the back camera, id 0, is the
        // last one opened.
        for (int i = 0; i < 200 && ShadowCamera.getLastOpenedCameraId() != 0; i++) {
            sleep(10);
        }
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(0, recorder.getCameraId());

        // Off, on (torch), auto: each mode the camera takes is the one in effect.
        assertEquals(1, recorder.getFlashMode());
        assertEquals(2, recorder.switchFlash());
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, device().getParameters().getFlashMode());
        assertEquals(0, recorder.switchFlash());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, device().getParameters().getFlashMode());
        recorder.setFlashMode(2);
        assertEquals(2, recorder.getFlashMode());
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, device().getParameters().getFlashMode());
    }

    @Test
    public void tapFocusesAndSwipeSlides() {
        recorder.setVideoViewSlideListener(new IVideoViewSlideCallback() {
            @Override
            public boolean onViewTouched(int type, float x, float y) {
                slides.add("touch " + type + " " + x + " " + y);
                return true;
            }

            @Override
            public void top() {
                slides.add("top");
            }

            @Override
            public void left() {
                slides.add("left");
            }

            @Override
            public void bottom() {
                slides.add("bottom");
            }

            @Override
            public void right() {
                slides.add("right");
            }
        });
        // A tap focuses where the finger lifts and shows the focus square there.
        touch(MotionEvent.ACTION_DOWN, 90, 160);
        // A 1-pixel move still ends as a tap, which is reported as type 2.
        touch(MotionEvent.ACTION_MOVE, 91, 160);
        // Until the finger lifts the view holds only the render surface; the focus square is added
        // later.
        assertEquals(1, view.getChildCount());
        touch(MotionEvent.ACTION_UP, 91, 160);
        // Coordinates reach the listener divided by the surface size, for example 91 / width and
        // 160 / height.
        assertEquals(Arrays.asList("touch 2 " + 91f / surface.getWidth() + " " + 160f / surface.getHeight()), slides);
        View square = view.getChildAt(1);
        assertTrue(square instanceof SLTouchFocusView);
        assertEquals(View.VISIBLE, square.getVisibility());

        // A drag to the right, then to the left.
        slides.clear();
        // A 100-pixel drag to the right, which the list below expects to be reported as left; the
        // 100-pixel drag to the left, with a 10-pixel vertical drift, is expected as right.
        touch(MotionEvent.ACTION_DOWN, 50, 300);
        touch(MotionEvent.ACTION_MOVE, 150, 300);
        touch(MotionEvent.ACTION_UP, 150, 300);
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        touch(MotionEvent.ACTION_MOVE, 200, 310);
        touch(MotionEvent.ACTION_UP, 200, 310);
        assertEquals(Arrays.asList("left", "right"), slides);
    }

    @Test
    public void recordsAnMp4WithProgress() throws Exception {
        File file = new File(dir, "clip.mp4");
        // 0 means recording started; a second call while recording returns -1, and the first
        // recording goes on.
        assertEquals(0, recorder.startRecord(file.getPath(), false));
        assertEquals(-1, recorder.startRecord(file.getPath(), false));
        awaitEvent(1002);
        assertTrue(recorder.isRecording());
        recordUntilProgress(100);
        recorder.stopRecord();
        assertFalse(recorder.isRecording());

        byte[] mp4 = Files.readAllBytes(file.toPath());
        // An MP4 starts with a box whose type sits at bytes 4 to 7; ISO-8859-1 maps each byte to
        // exactly one character, so string offsets equal byte offsets.
        assertEquals("ftyp", new String(mp4, 4, 4, "ISO-8859-1"));
        assertTrue(samples(mp4, "vide") > 0);
        assertTrue(samples(mp4, "soun") > 0);
        // A run of 64 MIC bytes, which the muted test must not contain, shows that microphone data
        // reached the file.
        assertTrue(contains(mp4, MIC));
        // After stopRecord the recorder accepts a new start and returns 0 for a second file.
        assertEquals(0, recorder.startRecord(new File(dir, "again.mp4").getPath(), false));
    }

    @Test
    public void mutedRecordingHoldsSilence() throws Exception {
        // Mute is set before the start; the file still gets an audio track with samples, but
        // without the microphone's bytes.
        recorder.setMute(true);
        File file = new File(dir, "muted.mp4");
        assertEquals(0, recorder.startRecord(file.getPath(), false));
        recordUntilProgress(100);
        recorder.stopRecord();
        byte[] mp4 = Files.readAllBytes(file.toPath());
        assertTrue(samples(mp4, "soun") > 0);
        assertFalse(contains(mp4, MIC));
    }

    @Test
    public void recordsAGif() throws Exception {
        File file = new File(dir, "clip.gif");
        // true selects GIF output.
        assertEquals(0, recorder.startRecord(file.getPath(), true));
        for (int i = 0; i < 4; i++) {
            sendFrame();
            sleep(140);
        }
        recorder.stopRecord();
        assertFalse(recorder.isRecording());
        // The encoder closes on its own thread: the GIF is done with its trailer byte.
        for (int i = 0; i < 200 && !gifDone(file); i++) {
            sleep(10);
        }
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(file));
        int frames = reader.getNumImages(true);
        // Mode 0 keeps the source size.
        assertEquals(360, reader.getWidth(0));
        assertEquals(640, reader.getHeight(0));
        assertTrue(frames >= 2);
    }

    @Test
    public void takesPhotosThroughTheFilters() throws Exception {
        // Setting a lookup bitmap also sets the static FURenderer filter name to origin.
        recorder.setSLFilter(Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888));
        assertEquals("origin", FURenderer.g1);
        // Seven beauty values land in FURenderer's static fields; only the first, 0.1, and the
        // last, 0.7, are checked.
        recorder.setFUFaceBeauty(0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f);
        assertEquals(0.1f, FURenderer.z0, 0f);
        assertEquals(0.7f, FURenderer.A0, 0f);
        // takePhoto runs on another thread while this thread feeds a frame every 20 ms, up to 100
        // rounds, until the future completes.
        Future<Bitmap> shot = Executors.newSingleThreadExecutor().submit(() -> recorder.takePhoto());
        for (int i = 0; i < 100 && !shot.isDone(); i++) {
            sendFrame();
            sleep(20);
        }
        Bitmap photo = shot.get(4, TimeUnit.SECONDS);
        assertNotNull(photo);
        // The photo comes back at the 360x640 surface size given in setup.
        assertEquals(360, photo.getWidth());
        assertEquals(640, photo.getHeight());

        // A camera still, upright at the picture size, with the camera it came from.
        List<Object[]> taken = new CopyOnWriteArrayList<>();
        // The list is read right after the call, so the test expects takePhoto2 to have invoked
        // its callback before returning.
        recorder.takePhoto2((bmp, orientation, cameraId) -> taken.add(new Object[]{bmp, cameraId}));
        Bitmap still = (Bitmap) taken.get(0)[0];
        assertEquals(1080, still.getWidth());
        assertEquals(1920, still.getHeight());
        assertEquals(1, taken.get(0)[1]);
        // A FU filter replaces the lookup.
        recorder.setFUFilterName("fennen");
        assertEquals("fennen", FURenderer.g1);
    }

    @Test
    public void viewChangesItsRenderType() {
        view.setDisplayType(SLMediaVideoView.RENDER_MODE_FASTIMAGE_TEXTURE_VIEW);
        assertEquals(1, view.getChildCount());
        assertTrue(view.getChildAt(0) instanceof FastImageTextureRenderView);
    }

    @Test
    public void destroyReleasesTheCamera() {
        Camera camera = device();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The recorder itself is the sensor listener; destroy removes it at once, while the camera
        // release is polled for about 2 s.
        assertTrue(shadowOf(sensors).hasListener(recorder));
        recorder.destroy();
        assertFalse(shadowOf(sensors).hasListener(recorder));
        for (int i = 0; i < 200 && !shadowOf(camera).isReleased(); i++) {
            sleep(10);
        }
        assertTrue(shadowOf(camera).isReleased());
    }

    private static boolean gifDone(File file) throws Exception {
        byte[] data = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
        return data.length > 0 && data[data.length - 1] == 0x3B;
    }

    /**
     * Each round sends one frame, sleeps 10 ms and advances the main looper by 10 ms, for at most
     * 300 rounds, until the last reported progress reaches ms; the closing assert fails on
     * timeout.
     */
    private void recordUntilProgress(int ms) {
        for (int i = 0; i < 300 && progress() < ms; i++) {
            sendFrame();
            sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertTrue(progress() >= ms);
    }

    private int progress() {
        // Keeps the EVT_RECORD_PROGRESS value of the latest 1004 event; -1 means none has arrived,
        // which stays below any target of zero or more.
        int last = -1;
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i) == 1004) {
                last = params.get(i).getInt("EVT_RECORD_PROGRESS");
            }
        }
        return last;
    }

    /** The sample count of the MP4's track with the given handler. */
    private static int samples(byte[] mp4, String handler) throws Exception {
        String text = new String(mp4, "ISO-8859-1");
        // Finds the first stsz box after the handler name, then reads the 4-byte big-endian sample
        // count at offset 12 from the box type (4 bytes of version and flags and 4 bytes of sample
        // size come first); it returns 0 when no stsz follows.
        int at = text.indexOf("stsz", text.indexOf(handler));
        return at < 0 ? 0 : java.nio.ByteBuffer.wrap(mp4, at + 12, 4).getInt();
    }

    /** Whether the data holds a run of 64 bytes of the value, as only the microphone's samples make. */
    private static boolean contains(byte[] data, byte value) {
        int run = 0;
        for (byte b : data) {
            // Any other byte resets the run, so scattered 0x11 bytes never count: 63 in a row
            // followed by a zero leaves run at 0.
            run = b == value ? run + 1 : 0;
            if (run == 64) {
                return true;
            }
        }
        return false;
    }

    private void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        surface.dispatchTouchEvent(event);
        event.recycle();
    }

    private Camera device() {
        Object graph = ReflectionHelpers.getField(recorder, "graphManager");
        // Reads the private fields graphManager, fastImageCamera and camera by reflection, so
        // renaming any of them breaks these tests at run time.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(graph, "fastImageCamera"), "camera");
    }

    private void sendFrame() {
        // 640 * 480 * 3 / 2 = 460800 bytes, the size of a 640x480 frame with 4:2:0 chroma; every
        // byte is zero.
        shadowOf(device()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
    }

    private void awaitEvent(int code) {
        // Up to 500 rounds of a 10 ms looper advance plus a 10 ms sleep, about 5 s of wall time;
        // the failure message lists every code seen.
        for (int i = 0; i < 500 && !events.contains(code); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            sleep(10);
        }
        assertTrue("event " + code + " in " + events, events.contains(code));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void recordsAtTheSetRateAndStopsAfterAPhotoCropChange() throws Exception {
        recorder.getConfig().setVideoFPS(15);
        File file = new File(dir, "fps.mp4");
        assertEquals(0, recorder.startRecord(file.getPath(), false));
        recordUntilProgress(100);
        // A crop change during recording must not block the stop that follows.
        recorder.setPhotoCropRatio(0, 1f, true);
        recorder.stopRecord();
        assertFalse(recorder.isRecording());
        // The last frame lasts one frame time at 15 fps.
        byte[] mp4 = Files.readAllBytes(file.toPath());
        int stsc = new String(mp4, "ISO-8859-1").indexOf("stsc", new String(mp4, "ISO-8859-1").indexOf("vide"));
        // Reads the four bytes just before the size field of stsc, which are the last four bytes
        // of the box that precedes it, and expects one frame time in whole milliseconds: 1000 / 15
        // = 66.
        assertEquals(1000 / 15, java.nio.ByteBuffer.wrap(mp4, stsc - 8, 4).getInt());
    }

    @Test
    public void destroyFinishesARunningGif() throws Exception {
        File file = new File(dir, "destroyed.gif");
        assertEquals(0, recorder.startRecord(file.getPath(), true));
        for (int i = 0; i < 3; i++) {
            sendFrame();
            sleep(140);
        }
        // Destroying without stopRecord still has to finish the GIF, which is then polled for its
        // trailer.
        recorder.destroy();
        for (int i = 0; i < 200 && !gifDone(file); i++) {
            sleep(10);
        }
        assertTrue(gifDone(file));
    }

    @Test
    public void aWriterRecordsAgainAfterStopping() throws Exception {
        com.cynevel.slmediasdkandroid.media.SLRecordVideoWriter writer =
                new com.cynevel.slmediasdkandroid.media.SLRecordVideoWriter(RuntimeEnvironment.getApplication(), 360, 640, 0, 1f, 0, 1, 10);
        // The recorder is the writer's listener, and progress() reads what the recorder passes on
        // to its own record listener.
        writer.setVideoWriterListener(recorder);
        for (String name : new String[]{"first.mp4", "second.mp4"}) {
            events.clear();
            params.clear();
            // The source graph is bound before each start and unbound before each stop, and the
            // loop repeats this order for each file.
            writer.bindSourceGraphManager(ReflectionHelpers.getField(recorder, "graphManager"));
            writer.startWrite(new File(dir, name).getPath(), 0);
            recordUntilProgress(100);
            writer.unbindSourceGraphManager();
            writer.stopWrite();
            assertTrue(samples(Files.readAllBytes(new File(dir, name).toPath()), "vide") > 0);
        }
    }

    @Test
    public void viewKeepsOneRendererOnItsSource() {
        // The focus square may be drawn before its first tap.
        SLTouchFocusView square = new SLTouchFocusView(view.getContext());
        view.addView(square);
        square.draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        view.removeView(square);

        SLRecordGraphManager graph = ReflectionHelpers.getField(recorder, "graphManager");
        FrameData source = ReflectionHelpers.getField(graph, "lastRender");
        // The live targets map of the graph's last render node; containsKey on it shows whether
        // the surface is still fed.
        Map<?, ?> targets = ReflectionHelpers.getField(source, "targets");
        // Another source takes the view over.
        view.bindToFastImageSource(new FrameData());
        assertFalse(targets.containsKey(surface));
        view.bindToFastImageSource(source);
        assertTrue(targets.containsKey(surface));
        // Destroyed, then resumed: one new renderer, fed once its surface is up, whose first
        // frame a graph with no listener draws.
        graph.setGraphManagerListener(null);
        view.destroy();
        assertFalse(targets.containsKey(surface));
        // resume builds a new surface child, so the field is read again and its callbacks are
        // called before the map is checked.
        view.resume();
        assertEquals(1, view.getChildCount());
        surface = (FastImageSurfaceRenderView) view.getChildAt(0);
        surface.surfaceCreated(surface.getHolder());
        surface.surfaceChanged(surface.getHolder(), 0, 360, 640);
        assertTrue(targets.containsKey(surface));
        for (int i = 0; i < 100 && !(boolean) ReflectionHelpers.getField(view, "hasLastFrame"); i++) {
            sendFrame();
            sleep(20);
        }
        assertTrue((boolean) ReflectionHelpers.getField(view, "hasLastFrame"));
        // A new render type takes the old renderer off the source.
        view.setDisplayType(SLMediaVideoView.RENDER_MODE_FASTIMAGE_TEXTURE_VIEW);
        assertFalse(targets.containsKey(surface));
    }
}
