// Stand-in for an internal detector-options class of firebase-ml (not served; minified d4_2),
// handed to mlkit.MlDetectorConfig, which ignores it.
package com.google.android.gms.internal.firebase_ml;

public class DetectorOptions {
}
