// Stand-in for CameraX's (camera-core alpha, not served) ImageProxy: the frame handed to an
// ImageAnalysis.Analyzer.
package androidx.camera.core;

import android.media.Image;

public final class ImageProxy {

    private final Image image;

    ImageProxy(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }

}
