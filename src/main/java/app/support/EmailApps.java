/*
 * Finds installed email apps through a main-selector Intent for the email-app category, either as
 * the full list of matching activities or as a yes-or-no check.
 */
package app.support;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Utility class for checking for email apps.
 */
public class EmailApps
{
    private static Intent buildEmailIntent()
    {
        // Builds an ACTION_MAIN intent whose selector carries CATEGORY_APP_EMAIL, which matches
        // the launcher entries of email apps.
        return Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL);
    }

    public static List<ResolveInfo> queryEmailApps(Activity activity)
    {
        PackageManager pm = activity.getPackageManager();
        Intent emailIntent = EmailApps.buildEmailIntent();
        // Flags of 0 add no filtering; the list is empty when no app matches.
        return pm.queryIntentActivities(emailIntent, 0);
    }

    public static boolean hasEmailApp(Activity activity)
    {
        PackageManager pm = activity.getPackageManager();
        Intent emailIntent = EmailApps.buildEmailIntent();
        ResolveInfo info = pm.resolveActivity(emailIntent, 0);
        // resolveActivity gives null when nothing can handle the intent.
        return info != null;
    }

}
