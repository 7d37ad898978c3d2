// Stand-in for CameraX (camera-core alpha, not served): binds use cases to the camera stand-in
// (CameraDevice) for as long as a lifecycle runs.
package androidx.camera.core;

import androidx.lifecycle.LifecycleOwner;

public final class CameraX {

    /**
     * The camera hands the use cases frames while the owner is started.
     */
    public static void bindToLifecycle(LifecycleOwner lifecycleOwner, UseCase... useCases) {
        lifecycleOwner.getLifecycle().addObserver(new CameraDevice(useCases));
    }

}
