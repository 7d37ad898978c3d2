// Stand-in for CameraX's (camera-core alpha, not served) use-case configuration type: the common
// type of PreviewConfig and ImageAnalysisConfig.
package androidx.camera.core;

public interface UseCaseConfig {
}
