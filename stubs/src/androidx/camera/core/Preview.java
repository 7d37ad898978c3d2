// Stand-in for CameraX's (camera-core alpha, not served) Preview: gives its listener a SurfaceTexture
// the size of the camera's frames when the first frame comes and whenever that size changes.
// Nothing draws into the texture (the camera is an image file).
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.Size;

public class Preview extends UseCase {

    public interface OnPreviewOutputUpdateListener {
        void onUpdated(PreviewOutput output);
    }

    public static final class PreviewOutput {

        private final SurfaceTexture surfaceTexture;
        private final Size textureSize;

        PreviewOutput(SurfaceTexture surfaceTexture, Size textureSize) {
            this.surfaceTexture = surfaceTexture;
            this.textureSize = textureSize;
        }

        public SurfaceTexture getSurfaceTexture() {
            return surfaceTexture;
        }

        public Size getTextureSize() {
            return textureSize;
        }

    }

    private OnPreviewOutputUpdateListener listener;
    private PreviewOutput output;

    /**
     * The preview configuration sets nothing.
     */
    public Preview(PreviewConfig config) {
    }

    public void setOnPreviewOutputUpdateListener(OnPreviewOutputUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    void onFrame(Bitmap frame) {
        Size size = new Size(frame.getWidth(), frame.getHeight());
        if (output == null || !output.getTextureSize().equals(size)) {
            SurfaceTexture surfaceTexture = new SurfaceTexture(false);
            surfaceTexture.setDefaultBufferSize(size.getWidth(), size.getHeight());
            output = new PreviewOutput(surfaceTexture, size);
            if (listener != null) {
                listener.onUpdated(output);
            }
        }
    }

}
