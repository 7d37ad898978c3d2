package camera;

import androidx.camera.core.f0_2;

/**
 * Every getter returns null unless a subclass overrides it.
 */
public abstract class CameraConfigProvider {

    public f0_2 getPreviewConfig() {
        return null;
    }

    public f0_2 getImageCaptureConfig() {
        return null;
    }

    public f0_2 getVideoCaptureConfig() {
        return null;
    }

    public f0_2 getImageAnalysisConfig() {
        return null;
    }

}
