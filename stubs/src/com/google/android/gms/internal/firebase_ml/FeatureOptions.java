// Stand-in for an internal feature-options class of firebase-ml (not served; minified e4_2),
// handed to mlkit.MlDetectorConfig, which ignores it.
package com.google.android.gms.internal.firebase_ml;

public class FeatureOptions {
}
