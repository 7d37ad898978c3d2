// Stand-in for CameraX's (camera-core alpha, not served) ImageAnalysis: runs the analyzer on its
// executor with each camera frame as an ImageProxy, one frame at a time, and closes the image when
// the analyzer returns.
package androidx.camera.core;

import android.graphics.Bitmap;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImageAnalysis extends UseCase {

    public enum ImageReaderMode {
        /** Frames that come while the analyzer is busy are dropped, so it always gets the newest. */
        ACQUIRE_LATEST_IMAGE
    }

    public interface Analyzer {
        void analyze(ImageProxy image, int rotationDegrees);
    }

    private final AtomicBoolean analyzing = new AtomicBoolean();
    private Executor executor;
    private Analyzer analyzer;

    /**
     * The camera has one resolution, the image file's, so the target resolution picks nothing; the
     * only reader mode, ACQUIRE_LATEST_IMAGE, is what onFrame does.
     */
    public ImageAnalysis(ImageAnalysisConfig config) {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    @Override
    void onFrame(Bitmap frame) {
        if (analyzer == null || !analyzing.compareAndSet(false, true)) {
            return;
        }
        Analyzer target = analyzer;
        ImageProxy image = new ImageProxy(new BitmapImage(frame));
        executor.execute(() -> {
            try {
                // The image file is upright, so the frame needs no rotation.
                target.analyze(image, 0);
            } finally {
                image.getImage().close();
                analyzing.set(false);
            }
        });
    }

}
