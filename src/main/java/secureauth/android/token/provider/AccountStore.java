/*
 * Static helpers that read and write account rows through the content resolver at the accounts
 * URI, then push the full account list to a paired wearable. Every write path except deleteAccount
 * ends in syncAccounts. On a background thread, syncAccounts stamps a new data version in
 * preferences, rereads all rows through cursorToAccount (which decrypts the seed and PIN config)
 * and sends them. The save and remove methods also log analytics and keep the TokenLoader cache in
 * step with the database.
 */
package secureauth.android.token.provider;

import com.google.android.gms.wearable.DataMap;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.analytics.AccountAnalytics;
import app.prefs.AppPrefs;
import app.support.TokenLoader;
import crypto.CryptorUtil;
import crypto.NotAuthenticatedException;
import wear.AccountFieldNames;
import wear.WearMessenger;

public class AccountStore {

    /**
     * True only when a sid is given and it differs from the session id CryptorUtil reports now; a
     * null sid counts as unchanged.
     */
    private static boolean isSidChanged(Context context, Long sessionId)
    {
        return sessionId != null && (CryptorUtil.getSessionId(context) != sessionId);
    }

    /**
     * Copies the current row into a Bundle keyed by column name. Only string and integer columns
     * are copied, so null, float and blob values leave their key absent, and getters then return
     * null or 0. The three listed integer columns go in as int and every other integer as long;
     * pin_enable, for example, arrives as a Long, which saveAccount allows for.
     */
    public static Bundle cursorToBundle(Cursor cursor) {
        int numFields = cursor.getColumnCount();
        Bundle bundle = new Bundle();

        for(int i = 0; i < numFields; i++) {
            String columnName = cursor.getColumnName(i);
            int columnType = cursor.getType(i);

            switch (columnType) {
                case Cursor.FIELD_TYPE_STRING:
                    bundle.putString(columnName, cursor.getString(i));
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    if ("enrollment_type".equals(columnName)
                        || "otp_period".equals(columnName)
                        || "otp_len".equals(columnName)) {

                        bundle.putInt(columnName, cursor.getInt(i));
                    }
                    else {
                        bundle.putLong(columnName, cursor.getLong(i));
                    }
                    break;
            }
        }

        return bundle;
    }

    /**
     * Create a DataMap from the current row in the given cursor.
     *
     * The otp_seed and pin_config columns are decrypted (null if decryption fails),
     * and a "reconnect" flag is derived from the sid column.
     *
     * @param cursor query result.
     * @return DataMap holding the values of the current row.
     */
    private static DataMap cursorToAccount(Context context, Cursor cursor) {
        int numFields = cursor.getColumnCount();
        DataMap account = new DataMap();

        for(int i = 0; i < numFields; i++) {
            String columnName = cursor.getColumnName(i);
            int columnType = cursor.getType(i);

            switch (columnType) {
                case Cursor.FIELD_TYPE_STRING:
                    if ("otp_seed".equals(columnName)
                        || "pin_config".equals(columnName)) {

                        String encValue = cursor.getString(i);
                        // A value that fails authentication is stored as null rather than skipped,
                        // so the key is still present.
                        account.putString(columnName, decryptField(context, encValue));
                        break;
                    }

                    account.putString(columnName, cursor.getString(i));
                    break;
                // "reconnect" is stored before sid itself. sid, a millisecond timestamp, is stored as
                // a long and every other integer column as an int.
                case Cursor.FIELD_TYPE_INTEGER:
                    if ("sid".equals(columnName)) {
                        account.putBoolean("reconnect", isSidChanged(context, cursor.getLong(i)));
                        account.putLong(columnName, cursor.getLong(i));
                        break;
                    }

                    account.putInt(columnName, cursor.getInt(i));
                    break;
            }
        }

        return account;
    }

    /**
     * Turns only a failed authentication into null; any other exception from decrypt reaches the
     * caller.
     */
    private static String decryptField(Context context, String encValue) {
        String value;

        try {
            value = CryptorUtil.decrypt(context, encValue);
        } catch (NotAuthenticatedException ex) {
            value = null;
        }

        return value;
    }

