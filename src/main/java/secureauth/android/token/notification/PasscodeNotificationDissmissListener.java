/*
 * Broadcast receiver that, whatever intent arrives, turns off the notification passcode setting by
 * writing false to the app preferences built from the given context.
 */
package secureauth.android.token.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.prefs.AppPrefs;

public class PasscodeNotificationDissmissListener extends BroadcastReceiver {
    public PasscodeNotificationDissmissListener() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppPrefs prefs = AppPrefs.create(context);
        prefs.setNotificationPasscode(false);
    }
}
