// Stands in for the device's package manager where Robolectric differs from it: an intent with a
// selector and no component resolves through its selector (Intent.makeMainSelectorActivity, as
// app/support/EmailApps builds it), not through its own action alone.
package stubs.pm;

import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowSelectorPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
        if (intent.getComponent() == null && intent.getSelector() != null) {
            intent = intent.getSelector();
        }
        return super.queryIntentActivities(intent, flags);
    }
}
