// Stand-in for an internal feature-options class of firebase-ml (not served),
// handed to mlkit.MlDetectorConfig, which ignores it.
package com.google.android.gms.internal.firebase_ml;

public class FeatureOptions {
}
