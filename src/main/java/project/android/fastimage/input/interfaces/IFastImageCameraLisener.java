package project.android.fastimage.input.interfaces;

/**
 * Events of a camera source.
 */
public interface IFastImageCameraLisener {

    void onAudioRecordFailedListener();

    void onCameraPreviewFailedListener();

    void onCameraPreviewSuccessListener();

    /** The camera now in use, as a Camera.CameraInfo facing. */
    void onCameraSwitch(int pos);

    /** The first frame after the preview started, the camera switched or the graph was relinked. */
    void onCameraReRendererSuccess();
}
