// Stand-in for Firebase ML Vision's (firebase-ml-vision, not served) FirebaseVisionImage: a copy of
// the pixels of a camera image, taken at once so the camera may close the image.
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;
import android.media.Image;

import java.nio.ByteBuffer;

public class FirebaseVisionImage {

    private final Bitmap bitmap;

    private FirebaseVisionImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Reads an RGBA_8888 image (one plane, R G B A bytes), as the camera stand-in makes them. The
     * rotation (quarter turns) is not applied: QR codes are read at any orientation.
     */
    public static FirebaseVisionImage fromMediaImage(Image image, int rotation) {
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * plane.getRowStride() + x * plane.getPixelStride();
                pixels[y * width + x] = (buffer.get(i + 3) & 0xff) << 24 | (buffer.get(i) & 0xff) << 16
                        | (buffer.get(i + 1) & 0xff) << 8 | (buffer.get(i + 2) & 0xff);
            }
        }
        return new FirebaseVisionImage(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

}
