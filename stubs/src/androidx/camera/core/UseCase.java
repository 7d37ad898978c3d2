// Stand-in for CameraX's (camera-core alpha, not served) UseCase: what CameraX.bindToLifecycle binds
// to the camera, which hands every use case each frame it sees.
package androidx.camera.core;

import android.graphics.Bitmap;

public abstract class UseCase {

    abstract void onFrame(Bitmap frame);

}
