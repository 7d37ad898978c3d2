/*
 * Stores the two last-logged timestamps that AccountAnalytics uses to throttle its daily events,
 * in a private SharedPreferences file named "Analytics". The getters return 0 when nothing has
 * been saved, so the first one-day check always passes. The setters write with apply, which
 * updates the in-memory values at once and saves to disk in the background, so a read right after
 * a set already sees the new time.
 */
package app.analytics;

import android.content.Context;
import android.content.SharedPreferences;

public class AnalyticsPrefs {

    private SharedPreferences prefs;

    private AnalyticsPrefs(Context context){
        this.prefs = context.getSharedPreferences("Analytics", Context.MODE_PRIVATE);
    }

    public static AnalyticsPrefs create(Context context){
        return new AnalyticsPrefs(context);
    }

    public long getAccountIsPresentLastLoggedTime() {
        return this.prefs.getLong("accountIsPresentLastLoggedTime", 0L);
    }

    public long getAccountsShownLastLoggedTime() {
        return this.prefs.getLong("accountsShownLastLoggedTime", 0L);
    }

    public void setAccountIsPresentLastLoggedTime(long time) {
        this.prefs.edit().putLong("accountIsPresentLastLoggedTime", time).apply();
    }

    public void setAccountsShownLastLoggedTime(long time) {
        this.prefs.edit().putLong("accountsShownLastLoggedTime", time).apply();
    }
}
