package secureauth.android.token.notification;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.prefs.AppPrefs;
import app.support.NotificationUtil;
import app.util2.JsonUtil;

/**
 * Receives the device's push token and the cloud's pushes from Firebase Cloud Messaging. A push
 * carries its JSON ({"description": ..., "content": {...}}) under the data key "message".
 */
public class PushMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        AppPrefs.create(this).setPushToken(token);
    }

    /**
     * A push without the key or with text that is not a JSON object is dropped.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        NotificationUtil.PushNotification pushNotification = NotificationUtil.parsePushNotification(
                JsonUtil.parseObject(remoteMessage.getData().get("message")));
        if (pushNotification != null) {
            NotificationUtil.handlePushNotification(this, pushNotification);
        }
    }
}
