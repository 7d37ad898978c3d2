// Stand-in for Firebase ML Vision's (firebase-ml-vision, not served) FirebaseVisionBarcodeDetector:
// decodes the QR codes in an image with ZXing, off the calling thread. It reads QR codes only
// (format flag 256); with options that leave that flag out it finds nothing.
package com.google.firebase.ml.vision.barcode;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionBarcodeDetector implements Closeable {

    private final FirebaseVisionBarcodeDetectorOptions options;

    public FirebaseVisionBarcodeDetector(FirebaseVisionBarcodeDetectorOptions options) {
        this.options = options;
    }

    /**
     * The task completes with every barcode found, or with an empty list.
     */
    public Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
        return Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR, () -> detect(image.getBitmap()));
    }

    private List<FirebaseVisionBarcode> detect(Bitmap bitmap) {
        List<FirebaseVisionBarcode> barcodes = new ArrayList<>();
        if ((options.barcodeFormats & FirebaseVisionBarcode.FORMAT_QR_CODE) == 0) {
            return barcodes;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binaryBitmap =
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            for (Result result : new QRCodeMultiReader().decodeMultiple(binaryBitmap)) {
                barcodes.add(new FirebaseVisionBarcode(result.getText()));
            }
        } catch (NotFoundException e) {
            // No QR code in the image.
        }
        return barcodes;
    }

    /**
     * ZXing holds nothing between calls, so there is nothing to release.
     */
    @Override
    public void close() throws IOException {
    }

}
