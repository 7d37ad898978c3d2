// Stand-in for the camera device behind CameraX: there is no camera, so what it sees is the image
// file (PNG or JPEG) named by the system property "camera.image". While the lifecycle is started it
// reads that file again every 200 ms, on the main looper, and hands the picture to the use cases as
// a frame; it hands nothing while the property is unset or the file cannot be decoded.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

final class CameraDevice implements LifecycleEventObserver, Runnable {

    private static final String IMAGE_PROPERTY = "camera.image";
    private static final long FRAME_INTERVAL_MS = 200;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UseCase[] useCases;

    CameraDevice(UseCase[] useCases) {
        this.useCases = useCases;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START) {
            handler.post(this);
        } else if (event == Lifecycle.Event.ON_STOP) {
            handler.removeCallbacks(this);
        }
    }

    @Override
    public void run() {
        String path = System.getProperty(IMAGE_PROPERTY);
        Bitmap frame = path == null ? null : BitmapFactory.decodeFile(path);
        if (frame != null) {
            for (UseCase useCase : useCases) {
                useCase.onFrame(frame);
            }
        }
        handler.postDelayed(this, FRAME_INTERVAL_MS);
    }

}
