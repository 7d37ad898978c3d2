/*
 * Sends account-related events and user properties to Firebase Analytics, each event carrying a
 * Bundle of parameters. Instances come only from create, which wraps the FirebaseAnalytics
 * instance for a context. The per-account events go through logEvent and createBundle, which turn
 * the connection type into a short name and add the account name and URL only when they are
 * non-null. The two daily summaries, logExistingAccounts and logAccountsShown, keep their
 * throttling state in AnalyticsPrefs. Each stores its own last-logged time and skips logging until
 * more than a day has passed.
 */
package app.analytics;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AccountAnalytics {

    private FirebaseAnalytics analytics;

    private AccountAnalytics(FirebaseAnalytics analytics){
        this.analytics = analytics;
    }

    /**
     * Maps QRCODE to "qrcode" and URL to "url", and anything else to null; a null connectionType
     * throws NullPointerException from the switch.
     */
    private static String connectionTypeName(ConnectionType connectionType){
        String name;
        switch (connectionType) {
            case QRCODE:
                name = "qrcode";
                break;
            case URL:
                name = "url";
                break;
            default:
                name = null;
                break;
        }
        return name;
    }

    private static Bundle createBundle(ConnectionType connectionType, String accountName, String accountUrl) {
        Bundle bundle = new Bundle();
        // con_type is always put, even when the mapped name is null, while acc_name and acc_url
        // are left out when null.
        bundle.putString("con_type", connectionTypeName(connectionType));
        if (accountName != null) {
            bundle.putString("acc_name", accountName);
        }
        if (accountUrl != null) {
            bundle.putString("acc_url", accountUrl);
        }
        return bundle;
    }


    public static AccountAnalytics create(Context context){
        return new AccountAnalytics(FirebaseAnalytics.getInstance(context));
    }

    private void logEvent(String eventName, ConnectionType connectionType, String accountName, String accountUrl) {
        analytics.logEvent(eventName, createBundle(connectionType, accountName, accountUrl));
    }

    private void logAccountPresent(ConnectionType connectionType, String accountName, String accountUrl) {
        analytics.logEvent("account_is_present", createBundle(connectionType, accountName, accountUrl));
    }

    /**
     * Only the exact lowercase string "qrcode" gives QRCODE; null, "Qrcode" or any other text
     * falls back to URL.
     */
    public static ConnectionType parseConnectionType(String str) {
        return (str == null || !str.equals("qrcode")) ? ConnectionType.URL : ConnectionType.QRCODE;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        analytics.setAnalyticsCollectionEnabled(enabled);
    }

    public void logAccountConnected(ConnectionType connectionType, String accountName, String accountUrl) {
        logEvent("account_connected", connectionType, accountName, accountUrl);
    }

    public void logAccountDeleted(ConnectionType connectionType, String accountName, String accountUrl) {
        logEvent("account_deleted", connectionType, accountName, accountUrl);
    }

    public void logAccountReconnected(ConnectionType connectionType, String accountName, String accountUrl) {
        logEvent("account_reconnected", connectionType, accountName, accountUrl);
    }

    /**
     * Uses the key "type" instead of "con_type" and sends no account fields.
     */
    public void logEnrollmentCancelled(ConnectionType connectionType) {
        Bundle bundle = new Bundle();
        bundle.putString("type", connectionTypeName(connectionType));
        analytics.logEvent("enrollment_cancelled", bundle);
    }

    public void logLoginRequestReplied(String type, String provider, String realm) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("provider", provider);
        bundle.putString("realm", realm);
        analytics.logEvent("login_request_replied", bundle);
    }

    public void logDataProtection() {
        // A null value makes Firebase remove the user property, so this clears data_protection
        // rather than giving it a value.
        analytics.setUserProperty("data_protection", null);
    }

    public void logKstoreType(boolean legacy) {
        // Non-legacy stores clear the property instead of recording a second value.
        analytics.setUserProperty("kstore_type", legacy ? "legacy" : null);
    }

    // Logs every account in the cursor, at most once per day.
    public void logExistingAccounts(Context context, Cursor cursor) {
        // Returning here leaves the saved timestamp untouched, so a later call with real arguments
        // can still log today.
        if (context == null || cursor == null) {
            return;
        }
        long timeMillis = System.currentTimeMillis();
        AnalyticsPrefs prefs = AnalyticsPrefs.create(context);
        // The timestamp is saved before the cursor is read, so an empty
        // cursor or missing column still uses up the day's slot.
        if (timeMillis - prefs.getAccountIsPresentLastLoggedTime() > DateUtils.DAY_IN_MILLIS) {
            prefs.setAccountIsPresentLastLoggedTime(timeMillis);
            if (cursor.moveToFirst()) {
                int enrollmentTypeColumn = cursor.getColumnIndex("enrollment_type");
                int nameColumn = cursor.getColumnIndex("name");
                int urlColumn = cursor.getColumnIndex("url");
                // If any of the three columns is missing, nothing is logged but the day's slot is
                // already spent.
                if (enrollmentTypeColumn == -1 || nameColumn == -1 || urlColumn == -1) {
                    return;
                }
                do {
                    ConnectionType connectionType = ConnectionType.URL;
                    // Only enrollment_type 1 counts as QRCODE; 0 or any other integer is treated
                    // as URL.
                    if (cursor.getInt(enrollmentTypeColumn) == 1) {
                        connectionType = ConnectionType.QRCODE;
                    }
                    logAccountPresent(connectionType, cursor.getString(nameColumn), cursor.getString(urlColumn));
                } while (cursor.moveToNext());
            }
        }
    }

    public void logAccountsShown(Context context, int count) {
        if (context == null) {
            return;
        }
        long timeMillis = System.currentTimeMillis();
        AnalyticsPrefs prefs = AnalyticsPrefs.create(context);
        // Same one-day rule as logExistingAccounts but with its own stored time, so the two
        // summaries throttle independently.
        if (timeMillis - prefs.getAccountsShownLastLoggedTime() > DateUtils.DAY_IN_MILLIS) {
            prefs.setAccountsShownLastLoggedTime(timeMillis);
            Bundle bundle = new Bundle();
            bundle.putInt("count", count);
            analytics.logEvent("accounts_shown", bundle);
        }
    }

    public enum ConnectionType {
        QRCODE,
        URL
    }
}
