package mlkit;

import com.google.android.gms.internal.firebase_ml.d4_2;
import com.google.android.gms.internal.firebase_ml.e4_2;

public class MlDetectorConfig {

    public MlDetectorConfig(d4_2 detectorOptions, e4_2 fuOptions) { }

}
