/*
 * Sets up process-wide state at start-up. Analytics collection and a data-protection event happen
 * only once the user has agreed. Logging is turned off under the tag "AUTH", and vector drawables
 * are enabled from resources. Finally the device id is reset and tokens are loaded.
 */
package secureauth.android.token;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import app.analytics.AccountAnalytics;
import app.prefs.AppPrefs;
import app.support.DeviceIdentity;
import app.support.TokenLoader;
import app.util2.Logger;

public class AppApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        boolean agreed = AppPrefs.create(this).isUserAgreed();

        if (agreed) {
            AccountAnalytics analytics = AccountAnalytics.create(this);
            analytics.setAnalyticsCollectionEnabled(true);
            analytics.logDataProtection();
        }

        boolean loggingEnabled = false;
        Logger.configure(loggingEnabled, "AUTH");
        Logger.logDebugForObject(this, "onCreate");
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        DeviceIdentity.resetDeviceId(this);
        TokenLoader.getInstance().load(getApplicationContext());
    }

}
