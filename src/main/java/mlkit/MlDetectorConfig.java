/*
 * Class with one empty constructor taking DetectorOptions and FeatureOptions.
 */
package mlkit;

import com.google.android.gms.internal.firebase_ml.DetectorOptions;
import com.google.android.gms.internal.firebase_ml.FeatureOptions;

public class MlDetectorConfig {

    public MlDetectorConfig(DetectorOptions detectorOptions, FeatureOptions featureOptions) { }

}
