/*
 * Moves accounts from the legacy account store into the token content provider on a background
 * thread, until a stored flag marks the move as done. isUpgradeNeeded allows the move only on an
 * ARM device that is marked secure, when storage is not yet upgraded and no move is running.
 * startUpgrade sets the shared upgrading flag and runs migrateAccounts on the thread-pool
 * executor, then clears the flag and reloads tokens. migrateAccounts turns each account into one
 * provider row, encrypting its seed through encryptSeed. It bulk-inserts the rows, marks the
 * upgrade and clears the legacy store.
 */
package app.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import app.accounts.AccountEntry;
import app.accounts.AccountStore;
import app.prefs.AppPrefs;
import app.support.Abi;
import app.support.TokenLoader;
import app.util2.DeviceUtil;
import app.util2.Logger;

import crypto.CryptorUtil;
import crypto.NotAuthenticatedException;

import secureauth.android.token.provider.SecureAuthContract;

public class StorageUpgrade {

    /**
     * Read by isUpgradeNeeded and startUpgrade on the caller's thread and cleared in onPostExecute
     * on the main thread. Being volatile makes each write visible to both.
     */
    private static volatile boolean upgrading = false;

    public static boolean isUpgradeNeeded(Context context) {
        AppPrefs appPrefs = AppPrefs.create(context);

        // we should perform migration if
        // 1: it arm based device
        // 2: device is marked secure
        // 3: storage is not migrated
        // 4: not in a process of migration

        return Abi.isArmDevice()
                && DeviceUtil.isDeviceSecure(context)
                && !appPrefs.isStorageUpgraded()
                && !upgrading;
    }

    public static void startUpgrade(Context context) {
        if (upgrading) {
            return;
        }

        upgrading = true;

        // The task keeps only the application context, so no caller such as an Activity is held
        // while it runs.
        final Context appContext = context.getApplicationContext();

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                migrateAccounts(appContext);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Cleared even when migrateAccounts returned early. Whether the move runs again
                // then depends only on the upgraded flag in prefs.
                upgrading = false;
                // The moved accounts' tokens, which the list shows, load as at the app's start.
                TokenLoader.getInstance().load(appContext);
            }
        };

        // Runs on the shared thread pool rather than the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void migrateAccounts(Context context) {
        AppPrefs appPrefs = AppPrefs.create(context);
        AccountStore accountStore = AccountStore.get(context);

        List<AccountEntry> accounts = accountStore.getAccounts();

        // With nothing to move, the upgrade counts as done at once and the store is left as it is.
        if (accounts == null || accounts.isEmpty()) {
            appPrefs.markStorageUpgraded();
            return;
        }

        String regId = accountStore.getRegId();
        ContentResolver contentResolver = context.getContentResolver();

        int length = accounts.size();
        // One timestamp shared by every row's enrolled_on value.
        long updateTime = 0;

        if (length > 0) {
            updateTime = System.currentTimeMillis();
        }

        ContentValues[] values = new ContentValues[length];

        for (int i = 0; i < length; i++) {
            ContentValues cv = new ContentValues();

            final String url = accounts.get(i).getUrl();
            // A url equal to "qrcode" gives type 1. Any other url gives 2, and so does a null url.
            int enrollmentType = 2;

            if (url != null && url.equals("qrcode")) {
                enrollmentType = 1;
            }

            cv.put("sid", CryptorUtil.getSessionId(context));
            cv.put("name", accounts.get(i).getName());
            cv.put("url", url);
            cv.put("regid", regId);
            cv.put("enrollment_type", enrollmentType);
            cv.put("enrolled_on", updateTime);
            cv.put("server_time", accounts.get(i).getServerTime());
            String encryptedSeed = encryptSeed(context, accounts.get(i).getSeed());
            // A seed that could not be encrypted stops the move, so the legacy store keeps it.
            if (encryptedSeed == null && accounts.get(i).getSeed() != null) {
                return;
            }
            cv.put("otp_seed", encryptedSeed);
            cv.put("otp_period", accounts.get(i).getOtpPeriod());
            cv.put("otp_len", accounts.get(i).getOtpLength());

            values[i] = cv;
        }

        // Reached only once every seed has encrypted. An early return inside the loop writes
        // nothing, and the legacy store stays as it was.
        contentResolver.bulkInsert(SecureAuthContract.Accounts.CONTENT_URI, values);

        if (length > 0) {
            appPrefs.setPushToken(regId);
        }

        // Marking and clearing come after the insert. If any earlier step stops the move, the
        // accounts are still in the legacy store.
        appPrefs.markStorageUpgraded();
        accountStore.clear();
    }

    /**
     * Returns the result of CryptorUtil.encrypt for the stored seed, or null when the user is not
     * authenticated; then migrateAccounts stops before anything is written or cleared.
     */
    private static String encryptSeed(Context context, String seed) {
        try {
            return CryptorUtil.encrypt(context, seed);
        } catch (NotAuthenticatedException e) {
            // should never happen.
            Logger.logError("StorageUpgrade", "User is not authenticated, should not happen");
        }

        return null;
    }

}
