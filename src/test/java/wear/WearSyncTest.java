package wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.wearable.DataMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.prefs.AppPrefs;
import app.support.NotificationUtil;
import crypto.CryptorUtil;
import crypto.SecurePrefs;
import secureauth.android.token.provider.AccountStore;
import stubs.wear.FakeWatch;

/**
 * The watch gets the account list on every account change and a mirror of each push, which
 * goes again when the notification is dismissed (WearMessenger, WearableSenderService).
 */
@RunWith(RobolectricTestRunner.class)
public class WearSyncTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    /** Idles the main looper until the watch has (or, with present false, no longer has) an item at path. */
    private static DataMap awaitItem(String path, boolean present) throws InterruptedException {
        // Up to 100 rounds of idle plus a 100 ms sleep, about 10 s in all. It does not fail on
        // timeout; it returns the item or null and leaves the check to the caller.
        for (int i = 0; i < 100 && FakeWatch.dataItems().containsKey(path) != present; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return FakeWatch.dataItems().get(path);
    }

    @Test
    public void savedAccountReachesTheWatch() throws Exception {
        // The key is made at the app's start (MainActivity.onCreate).
        CryptorUtil.isAuthenticated(context, SecurePrefs.forAlias(context, "Authenticate"));
        Bundle account = new Bundle();
        account.putString("name", "Work");
        account.putLong("sid", 1765400000000L);
        account.putString("url", "qrcode");
        account.putInt("enrollment_type", 1);
        // The seed is stored encrypted, yet the watch is expected to get it in plain text, so the
        // sync decrypts it.
        account.putString("otp_seed", CryptorUtil.encrypt(context, "GEZDGNBVGY3TQOJQ"));
        account.putInt("otp_period", 30);
        account.putInt("otp_len", 6);
        AccountStore.saveAccountWithSync(context, account);

        DataMap sync = awaitItem("/sync_accounts", true);
        List<DataMap> list = sync.getDataMapArrayList("account_list");
        assertEquals(1, list.size());
        assertEquals("Work", list.get(0).getString("name"));
        assertEquals("GEZDGNBVGY3TQOJQ", list.get(0).getString("otp_seed"));
        assertEquals(1765400000000L, list.get(0).getLong("sid"));
        // The list carries the data version from AppPrefs at the time of the check.
        assertEquals(AppPrefs.create(context).getDataVersion(), sync.getLong("data_version"));
    }

    @Test
    public void pushIsMirroredAndDeletedOnDismiss() throws Exception {
        NotificationUtil.handlePushNotification(context, NotificationUtil.parsePushNotification(new JSONObject(
                "{description: 'Login request', content: {id: 'p1', pushType: 'PAN', cloud: 'c', cb: 'b',"
                        + " info: {IdPName: 'IdP', realmTitle: 'Realm', userId: 'jdoe'}}}")));

        DataMap push = awaitItem("/p2anotify", true);
        assertEquals("p1", push.getString("id"));
        assertEquals("jdoe", push.getString("user"));

        // The notification is looked up by tag "/p2anotify" and id 0, and sending its delete
        // intent acts as the user's dismissal.
        shadowOf(context.getSystemService(NotificationManager.class)).getNotification("/p2anotify", 0).deleteIntent.send();
        awaitItem("/p2anotify", false);
        // awaitItem returns even on timeout, so the removal is asserted here.
        assertFalse(FakeWatch.dataItems().containsKey("/p2anotify"));
    }
}
