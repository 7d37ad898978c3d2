package app.util2;

import android.content.Context;

public class AppInfo {

    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    /**
     * The user-visible label. loadLabel falls back to the package name, so this is never null.
     */
    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
