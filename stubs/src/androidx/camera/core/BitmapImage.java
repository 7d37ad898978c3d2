// Stand-in for the android.media.Image a camera produces: one RGBA_8888 plane (4 bytes a pixel,
// R G B A, rows without padding) holding the pixels of a camera stand-in frame.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;
import android.os.SystemClock;

import java.nio.ByteBuffer;

final class BitmapImage extends Image {

    private final long timestamp = SystemClock.elapsedRealtimeNanos();
    private final int width;
    private final int height;
    private final Plane plane;

    BitmapImage(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        ByteBuffer buffer = ByteBuffer.allocate(pixels.length * 4);
        for (int pixel : pixels) {
            buffer.put((byte) (pixel >> 16)).put((byte) (pixel >> 8)).put((byte) pixel)
                    .put((byte) (pixel >>> 24));
        }
        buffer.rewind();
        plane = new Plane() {
            @Override
            public int getRowStride() {
                return width * 4;
            }

            @Override
            public int getPixelStride() {
                return 4;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        };
        mIsImageValid = true;
    }

    @Override
    public int getFormat() {
        return PixelFormat.RGBA_8888;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    /** The frame is not transformed. */
    @Override
    public int getTransform() {
        return 0;
    }

    /** The frame is not scaled. */
    @Override
    public int getScalingMode() {
        return 0;
    }

    @Override
    public Plane[] getPlanes() {
        return new Plane[]{plane};
    }

    /**
     * Only clears the valid flag, so every getter here still answers after close, unlike the
     * platform's images, which throw IllegalStateException once closed.
     */
    @Override
    public void close() {
        mIsImageValid = false;
    }

}
