/*
 * Builds intents for WearableSenderService and enqueues them, to delete or send data at a path,
 * optionally with a ResultReceiver. sendAccountList packs the account list and a data version into
 * one DataMap and sends it at the given path.
 */
package wear;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import com.google.android.gms.wearable.DataMap;

import java.util.ArrayList;

import secureauth.android.token.common.wear.WearableSenderService;

public class WearMessenger {

    public static void deleteDataWithReceiver(Context context, ResultReceiver receiver, String path) {
        Intent intent = new Intent(context, WearableSenderService.class);
        intent.setAction("secureauth.android.token.action.DELETE_DATA");
        // The receiver extra is added only when it is non-null here, whereas sendDataWithReceiver
        // always puts it, possibly as null.
        if (receiver != null) {
            intent.putExtra("secureauth.android.token.extra.RESULT_RECEIVER", receiver);
        }
        intent.putExtra("secureauth.android.token.extra.PATH", path);
        WearableSenderService.enqueue(context, intent);
    }

    public static void deleteData(Context context, String path) {
        deleteDataWithReceiver(context, null, path);
    }

    public static void sendDataWithReceiver(Context context, ResultReceiver receiver, String path, DataMap data) {
        Intent intent = new Intent(context, WearableSenderService.class);
        intent.setAction("secureauth.android.token.action.SEND_DATA");
        intent.putExtra("secureauth.android.token.extra.RESULT_RECEIVER", receiver);
        intent.putExtra("secureauth.android.token.extra.PATH", path);
        if (data != null) {
            // The DataMap travels as a Bundle; with null data only the path and receiver are sent.
            intent.putExtra("secureauth.android.token.extra.DATA", data.toBundle());
        }
        WearableSenderService.enqueue(context, intent);
    }

    public static void sendData(Context context, String path, DataMap data) {
        sendDataWithReceiver(context, null, path, data);
    }

    public static void sendAccountList(Context context, String path, ArrayList<DataMap> accountList, long dataVersion) {
        DataMap data = new DataMap();
        data.putDataMapArrayList("account_list", accountList);
        data.putLong("data_version", dataVersion);
        sendDataWithReceiver(context, null, path, data);
    }

}
