package secureauth.android.token.common.wear;

import a3.i_2;
import a3.m_2;
import a3.n_2;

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
public class WearableSenderService extends JobIntentService implements x2.b_2 {
    /**
     * Taken from the current work intent; each new work item replaces it, and results are sent to
     * whichever receiver is stored.
     */
    private ResultReceiver resultReceiver;

    /**
     * Sends code 2. The error message extra is added only when result.o() returns false and
     * result.j() is non-null.
     */
    private void reportResult(x2.h_2 result) {
        final Bundle resultData = new Bundle();
        if (!result.o() && result.j() != null) {
            resultData.putString("secureauth.android.token.extra.ERROR_MESSAGE", result.j().getMessage());
        }
        if (resultReceiver != null) {
            resultReceiver.send(2, resultData);
        }
    }

    public static void enqueue(Context context, Intent intent) {
        // The job id must stay the same for every enqueue of this class, as JobIntentService
        // requires.
        JobIntentService.enqueueWork(context, WearableSenderService.class, 123, intent);
    }

    private x2.h_2<Integer> deleteData(Intent intent) {
        final String path = intent.getStringExtra("secureauth.android.token.extra.PATH");
        // The Uri has scheme "wear", the PATH extra as path and no authority.
        final Uri deleteUri = new Uri.Builder().scheme("wear").path(path).build();
        return com.google.android.gms.wearable.d_2.a(this).m(deleteUri);
    }

    /**
     * Puts the bundle from the intent as a data item at the path from the intent.
     * The request is marked urgent before it is sent.
     */
    private x2.h_2<a3.g_2> sendData(Intent intent) {
        // The DATA bundle is optional; without it the request carries only the path.
        m_2 putDataMapRequest = null;
        final String path = intent.getStringExtra("secureauth.android.token.extra.PATH");
        final Bundle extraData = intent.getBundleExtra("secureauth.android.token.extra.DATA");

        i_2 dataMap = null;
        if (extraData != null) {
            dataMap = i_2.b(extraData);
        }

        putDataMapRequest = m_2.b(path);

        if (dataMap != null) {
            putDataMapRequest.c().i(dataMap);
        }

        final n_2 putDataRequest = putDataMapRequest.a();
        putDataRequest.c0();
        return com.google.android.gms.wearable.d_2.a(this).n(putDataRequest);
    }

    private x2.h_2<Integer> sendMessage(Intent intent) {
        final String path = intent.getStringExtra("secureauth.android.token.extra.PATH");
        final String nodeId = intent.getStringExtra("secureauth.android.token.extra.NODE_ID");
        final Bundle extraData = intent.getBundleExtra("secureauth.android.token.extra.DATA");

        i_2 dataMap = null;
        if (extraData != null) {
            dataMap = i_2.b(extraData);
        }

        // The message payload is null when no DATA bundle was sent.
        byte[] rawData = dataMap == null ? null : dataMap.B();

        return com.google.android.gms.wearable.d_2.b(this)
                .m(nodeId, path, rawData);
    }

    private x2.c_2<a3.g_2> dataCallback() {
        return new x2.c_2<a3.g_2>() {
            @Override
            public void a(x2.h_2<a3.g_2> result) {
                reportResult(result);
            }
        };
    }

    private x2.c_2<Integer> resultCallback() {
        return new x2.c_2<Integer>() {
            @Override
            public void a(x2.h_2<Integer> result) {
                reportResult(result);
            }
        };
    }

    @Override
    public void c() {
        if (resultReceiver != null) {
            resultReceiver.send(3, new Bundle());
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Codes sent to the receiver: 1 at start, 2 with the result, 3 from c(). With no receiver,
        // nothing is reported.
        resultReceiver = intent.getParcelableExtra("secureauth.android.token.extra.RESULT_RECEIVER");
        if (resultReceiver != null) {
            resultReceiver.send(1, Bundle.EMPTY);
        }
        // An unknown or null action is ignored after code 1 has been sent.
        final String action = intent.getAction();
        if ("secureauth.android.token.action.SEND_DATA".equals(action)) {
            sendData(intent).d(dataCallback()).b(this);
        } else if ("secureauth.android.token.action.DELETE_DATA".equals(action)) {
            deleteData(intent).d(resultCallback()).b(this);
        } else if ("secureauth.android.token.action.SEND_MESSAGE".equals(action)) {
            sendMessage(intent).d(resultCallback()).b(this);
        }
    }
}
