/*
 * Chooses the device identifier: the managed profile's id while the profile is managed and storage
 * is not yet upgraded, otherwise the stored session id, with null turned into "".
 */
package app.support;

import android.content.Context;

import app.prefs.AppPrefs;
import app.profile.ProfileStore;
import app.util2.TextUtil;

public class DeviceIdentity {
	public static String getDeviceId(Context context) {
		ProfileStore p = ProfileStore.getInstance(context);
		return p.isManaged() && !AppPrefs.create(context).isStorageUpgraded() ? 
			p.getDeviceId() : TextUtil.nullToEmpty(SessionStore.getSessionId(context));
	}
	
	public static void resetDeviceId(Context context) {
		SessionStore.reset(context);
	}
}
