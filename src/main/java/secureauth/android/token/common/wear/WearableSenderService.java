/*
 * Handles queued wearable work. Each intent's action picks one Wearable API call: putting a data
 * map at a path, deleting data items at a path, or sending a message to a node. Progress goes to
 * the ResultReceiver carried in the intent. It is kept in a field that later task callbacks read.
 * onHandleWork only starts the call, and completion and cancellation are reported by task
 * listeners afterwards.
 */
package secureauth.android.token.common.wear;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.core.app.JobIntentService;

/**
 * Handles sending data and messages to the wearable device and deleting data from it.
 * Progress is reported through the result receiver passed with the intent.
 */
public class WearableSenderService extends JobIntentService implements com.google.android.gms.tasks.OnCanceledListener {
    /**
     * Replaced at the start of every onHandleWork. reportResult and onCanceled use whichever
     * receiver is stored when their task finishes, which may belong to a later intent.
     */
    private ResultReceiver resultReceiver;

    /**
     * Sends code 2. The error message extra is added only when result.isSuccessful() returns false and
     * result.getException() is non-null.
     */
    private void reportResult(com.google.android.gms.tasks.Task result) {
        final Bundle resultData = new Bundle();
        if (!result.isSuccessful() && result.getException() != null) {
            resultData.putString("secureauth.android.token.extra.ERROR_MESSAGE", result.getException().getMessage());
        }
        if (resultReceiver != null) {
            resultReceiver.send(2, resultData);
        }
    }

    public static void enqueue(Context context, Intent intent) {
        // Fixed job id passed to enqueueWork for this service class on every call.
        JobIntentService.enqueueWork(context, WearableSenderService.class, 123, intent);
    }

    private com.google.android.gms.tasks.Task<Integer> deleteData(Intent intent) {
        final String path = intent.getStringExtra("secureauth.android.token.extra.PATH");
        // The URI is built from the wear scheme and the path alone, with no host part.
        final Uri deleteUri = new Uri.Builder().scheme("wear").path(path).build();
        return com.google.android.gms.wearable.Wearable.getDataClient(this).deleteDataItems(deleteUri);
    }

    /**
     * Puts the bundle from the intent as a data item at the path from the intent.
     * The request is marked urgent before it is sent.
     */
    private com.google.android.gms.tasks.Task<com.google.android.gms.wearable.DataItem> sendData(Intent intent) {
        PutDataMapRequest putDataMapRequest = null;
        final String path = intent.getStringExtra("secureauth.android.token.extra.PATH");
        final Bundle extraData = intent.getBundleExtra("secureauth.android.token.extra.DATA");

        // Stays null when no DATA bundle was sent, so the request carries an empty data map.
        DataMap dataMap = null;
        if (extraData != null) {
            dataMap = DataMap.fromBundle(extraData);
        }

        putDataMapRequest = PutDataMapRequest.create(path);

        if (dataMap != null) {
            putDataMapRequest.getDataMap().putAll(dataMap);
        }

        final PutDataRequest putDataRequest = putDataMapRequest.asPutDataRequest();
        // Marked urgent so the data layer sends the item without its usual batching delay.
        putDataRequest.setUrgent();
        return com.google.android.gms.wearable.Wearable.getDataClient(this).putDataItem(putDataRequest);
    }

    private com.google.android.gms.tasks.Task<Integer> sendMessage(Intent intent) {
        final String path = intent.getStringExtra("secureauth.android.token.extra.PATH");
        final String nodeId = intent.getStringExtra("secureauth.android.token.extra.NODE_ID");
        final Bundle extraData = intent.getBundleExtra("secureauth.android.token.extra.DATA");

        DataMap dataMap = null;
        if (extraData != null) {
            dataMap = DataMap.fromBundle(extraData);
        }

        // Without DATA the message is sent with a null payload.
        byte[] rawData = dataMap == null ? null : dataMap.toByteArray();

        return com.google.android.gms.wearable.Wearable.getMessageClient(this)
                .sendMessage(nodeId, path, rawData);
    }

    private com.google.android.gms.tasks.OnCompleteListener<com.google.android.gms.wearable.DataItem> dataCallback() {
        // Same as resultCallback except for the DataItem task type. Both pass their task to
        // reportResult.
        return new com.google.android.gms.tasks.OnCompleteListener<com.google.android.gms.wearable.DataItem>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<com.google.android.gms.wearable.DataItem> result) {
                reportResult(result);
            }
        };
    }

    private com.google.android.gms.tasks.OnCompleteListener<Integer> resultCallback() {
        return new com.google.android.gms.tasks.OnCompleteListener<Integer>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<Integer> result) {
                reportResult(result);
            }
        };
    }

    @Override
    public void onCanceled() {
        if (resultReceiver != null) {
            // Code 3 always carries an empty bundle, with no error message.
            resultReceiver.send(3, new Bundle());
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Codes sent to the receiver: 1 at start, 2 with the result, 3 from onCanceled(). With no receiver,
        // nothing is reported.
        resultReceiver = intent.getParcelableExtra("secureauth.android.token.extra.RESULT_RECEIVER");
        if (resultReceiver != null) {
            resultReceiver.send(1, Bundle.EMPTY);
        }
        final String action = intent.getAction();
        if ("secureauth.android.token.action.SEND_DATA".equals(action)) {
            // Listeners are attached and not awaited, so onHandleWork returns right after starting
            // the call. An unknown action reports only code 1.
            sendData(intent).addOnCompleteListener(dataCallback()).addOnCanceledListener(this);
        } else if ("secureauth.android.token.action.DELETE_DATA".equals(action)) {
            deleteData(intent).addOnCompleteListener(resultCallback()).addOnCanceledListener(this);
        } else if ("secureauth.android.token.action.SEND_MESSAGE".equals(action)) {
            sendMessage(intent).addOnCompleteListener(resultCallback()).addOnCanceledListener(this);
        }
    }
}
