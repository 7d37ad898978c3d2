package secureauth.android.token;

import android.app.Application;
import android.content.Context;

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

        // Analytics collection is switched on only after the user has agreed; otherwise it is not
        // touched here.
        if (agreed) {
            AccountAnalytics analytics = AccountAnalytics.create(this);
            analytics.setAnalyticsCollectionEnabled(true);
            analytics.logDataProtection();
        }

        boolean lintBuild = false;
        // Configured before the first log call below.
        Logger.configure(lintBuild, "AUTH");
        Logger.logDebugForObject(this, "onCreate");
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Runs on every process start, before TokenLoader.load is called.
        DeviceIdentity.resetDeviceId(this);
        Context appContext = getApplicationContext();
        TokenLoader.getInstance().load(appContext);
    }

}
