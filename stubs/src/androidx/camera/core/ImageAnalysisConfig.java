// Stand-in for CameraX's (camera-core alpha, not served) ImageAnalysisConfig: the reader mode and
// target resolution an ImageAnalysis asks for.
package androidx.camera.core;

import android.util.Size;

public final class ImageAnalysisConfig implements UseCaseConfig {

    final ImageAnalysis.ImageReaderMode imageReaderMode;
    final Size targetResolution;

    ImageAnalysisConfig(ImageAnalysis.ImageReaderMode imageReaderMode, Size targetResolution) {
        this.imageReaderMode = imageReaderMode;
        this.targetResolution = targetResolution;
    }

    public static final class Builder {

        private ImageAnalysis.ImageReaderMode imageReaderMode;
        private Size targetResolution;

        public Builder setImageReaderMode(ImageAnalysis.ImageReaderMode imageReaderMode) {
            this.imageReaderMode = imageReaderMode;
            return this;
        }

        public Builder setTargetResolution(Size targetResolution) {
            this.targetResolution = targetResolution;
            return this;
        }

        /**
         * Fields never set stay null, whereas CameraX's builder fills in defaults.
         */
        public ImageAnalysisConfig build() {
            return new ImageAnalysisConfig(imageReaderMode, targetResolution);
        }

    }

}
