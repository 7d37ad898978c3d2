// Stand-in for Firebase ML Vision's (firebase-ml-vision, not served)
// FirebaseVisionBarcodeDetectorOptions: the barcode formats a detector looks for, as bit flags.
package com.google.firebase.ml.vision.barcode;

public class FirebaseVisionBarcodeDetectorOptions {

    final int barcodeFormats;

    FirebaseVisionBarcodeDetectorOptions(int barcodeFormats) {
        this.barcodeFormats = barcodeFormats;
    }

    public static class Builder {

        private int barcodeFormats;

        public Builder setBarcodeFormats(int barcodeFormats) {
            this.barcodeFormats = barcodeFormats;
            return this;
        }

        public FirebaseVisionBarcodeDetectorOptions build() {
            return new FirebaseVisionBarcodeDetectorOptions(barcodeFormats);
        }

    }

}
