package secureauth.android.token;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.content.RestrictionsManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import app.storage.StorageUpgrade;
import app.support.LoadCounter;
import app.support.TokenLoader;
import task.TaskScheduler;

/**
 * The app under test (robolectric.properties). Robolectric keeps the app's static fields from one
 * test to the next in the same class loader, where a real start has a new process: this clears
 * them first, then starts AppApplication as the platform would.
 */
public class TestAppApplication extends AppApplication {

    @Override
    public void onCreate() {
        // Token tasks of an earlier test end first, so none counts down the new load.
        ThreadPoolExecutor tokenTasks = getStaticField(TokenLoader.class, "executor");
        while (tokenTasks.getActiveCount() > 0 || !tokenTasks.getQueue().isEmpty()) {
            Thread.yield();
        }
        setStaticField(TokenLoader.class, "entries", new ArrayList<>());
        setStaticField(TokenLoader.class, "pendingCount", 0);
        // No list listens yet; a load of an earlier test that ends now may still call the listener.
        setStaticField(TokenLoader.class, "listener", (TokenLoader.LoadListener) () -> { });
        setStaticField(LoadCounter.class, "count", 0);
        setStaticField(StorageUpgrade.class, "upgrading", false);
        setStaticField(TaskScheduler.class, "callback", null);
        setField(TaskScheduler.getInstance(), "idle", true);
        // As a device with no managed configuration: an empty Bundle (the shadow's default is null).
        shadowOf(getSystemService(RestrictionsManager.class)).setApplicationRestrictions(new Bundle());
        super.onCreate();
    }
}
