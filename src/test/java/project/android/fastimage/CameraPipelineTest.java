/*
 * Builds a camera preview graph under Robolectric and drives it with fake preview frames from the
 * shadow legacy camera. The chain is camera source, beauty filter and an overlay with no bitmap,
 * which then fans out to a recording surface view and a texture output. The first test checks
 * three things: the view sees rising timestamps, the texture output drops frames before its start
 * time and resizes later ones, and a snapshot comes back at view size. The second test opens the
 * Camera2 source against shadow camera characteristics. Render and camera threads report back
 * through latches, copy-on-write lists and an atomic counter, and the test thread polls them with
 * timeouts.
 */
package project.android.fastimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.util.Size;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import project.android.fastimage.audio.CameraInputRender;
import project.android.fastimage.audio.CameraSource;
import project.android.fastimage.bitmap.BitmapOverlayFilter;
import project.android.fastimage.filter.faceunity.FaceUnityFilter;
import project.android.fastimage.input.interfaces.IFastImageCameraLisener;
import project.android.fastimage.output.FITextureOutputRender;
import project.android.fastimage.output.interfaces.IFastImageSurfaceTextureListener;
import project.android.fastimage.output.view.TDFISurfaceView;

/**
 * The camera preview graph as the recorder builds it: camera, beauty filter, watermark overlay
 * without a watermark, then the preview view and the encoder's texture output.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPipelineTest {
    /**
     * Timestamps of the frames the view received, appended from the render thread; sendFrame
     * counts this list to know a frame got through.
     */
    private final List<Long> viewTimes = new CopyOnWriteArrayList<>();
    /**
     * One entry per frame the texture output passed on: width, height and timestamp in
     * microseconds.
     */
    private final List<long[]> encoded = new CopyOnWriteArrayList<>();
    /**
     * Released by the camera listener when the preview starts.
     */
    private final CountDownLatch previewed = new CountDownLatch(1);
    /**
     * Released by the camera listener on a re-render success report.
     */
    private final CountDownLatch rendering = new CountDownLatch(1);
    /**
     * Released by the surface listener when the first frame is drawn.
     */
    private final CountDownLatch firstDrawn = new CountDownLatch(1);

    /**
     * Observes each frame the view is handed, without changing how the view handles it.
     */
    private class RecordingView extends TDFISurfaceView {
        RecordingView(Context context) {
            super(context);
        }

        @Override
        public void newTextureReady(byte[] pixel, int texture, FrameData source, boolean isNew, long timestamp) {
            super.newTextureReady(pixel, texture, source, isNew, timestamp);
            // Recorded after the super call, so a frame counts only once the view has handled it.
            viewTimes.add(timestamp);
        }
    }

    @Test
    public void cameraFramesReachTheViewAndTheEncoderInTimeOrder() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Registers one back-facing camera under id 0, so the source, which is asked for the back
        // lens, has a device to open.
        ShadowCamera.addCameraInfo(0, info);
        Context context = RuntimeEnvironment.getApplication();
        CameraSource camera = new CameraSource(context, Camera.CameraInfo.CAMERA_FACING_BACK, 1);
        // 480x640 matches the surface size given below and the snapshot size asserted at the end.
        camera.setOutputSize(480, 640);
        FaceUnityFilter beauty = new FaceUnityFilter(context);
        BitmapOverlayFilter watermark = new BitmapOverlayFilter(context);
        // The overlay stays in the chain with no bitmap to draw.
        watermark.setBitmap(null);
        camera.addTarget(beauty);
        beauty.addTarget(watermark);

        RecordingView view = new RecordingView(context);
        view.addSurfaceTextureListener(new SurfaceEvents());
        // The view is never attached to a window here, so the SurfaceHolder callbacks are called
        // by hand to give it a surface of 480x640.
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), 0, 480, 640);
        watermark.addTarget(view);
        FITextureOutputRender encoderInput = new FITextureOutputRender();
        encoderInput.setRenderSize(240, 320);
        encoderInput.setTextureOutListener(new FITextureOutputRender.TextureOutListener() {
            @Override
            public void textureOut(int textureId, int width, int height, long timestampUs) {
                encoded.add(new long[]{width, height, timestampUs});
            }

            @Override
            public void textureDestroyed() {
            }
        });
        // A start time of Long.MAX_VALUE means no frame is late enough, so the texture output
        // passes nothing until the start time is moved further down.
        encoderInput.startAtPresentTimeUs(Long.MAX_VALUE);
        watermark.addTarget(encoderInput);

        camera.setFastImageCameraListener(new CameraEvents());
        camera.startPreview();
        assertTrue(previewed.await(5, TimeUnit.SECONDS));
        // The source keeps its Camera in the private field "camera"; the shadow of that object is
        // what injects preview frames.
        Camera device = ReflectionHelpers.getField(camera, "camera");
        sendFrame(device, 1);
        sendFrame(device, 2);
        assertTrue(rendering.await(1, TimeUnit.SECONDS));
        assertTrue(firstDrawn.await(1, TimeUnit.SECONDS));
        // The second frame must carry a later timestamp than the first.
        assertTrue(viewTimes.get(1) > viewTimes.get(0));
        // Frames before the encoder's start time are dropped, later ones pass at the set size.
        assertEquals(0, encoded.size());
        // The start time is taken in microseconds from System.nanoTime, and the assertion below
        // requires frame timestamps on that same clock.
        long start = System.nanoTime() / 1000;
        encoderInput.startAtPresentTimeUs(start);
        sendFrame(device, 3);
        assertEquals(1, encoded.size());
        // The texture output delivers at its own render size of 240x320, not at the camera's
        // 480x640.
        assertEquals(240, encoded.get(0)[0]);
        assertEquals(320, encoded.get(0)[1]);
        assertTrue(encoded.get(0)[2] >= start);

        // A snapshot of the view is the next drawn frame.
        Future<Bitmap> shot = Executors.newSingleThreadExecutor().submit(() -> view.capturePicture(0, 1f, false));
        for (int i = 4; !shot.isDone() && i < 100; i++) {
            sendFrame(device, i);
        }
        // Throws TimeoutException if no snapshot arrives within 4 seconds.
        Bitmap picture = shot.get(4, TimeUnit.SECONDS);
        assertNotNull(picture);
        assertEquals(480, picture.getWidth());
        assertEquals(640, picture.getHeight());
    }

    /** The Camera2 source: the lens asked for, one report per open, torch, open again after a pause. */
    @Test
    public void camera2SourceOpensTheAskedLensAndAgainAfterAPause() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The shadow manager gets two cameras: "0" is front-facing and "1" is back-facing, each
        // with a single 1280x720 output size.
        ShadowCameraManager cameras = shadowOf(context.getSystemService(CameraManager.class));
        cameras.addCamera("0", lens(CameraCharacteristics.LENS_FACING_FRONT));
        cameras.addCamera("1", lens(CameraCharacteristics.LENS_FACING_BACK));
        AtomicInteger opened = new AtomicInteger();
        // The front lens is asked for, so the device opened must be "0". The anonymous listener
        // replaces the latch countdown with a count of successful-preview reports.
        CameraInputRender camera = new CameraInputRender(context, CameraInputRender.FACING_FRONT, 1,
                new CameraEvents() {
                    @Override
                    public void onCameraPreviewSuccessListener() {
                        opened.incrementAndGet();
                    }
                });
        camera.startPreview();
        awaitOpens(camera, opened, 1);
        assertEquals("0", ((CameraDevice) ReflectionHelpers.getField(camera, "cameraDevice")).getId());
        // Turning the torch on must return true, and the request built from the private
        // "requestBuilder" must then have auto-exposure on.
        assertTrue(camera.setFlashModel(CaptureRequest.FLASH_MODE_TORCH));
        CaptureRequest.Builder request = ReflectionHelpers.getField(camera, "requestBuilder");
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int) request.build().get(CaptureRequest.CONTROL_AE_MODE));

        // A pause followed by a resume must open the camera once more, for exactly two reports in
        // all.
        camera.onPause();
        camera.onResume();
        awaitOpens(camera, opened, 2);
        camera.stopPreview();
    }

    /**
     * Builds characteristics with the given lens facing and a stream map that offers only
     * 1280x720.
     */
    private static CameraCharacteristics lens(int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1280, 720)).build());
        return characteristics;
    }

    /** Waits for the reported opens and the session, and a while longer for a report too many. */
    private static void awaitOpens(CameraInputRender camera, AtomicInteger opened, int count)
            throws InterruptedException {
        // Polls every 10 ms, about 3 seconds at most, until the count is reached and the private
        // captureSession is set. The 300 ms sleep after it comes before the exact-count check.
        for (int i = 0; i < 300 && (opened.get() < count
                || ReflectionHelpers.getField(camera, "captureSession") == null); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(300);
        assertEquals(count, opened.get());
    }

    /** Hands the camera a preview frame and waits until the view drew it. */
    private void sendFrame(Camera device, int count) throws InterruptedException {
        // 640 * 480 * 3 / 2 = 460800 bytes, the size of a 640x480 frame with a full Y plane and
        // quarter-size chroma.
        shadowOf(device).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        // Waits up to about 2 seconds for the view list to reach count; anything other than
        // exactly count fails.
        for (int i = 0; i < 200 && viewTimes.size() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, viewTimes.size());
    }

    /**
     * Only preview success and re-render success release latches; the other reports are ignored.
     */
    private class CameraEvents implements IFastImageCameraLisener {
        @Override
        public void onAudioRecordFailedListener() {
        }

        @Override
        public void onCameraPreviewFailedListener() {
        }

        @Override
        public void onCameraPreviewSuccessListener() {
            previewed.countDown();
        }

        @Override
        public void onCameraSwitch(int pos) {
        }

        @Override
        public void onCameraReRendererSuccess() {
            rendering.countDown();
        }
    }

    /**
     * Only the first-draw report matters here. Returning false from the touch callback leaves the
     * touch unhandled.
     */
    private class SurfaceEvents implements IFastImageSurfaceTextureListener {
        @Override
        public void onSurfaceTextureCreated(int previewWidth, int previewHeight) {
        }

        @Override
        public void onSurfaceTextureUpdated(int surfaceWidth, int surfaceHeight) {
        }

        @Override
        public void onSurfaceTextureDestroyed() {
        }

        @Override
        public boolean onSurfaceTextureViewTouched(MotionEvent motionEvent, int pointId, float imageX, float imageY) {
            return false;
        }

        @Override
        public void onFirstDrawFrame() {
            firstDrawn.countDown();
        }
    }
}
