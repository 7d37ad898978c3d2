package secureauth.android.token.common.wear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import wear.WearMessenger;

/**
 * Receives intents for when Wear notifications are dismissed and passes the path of the
 * dismissed item on to the wearable messaging.
 */
public class WearableNotificationDismissListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent must carry a data Uri; only its path is passed on.
        WearMessenger.deleteData(context, intent.getData().getPath());
    }

}
