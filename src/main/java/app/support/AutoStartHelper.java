/*
 * Shows a one-time informational dialog when the device has one of a fixed list of auto-start
 * settings screens that belong to other packages. showAutoStartDialog checks a preference flag,
 * then probes each entry of vendorActivities in order through canResolveActivity. The first entry
 * that resolves has its label put into the dialog text. The flag is set after the first call
 * whether or not a dialog appeared, so later calls do nothing.
 */
package app.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import app.prefs.AppPrefs;
import secureauth.android.token.cn.R;

public class AutoStartHelper {

	/**
	 * Describes one external component by package and class name, plus the label that is
	 * substituted into the dialog message.
	 */
	private static class VendorActivity {
		private final String packageName;
		private final String className;
		private final String label;

		VendorActivity(String packageName, String className, String label) {
			this.packageName = packageName;
			this.className = className;
			this.label = label;
		}

		/**
		 * Builds an explicit intent for exactly this component; here it is only used to check
		 * resolution and is never launched.
		 */
		private Intent createIntent() {
			Intent intent = new Intent();
			ComponentName cn = new ComponentName(packageName, className);
			return intent.setComponent(cn);
		}

		private String getLabel() {
			return label;
		}
	}

	/**
	 * Entries are probed top to bottom and the first that resolves wins, so when several entries
	 * share a package the earlier class takes precedence.
	 */
	private static final VendorActivity vendorActivities[] = {
			new VendorActivity("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity", "AutoStart"),
			new VendorActivity("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity", "Autoboot"),
			new VendorActivity("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity", "Protected Apps"),
			new VendorActivity("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity", "Startup Apps"),
			new VendorActivity("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity", "Startup Apps"),
			new VendorActivity("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity", "Whitelist"),
			new VendorActivity("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager", "Startup Apps"),
			new VendorActivity("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity", "Startup Apps"),
			new VendorActivity("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity", "AutoStart"),
			new VendorActivity("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity", "AutoStart"),
			new VendorActivity("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity", "Startup Apps"),
			new VendorActivity("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity", "Startup Apps"),
			new VendorActivity("com.letv.android.letvsafe", "com.coloros.safecenter.startupapp.StartupAppListActivity", "Startup Apps"),
			new VendorActivity("com.meizu.safe", "com.coloros.safecenter.startupapp.StartupAppListActivity", "Startup Apps")
	};

	/**
	 * True when the package manager finds at least one activity for the explicit intent under
	 * MATCH_DEFAULT_ONLY, meaning that component exists on this device.
	 */
	private static boolean canResolveActivity(final Context context, Intent intent) {
		final PackageManager mgr = context.getPackageManager();
		List<ResolveInfo> list = mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	public static void showAutoStartDialog(final Context context) {
		if (!AppPrefs.create(context).isSkipProtectedAppCheck()) {
			// At most one dialog is shown because the loop breaks after the first match; if
			// nothing resolves, no dialog appears.
			for (VendorActivity activity : vendorActivities) {
				if (canResolveActivity(context, activity.createIntent())) {
					// The dialog cannot be dismissed with back or an outside touch; its OK button
					// has no listener and only closes it.
					new AlertDialog.Builder(context)
							.setTitle(context.getString(R.string.power_saver_dialog_title))
							.setMessage(context.getString(R.string.power_saver_dialog_text, activity.getLabel()))
							.setPositiveButton("OK", null)
							.setCancelable(false)
							.show();
					break;
				}
			}
		}

		//we do show it only once
		AppPrefs.create(context).setSkipProtectedAppCheck(true);
	}
}