    /**
     * Deletes one row by id without syncing or touching the token cache; callers such as
     * removeAccount do those. The delete trigger in AccountsDbHelper then moves later positions up
     * by one.
     */
    public static int deleteAccount(Context context, long id) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = SecureAuthContract.Accounts.withId(id);
        return resolver.delete(uri, null, null);
    }

    /**
     * The accounts URI is a plain delete with no selection in the provider, not the database drop
     * kept for the root URI. Afterwards this syncs and empties the token cache.
     */
    public static int deleteAll(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = SecureAuthContract.Accounts.CONTENT_URI;

        int deleted = resolver.delete(uri, null, null);

        syncAccounts(context);
        TokenLoader.getInstance().clear();

        return deleted;
    }

    /**
     * Name and URL come from the bundle, not the database, so they are still available for
     * analytics after the row is gone. A null bundle gives id 0, which matches no autoincrement
     * row, so nothing is deleted.
     */
    public static int removeAccount(Context context, Bundle bundle) {
        String urlField = AccountStore.getUrl(bundle);
        long id = AccountStore.getId(bundle);

        int deleted = deleteAccount(context, id);
        AccountAnalytics.create(context).logAccountDeleted(
                AccountAnalytics.parseConnectionType(urlField),
                AccountStore.getName(bundle),
                urlField);

        syncAccounts(context);

        TokenLoader.getInstance().remove(String.valueOf(id));

        return deleted;
    }

    /**
     * Returns an empty Bundle, not null, when the query yields no cursor or no row, so callers
     * reading _id from it get 0.
     */
    public static Bundle getBundle(Context context, Uri uri)
    {
        Bundle result = new Bundle();

        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursorToBundle(cursor);
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Bundle.getLong yields 0 when _id is absent, so 0 stands for both a null bundle and an
     * unsaved account; saveAccountWithSync passes it on to saveAccount, which then inserts.
     */
    public static long getId(Bundle account) {
        long id = 0;

        if (account != null) {
            id = account.getLong("_id");
        }

        return id;
    }

    public static String getName(Bundle account) {
        String name = null;

        if (account != null) {
            name = account.getString("name");
        }

        return name;
    }

    public static String getUrl(Bundle account) {
        String url = null;

        if (account != null) {
            url = account.getString("url");
        }

        return url;
    }

    /**
     * Returns the live cursor over the TokenLoader columns; the caller owns it, must close it, and
     * may receive null.
     */
    public static Cursor queryAccountsCursor(Context context)
    {
        Uri uri = SecureAuthContract.Accounts.CONTENT_URI;

        return context.getContentResolver().query(
                uri,
                TokenLoader.COLUMNS,
                null,
                null,
                null);
    }

    /**
     * Builds one DataMap per row in provider order, using the wearable field names as projection.
     * An empty table or a null cursor gives an empty list.
     */
    public static ArrayList<DataMap> getAllAccounts(Context context) {
        ArrayList<DataMap> accountData = new ArrayList<>();

        ContentResolver cr = context.getContentResolver();
        String[] projection = AccountFieldNames.fieldNames;

        Cursor cursor = cr.query(
                SecureAuthContract.Accounts.CONTENT_URI,
                projection,
                null,
                null,
                null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    DataMap account = cursorToAccount(context, cursor);
                    accountData.add(account);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return accountData;
    }

    /**
     * Counts rows whose sid equals the given value by reading the single aggregate row; returns 0
     * if the provider gives no cursor.
     */
    public static long countBySid(Context context, long sid) {
        long result = 0;
        String[] projection = {"count(_id) as count"};
        String selection = "sid=?";
        String[] selectionArgs = { String.valueOf(sid) };

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(SecureAuthContract.Accounts.CONTENT_URI, projection, selection, selectionArgs, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Inserts when accountId is 0, otherwise updates that row; the bundle's own _id is not read
     * here. Missing keys are written as null strings or 0 numbers. The sync starts on its own
     * thread before the reread, so it may finish before or after this method returns.
     */
    public static Bundle saveAccount(Context context, long accountId, Bundle account)
    {
        ContentValues params = new ContentValues();

        params.put("sid", account.getLong("sid"));
        params.put("name", account.getString("name"));
        params.put("url", account.getString("url"));
        params.put("regid", account.getString("regid"));
        params.put("enrollment_type", account.getInt("enrollment_type"));
        params.put("enrolled_on", account.getLong("enrolled_on"));
        params.put("server_time", account.getLong("server_time"));
        params.put("otp_seed", account.getString("otp_seed"));
        params.put("otp_period", account.getInt("otp_period"));
        params.put("otp_len", account.getInt("otp_len"));
        params.put("acc_name", account.getString("acc_name"));
        params.put("issuer", account.getString("issuer"));
        // pin_enable is a Long when the bundle came from cursorToBundle and a boolean otherwise; a
        // Long counts as true when non-zero, and a missing key gives false.
        params.put("pin_enable", account.get("pin_enable") instanceof Long ? account.getLong("pin_enable") != 0 : account.getBoolean("pin_enable", false));
        params.put("pin_config", account.getString("pin_config"));

        Uri uri;

        // The URI returned by insert carries the new row id, so the reread below finds the stored
        // row, including the pos set by the insert trigger.
        if (accountId == 0) {
            uri = context.getContentResolver().insert(SecureAuthContract.Accounts.CONTENT_URI, params);
        }
        else {
            uri = SecureAuthContract.Accounts.withId(accountId);
            context.getContentResolver().update(uri, params, null, null);
        }

        syncAccounts(context);

        // Re-read the saved account.
        return getBundle(context, uri);
    }

    /**
     * An _id of 0 marks a new account, which is logged as connected and flagged in preferences;
     * any other id is logged as reconnected. The token cache is then fed from the reread bundle
     * under the stored id, with otp_seed and pin_config as stored, not decrypted here.
     */
    public static Bundle saveAccountWithSync(Context context, Bundle account) {
        Bundle result;
        String url = account.getString("url");
        long id = account.getLong("_id");
        result = saveAccount(context, id, account);

        if (id == 0) {
            AccountAnalytics.create(context).logAccountConnected(
                    AccountAnalytics.parseConnectionType(url),
                    account.getString("name"),
                    url);
            AppPrefs.create(context).markNewAccountAdded();
        } else {
            AccountAnalytics.create(context).logAccountReconnected(
                    AccountAnalytics.parseConnectionType(url),
                    account.getString("name"),
                    url);
        }

        TokenLoader.getInstance().add(
                context,
                String.valueOf(result.getLong("_id")),
                result.getString("otp_seed"),
                result.getString("pin_config"));

        return result;
    }

    /**
     * Does nothing while the session id is 0. Otherwise it clears authentication and resyncs, so
     * each reconnect flag is recomputed against whatever session id CryptorUtil then reports.
     */
    public static void resetSid(Context context) {
        long sid = CryptorUtil.getSessionId(context);
        if (sid != 0) {
            CryptorUtil.clearAuth(context);
            syncAccounts(context);
        }
    }

    /**
     * Resets sid to 0 and disables the PIN on each row whose pin_enable is stored as 1, then
     * syncs.
     */
    public static void clearPinEnabled(Context context) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("sid", "0");
        values.put("pin_enable", "0");
        cr.update(SecureAuthContract.Accounts.CONTENT_URI,
                  values,
                  "pin_enable= ?",
                  new String[] {"1"});
        syncAccounts(context);
    }

    public static void renameAccount(Context context, long accountId, String name) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("name", name);
        cr.update(SecureAuthContract.Accounts.withId(accountId),
                values,
                null,
                null);
        syncAccounts(context);
    }

    /**
     * Each call creates its own single-thread executor, so two quick calls run concurrently and
     * may send in either order. The version written to preferences is the same value sent with the
     * list.
     */
    public static void syncAccounts(final Context context) {
        ExecutorService exec = Executors.newSingleThreadExecutor();

        exec.execute(new Runnable() {
            @Override
            public void run() {
                long version = System.currentTimeMillis();

                AppPrefs.create(context).setDataVersion(version);

                ArrayList<DataMap> accounts = getAllAccounts(context);

                WearMessenger.sendAccountList(context, "/sync_accounts", accounts, version);
            }
        });
        // The queued sync still runs; the thread then ends.
        exec.shutdown();
    }

    /**
     * Moves every row holding oldPos to newPos, and the update trigger in AccountsDbHelper shifts
     * the rows in between. For example, moving 1 to 3 turns positions 2 and 3 into 1 and 2. When
     * oldPos is 0 the trigger does not fire.
     */
    public static void updatePosition(Context context, long oldPos, long newPos) {
        ContentValues values = new ContentValues();
        values.put("pos", newPos);
        context.getContentResolver().update(SecureAuthContract.Accounts.CONTENT_URI, values, "pos=?",
                new String[] { String.valueOf(oldPos)});
        syncAccounts(context);
    }
}
