/*
 * Base class whose four getters each return null, so a subclass supplies a UseCaseConfig only for
 * the camera use cases it overrides.
 */
package camera;

import androidx.camera.core.UseCaseConfig;

public abstract class CameraConfigProvider {

    public UseCaseConfig getPreviewConfig() {
        return null;
    }

    public UseCaseConfig getImageCaptureConfig() {
        return null;
    }

    public UseCaseConfig getVideoCaptureConfig() {
        return null;
    }

    public UseCaseConfig getImageAnalysisConfig() {
        return null;
    }

}
