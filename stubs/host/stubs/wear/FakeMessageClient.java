// Stands in for play-services' MessageClient (com.google.android.gms.wearable.Wearable
// .getMessageClient): delivers messages to FakeWatch and completes at once.
package stubs.wear;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageOptions;
import com.google.android.gms.wearable.WearableStatusCodes;

/**
 * Only FakeWatch.NODE_ID counts as connected, and the request id is the message's position in
 * FakeWatch.
 */
public class FakeMessageClient extends MessageClient {

    public FakeMessageClient(Context context) {
        super(context, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    /** Completes with the request id, or fails as for an unconnected node (4000). */
    @Override
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        if (!FakeWatch.NODE_ID.equals(nodeId)) {
            return Tasks.forException(new ApiException(new Status(WearableStatusCodes.TARGET_NODE_NOT_CONNECTED, "Target node not connected: " + nodeId)));
        }
        return Tasks.forResult(FakeWatch.send(nodeId, path, data));
    }

    @Override
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data, MessageOptions options) {
        // The options are ignored here, unlike play-services, which applies them.
        return sendMessage(nodeId, path, data);
    }

    // Not called by the app.

    @Override
    public Task<Void> addListener(OnMessageReceivedListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<Void> addListener(OnMessageReceivedListener listener, Uri uri, int filterType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
        throw new UnsupportedOperationException();
    }
}
