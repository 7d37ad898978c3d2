/*
 * Tells whether the app runs as an instant app, caching the answer together with the application
 * context it was computed for. The method is synchronized so the two static fields are always read
 * and written together.
 */
package app.packages;

import android.content.Context;

import com.google.android.gms.common.util.PlatformVersion;

public class InstantAppDetector {

    private static Context cachedContext;
    private static Boolean cachedInstantApp;

    public synchronized static boolean isInstantApp(Context context) {
        Context applicationContext = context.getApplicationContext();
        Context cached = cachedContext;
        // The cache is used only for the identical application context object; any other context
        // recomputes.
        if(cached != null && cachedInstantApp != null && cached == applicationContext) {
            return cachedInstantApp.booleanValue();
        }
        // Cleared first so a stale answer cannot survive alongside a new context.
        cachedInstantApp = null;
        // From Android O the PackageManager answers directly; earlier versions treat the presence
        // of the instant-apps runtime class on the class loader as proof.
        if(PlatformVersion.isAtLeastO()) {
            cachedInstantApp = Boolean.valueOf(applicationContext.getPackageManager().isInstantApp());
        } else {
            try {
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                cachedInstantApp = Boolean.TRUE;
            } catch (ClassNotFoundException unused) {
                cachedInstantApp = Boolean.FALSE;
            }
        }
        cachedContext = applicationContext;
        return cachedInstantApp.booleanValue();
    }

}
