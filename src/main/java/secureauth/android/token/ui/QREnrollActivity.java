/*
 * Scans QR codes with the camera and returns the first one whose raw text passes UrlValidator. It
 * asks for camera permission, then binds a CameraX preview shown in a TextureView and an analyzer
 * that feeds frames to a QR-only barcode detector. Detection results are checked on a background
 * task; a valid one finishes the activity with the text in the "qr_content_key" extra, while
 * invalid ones show a toast. Only one detection runs at a time, because detectionTask is checked
 * before each new frame is sent.
 */
package secureauth.android.token.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Size;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.camera.core.CameraX;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageAnalysisConfig;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.PreviewConfig;

import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;

import java.io.IOException;
import java.util.List;

import secureauth.android.token.cn.R;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.android.gms.tasks.Task;
import app.util2.Logger;
import ui.BaseActivity;
import validation.UrlValidator;

public class QREnrollActivity extends BaseActivity {

    /**
     * Built once per activity instance, at field initialisation, and closed in onDestroy.
     */
    final FirebaseVisionBarcodeDetector barcodeDetector = createDetector();

    TextureView scannerView;

    /**
     * The most recent detection; analyze starts a new one only when this is null or complete.
     */
    Task<List<FirebaseVisionBarcode>> detectionTask;
    Toast toast;

    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat
                    .requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            1);
        } else {
            startCamera();
        }
    }

    private void returnQrContent(String content) {
        // The launching intent is reused as the result data, with the scanned text added.
        Intent data = getIntent();
        data.putExtra("qr_content_key", content);
        setResult(RESULT_OK, data);
        finish();
    }

    private void postInvalidQr() {
        runOnUiThread(() -> showInvalidQrMessage());
    }

    private void showToast(@StringRes int stringResource) {
        // Cancelling the previous toast keeps repeated invalid-code messages from queueing up one
        // after another.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, stringResource, Toast.LENGTH_SHORT);
        toast.show();
    }

    private FirebaseVisionBarcodeDetector createDetector() {
        FirebaseVisionBarcodeDetectorOptions options = new FirebaseVisionBarcodeDetectorOptions.Builder()
                .setBarcodeFormats(FirebaseVisionBarcode.FORMAT_QR_CODE)
                .build();

        return FirebaseVision.getInstance().getVisionBarcodeDetector(options);
    }

    private ImageAnalysis.Analyzer createAnalyzer() {
        return new ImageAnalysis.Analyzer() {
            // Maps rotation degrees to the quarter-turn index used by FirebaseVisionImage
            private int toQuarterIndex(int degree) {
                switch (degree) {
                    case 0:
                        return 0;
                    case 90:
                        return 1;
                    case 180:
                        return 2;
                    case 270:
                        return 3;
                    default:
                        throw new IllegalArgumentException("Rotation must be 0, 90, 180, or 270.");
                }
            }

            private void handleBarcodes(List<FirebaseVisionBarcode> barcodes) {
                if (barcodes != null && !barcodes.isEmpty()) {
                    // The barcodes are checked in order until the first valid one.
                    for (FirebaseVisionBarcode barcode : barcodes) {
                        if (UrlValidator.isValid(barcode.getRawValue())) {
                            returnQrContent(barcode.getRawValue());
                            return;
                        } else {
                            // Post invalid qr code message if camera detects a qr code
                            // whose content isn't valid
                            postInvalidQr();
                        }
                    }
                }
            }

            private void dispatchBarcodes(List<FirebaseVisionBarcode> barcodes) {
                // Runs handleBarcodes on AsyncTask's default executor instead of in the detector's
                // success callback.
                AsyncTask.execute(() -> handleBarcodes(barcodes));
            }

            @Override
            public void analyze(ImageProxy imageProxy, int rotationDegrees) {
                // Frames that arrive while a detection is still running are skipped, so detections
                // never overlap.
                if (imageProxy == null || imageProxy.getImage() == null) {
                    return;
                }
                if (detectionTask == null || detectionTask.isComplete()) {
                    int rotation = toQuarterIndex(rotationDegrees);
                    // Rotation is given as a quarter-turn count; a value other than 0, 90, 180 or
                    // 270 throws from toQuarterIndex.
                    FirebaseVisionImage inputImage = FirebaseVisionImage.fromMediaImage(
                            imageProxy.getImage(),
                            rotation);
                    Task<List<FirebaseVisionBarcode>> task = barcodeDetector.detectInImage(inputImage);
                    detectionTask = task
                            .addOnSuccessListener((barcodes) -> dispatchBarcodes(barcodes));

                }
            }
        };
    }

    private void startCamera() {
        PreviewConfig previewConfig = new PreviewConfig.Builder().build();
        Preview viewFinderPreview = new Preview(previewConfig);
        viewFinderPreview.setOnPreviewOutputUpdateListener(result -> onPreviewReady(result));

        ImageAnalysisConfig analysisConfig = new ImageAnalysisConfig
                .Builder()
                .setImageReaderMode(ImageAnalysis.ImageReaderMode.ACQUIRE_LATEST_IMAGE)
                .setTargetResolution(new Size(850, 480))
                .build();

        ImageAnalysis imageAnalysis = new ImageAnalysis(analysisConfig);
        // The analyzer runs on a thread pool rather than the main thread.
        imageAnalysis.setAnalyzer(AsyncTask.THREAD_POOL_EXECUTOR, createAnalyzer());

        // Both use cases are tied to this activity's lifecycle, so CameraX stops them when the
        // activity stops.
        CameraX.bindToLifecycle(this, imageAnalysis, viewFinderPreview);
    }

    private void showInvalidQrMessage() {
        showToast(R.string.error_qrcode_invalid);
    }

    private void onPreviewReady(Preview.PreviewOutput output) {
        applyPreviewTransform(output.getTextureSize());

        // The view is detached and re-added as the parent's first child, placing it beneath its
        // siblings, before its surface texture is replaced with the preview's.
        ViewGroup parent = (ViewGroup) scannerView.getParent();
        parent.removeView(scannerView);
        parent.addView(scannerView, 0);
        scannerView.setSurfaceTexture(output.getSurfaceTexture());
    }

    /**
     * Stretches one axis about the buffer centre, based on the buffer and view shapes. Example
     * with a 640x480 buffer and a 1920x1080 view: y is scaled by (640/480)*(1920/1080), about
     * 2.37. With a 1080x1920 view: x is scaled by (480/640)*(1920/1080), about 1.33.
     */
    private void applyPreviewTransform(Size bufferSize) {
        Matrix matrix = new Matrix();
        float cx = (float) bufferSize.getWidth() / 2, cy = (float) bufferSize.getHeight() / 2;
        PointF scale;
        if (scannerView.getHeight() <= scannerView.getWidth()) {
            float x = (float) bufferSize.getWidth() / bufferSize.getHeight();
            float y = (float) scannerView.getWidth() / scannerView.getHeight();
            scale = new PointF(1, x * y);
        } else {
            float x = (float) bufferSize.getHeight() / bufferSize.getWidth();
            float y = (float) scannerView.getHeight() / scannerView.getWidth();
            scale = new PointF(x * y, 1);
        }
        matrix.preScale(scale.x, scale.y, cx, cy);
        scannerView.setTransform(matrix);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_enroll);

        // Keeps the display on while the user aims the camera.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        scannerView = findViewById(R.id.barcode_scanner);

        // Posting to the view queues the permission check and camera start after onCreate, instead
        // of running them inside it.
        scannerView.post(() -> requestCameraPermission());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each launch builds its own detector, so this one is released with the screen.
        try {
            barcodeDetector.close();
        } catch (IOException e) {
            Logger.logError("QREnrollActivity", e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the request made in requestCameraPermission is handled; a denial leaves the screen
        // without a preview.
        if (requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            }
        }
    }
}
