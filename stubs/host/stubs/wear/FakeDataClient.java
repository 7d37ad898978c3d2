// Stands in for play-services' DataClient (com.google.android.gms.wearable.Wearable.getDataClient):
// puts and deletes data items in FakeWatch and completes at once.
package stubs.wear;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataRequest;

import java.util.Collections;
import java.util.Map;

/**
 * Every data item gets FakeWatch.LOCAL_NODE_ID as its host, so deletes aimed at any other host
 * remove nothing.
 */
public class FakeDataClient extends DataClient {

    public FakeDataClient(Context context) {
        super(context, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    /** A stored data item as putDataItem returns it. */
    private static class Item implements DataItem {
        private final Uri uri;
        private byte[] data;

        Item(Uri uri, byte[] data) {
            this.uri = uri;
            this.data = data;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public DataItem setData(byte[] data) {
            this.data = data;
            return this;
        }

        @Override
        public Map<String, DataItemAsset> getAssets() {
            return Collections.emptyMap();
        }

        @Override
        public DataItem freeze() {
            // Returns the same mutable item, unlike play-services, whose freeze returns a frozen
            // copy.
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }

    @Override
    public Task<DataItem> putDataItem(PutDataRequest request) {
        String path = request.getUri().getPath();
        byte[] data = request.getData();
        // Assets attached to the request are dropped, so the returned item's getAssets is always
        // empty, unlike play-services, which keeps them.
        FakeWatch.put(path, data == null ? new DataMap() : DataMap.fromByteArray(data));
        Uri uri = new Uri.Builder().scheme(PutDataRequest.WEAR_URI_SCHEME).authority(FakeWatch.LOCAL_NODE_ID).path(path).build();
        return Tasks.forResult(new Item(uri, data));
    }

    @Override
    public Task<Integer> deleteDataItems(Uri uri) {
        return deleteDataItems(uri, FILTER_LITERAL);
    }

    @Override
    public Task<Integer> deleteDataItems(Uri uri, int filterType) {
        // A URI without a host means the items of every node; all items here are the phone's.
        if (uri.getHost() != null && !uri.getHost().equals(FakeWatch.LOCAL_NODE_ID)) {
            return Tasks.forResult(0);
        }
        return Tasks.forResult(FakeWatch.delete(uri.getPath(), filterType == FILTER_PREFIX));
    }

    // Not called by the app.

    @Override
    public Task<DataItem> getDataItem(Uri uri) {
        // Throws here, unlike play-services, which returns a Task for this call.
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<DataItemBuffer> getDataItems() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<DataItemBuffer> getDataItems(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<DataItemBuffer> getDataItems(Uri uri, int filterType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<GetFdForAssetResponse> getFdForAsset(DataItemAsset asset) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<Void> addListener(OnDataChangedListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<Void> addListener(OnDataChangedListener listener, Uri uri, int filterType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Task<Boolean> removeListener(OnDataChangedListener listener) {
        throw new UnsupportedOperationException();
    }
}
