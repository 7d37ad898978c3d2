/*
 * Robolectric tests of StorageUpgrade: a full MainActivity start that moves a seeded legacy
 * account into the SecureAuthContract provider, the device conditions isUpgradeNeeded checks, and
 * a direct startUpgrade with nothing to move. The work is not assumed done when the call returns,
 * so each test polls with real sleeps and main-looper idling, bounded by a retry count. It waits
 * for a visible passcode in one test and for the static upgrading flag to clear in another.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import app.prefs.AppPrefs;
import crypto.CryptorUtil;
import secureauth.android.token.Rfc6238;
import secureauth.android.token.cn.R;
import secureauth.android.token.provider.SecureAuthContract;
import secureauth.android.token.ui.MainActivity;

/**
 * On an ARM device with a screen lock, the start moves the accounts of the legacy store into the
 * provider once, with their seeds encrypted, and keeps the legacy push registration id.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageUpgradeTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void startMovesLegacyAccountsIntoTheProvider() throws Exception {
        // The files an older install left, on an ARM device with a screen lock.
        context.getSharedPreferences("Accounts", Context.MODE_PRIVATE).edit()
                .putString("accounts", "[{\"url\":\"qrcode\",\"name\":\"Legacy\",\"serverTime\":5,"
                        + "\"seed\":\"GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ\",\"otpPeriod\":30,\"otpLength\":6}]")
                .putString("regId", "legacy-reg-id").commit();
        // An ARM ABI and a secure keyguard are both required for isUpgradeNeeded to be true, as
        // the second test shows.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        // Recording agreement keeps the start from stopping at the first-run agreement dialog.
        AppPrefs.create(context).setUserAgreed(true);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextView passcode = null;
        // Up to 100 rounds of a 100 ms sleep (about 10 s), ending once the passcode view exists
        // and shows text.
        for (int i = 0; i < 100 && (passcode == null || passcode.getText().length() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            passcode = controller.get().findViewById(R.id.passcode_value);
        }

        try (Cursor row = context.getContentResolver().query(SecureAuthContract.Accounts.CONTENT_URI,
                new String[] {"name", "url", "enrollment_type", "regid", "server_time", "otp_seed", "otp_len"}, null, null, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            // Joining the columns gives one readable message on mismatch: name and url come from
            // the legacy JSON, enrollment_type is 1, regid comes from the legacy "regId", and
            // server_time 5 and otp_len 6 are copied.
            assertEquals("Legacy qrcode 1 legacy-reg-id 5 6", row.getString(0) + " " + row.getString(1) + " " + row.getInt(2)
                    + " " + row.getString(3) + " " + row.getLong(4) + " " + row.getInt(6));
            // The seed column holds ciphertext; only CryptorUtil.decrypt brings back the Base32
            // seed.
            assertEquals("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", CryptorUtil.decrypt(context, row.getString(5)));
        }
        assertEquals("legacy-reg-id", AppPrefs.create(context).getPushToken());
        assertTrue(AppPrefs.create(context).isStorageUpgraded());
        // The legacy preferences file is emptied after the move, which is also why isUpgradeNeeded
        // turns false.
        assertTrue(context.getSharedPreferences("Accounts", Context.MODE_PRIVATE).getAll().isEmpty());
        assertFalse(StorageUpgrade.isUpgradeNeeded(context));
        String shown = passcode.getText().toString().replace(" ", "");
        long now = System.currentTimeMillis();
        String seed = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
        // The code is recomputed after the screen showed it, so the 30 s step may have rolled
        // over. For example, shown at 59.9 s (step 1) and checked at 60.1 s (step 2): now - 30000
        // is 30.1 s, which is step 1 again.
        assertTrue(shown, shown.equals(Rfc6238.passcode(seed, 30, 6, now)) || shown.equals(Rfc6238.passcode(seed, 30, 6, now - 30000)));
        controller.pause().stop().destroy();
    }

    @Test
    public void upgradeNeedsAnArmAbiAScreenLockAndNoUpgradeYet() {
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        // One ARM entry anywhere in the list suffices, even after x86_64.
        ShadowBuild.setSupportedAbis(new String[] {"x86_64", "arm64-v8a"});
        shadowOf(keyguard).setIsDeviceSecure(true);
        assertTrue(StorageUpgrade.isUpgradeNeeded(context));

        shadowOf(keyguard).setIsDeviceSecure(false);
        assertFalse(StorageUpgrade.isUpgradeNeeded(context));
        shadowOf(keyguard).setIsDeviceSecure(true);
        // With no ARM ABI, a secure device still needs no upgrade.
        ShadowBuild.setSupportedAbis(new String[] {"x86_64", "x86"});
        assertFalse(StorageUpgrade.isUpgradeNeeded(context));
        ShadowBuild.setSupportedAbis(new String[] {"armeabi-v7a"});
        // Once marked upgraded, an ARM ABI and a screen lock no longer trigger it.
        AppPrefs.create(context).markStorageUpgraded();
        assertFalse(StorageUpgrade.isUpgradeNeeded(context));
    }

    @Test
    public void emptyLegacyStoreIsMarkedUpgradedWithoutRows() throws Exception {
        // The legacy Accounts preferences are never written in this test, so there is nothing to
        // move.
        StorageUpgrade.startUpgrade(context);
        // Reads the private static upgrading flag by reflection, up to 100 rounds of 50 ms, idling
        // the looper so posted completion work runs.
        for (int i = 0; i < 100 && ReflectionHelpers.<Boolean>getStaticField(StorageUpgrade.class, "upgrading"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(AppPrefs.create(context).isStorageUpgraded());
        // With no legacy regId, the push token stays the empty string.
        assertEquals("", AppPrefs.create(context).getPushToken());
        try (Cursor rows = context.getContentResolver().query(SecureAuthContract.Accounts.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
