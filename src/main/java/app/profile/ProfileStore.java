package app.profile;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

import app.accounts.AccountStore;
import app.util2.TextUtil;

public class ProfileStore {
    private final Context context;

    private ProfileStore(Context context) {
        this.context = context;
    }

    public static ProfileStore getInstance(Context context) {
        return new ProfileStore(context);
    }

    /**
     * True when an active device admin is the device owner or the profile owner, that is, the app
     * runs on a managed device or in a work profile.
     */
    public boolean isManaged() {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        List<ComponentName> admins = dpm != null ? dpm.getActiveAdmins() : null;

        if (admins != null) {
            for (ComponentName admin : admins) {
                String packageName = admin.getPackageName();
                if (dpm.isDeviceOwnerApp(packageName) || dpm.isProfileOwnerApp(packageName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The push registration id of the legacy account store, which the storage upgrade turns into
     * the push token. "" when none is stored.
     */
    public String getDeviceId() {
        return TextUtil.nullToEmpty(AccountStore.get(context).getRegId());
    }
}
