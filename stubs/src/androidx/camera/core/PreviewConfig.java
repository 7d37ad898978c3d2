// Stand-in for CameraX's (camera-core alpha, not served) PreviewConfig: the app sets nothing on it.
package androidx.camera.core;

public final class PreviewConfig implements UseCaseConfig {

    public static final class Builder {

        public PreviewConfig build() {
            return new PreviewConfig();
        }

    }

}
