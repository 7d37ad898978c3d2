// Stands in for play-services' Wearable entry point under Robolectric, whose real clients fail at
// once on this host (ApiException 17): its clients talk to FakeWatch instead.
package stubs.wear;

import android.content.Context;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Wearable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Wearable.class)
public class ShadowWearable {

    @Implementation
    protected static DataClient getDataClient(Context context) {
        return new FakeDataClient(context);
    }

    @Implementation
    protected static MessageClient getMessageClient(Context context) {
        return new FakeMessageClient(context);
    }
}
