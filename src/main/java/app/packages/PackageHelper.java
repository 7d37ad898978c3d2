/*
 * Thin wrapper over a Context and its PackageManager for permission checks, package lookups and
 * identifying the caller. Most methods delegate straight through. isInstantAppCaller works from
 * the Binder calling uid, using InstantAppDetector for this process and PackageManager for others.
 * isPackageOfUid checks that a package belongs to a uid through AppOpsManager from KitKat on, and
 * by scanning the uid's packages before that.
 */
package app.packages;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import com.google.android.gms.common.util.PlatformVersion;

public class PackageHelper {

    private final Context context;

    public PackageHelper(Context context) {
        this.context = context;
    }

    public int checkCallingOrSelfPermission(String permission) {
        return this.context.checkCallingOrSelfPermission(permission);
    }

    public int checkPackagePermission(String permission, String packageName) {
        return this.context.getPackageManager().checkPermission(permission, packageName);
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public CharSequence getApplicationLabel(String packageName) throws PackageManager.NameNotFoundException {
        // Looks up the application info with no flags and then resolves its label; an unknown
        // package throws NameNotFoundException.
        return this.context.getPackageManager().getApplicationLabel(this.context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getPackageInfo(packageName, flags);
    }

    public final String[] getPackagesForUid(int uid) {
        return this.context.getPackageManager().getPackagesForUid(uid);
    }

    public boolean isInstantAppCaller() {
        // When the caller is this process, including outside any Binder call where the calling uid
        // is our own, the cached detector answers.
        if (Binder.getCallingUid() == android.os.Process.myUid())
            return InstantAppDetector.isInstantApp(this.context);
        // Before Android O there is no per-package check for another caller, so the result is
        // false.
        if (PlatformVersion.isAtLeastO()) {
            String uidName = this.context.getPackageManager().getNameForUid(Binder.getCallingUid());
            // A uid with no name also gives false.
            if (uidName != null)
                return this.context.getPackageManager().isInstantApp(uidName);
        }
        return false;
    }

    // Both int arguments are ignored; the package is always queried with GET_SIGNATURES.
    public final PackageInfo getSignedPackageInfo(String packageName, int option, int flags) throws PackageManager.NameNotFoundException {
        // GET_SIGNATURES makes the result carry the package signatures.
        return this.context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    }

    @TargetApi(19)
    public final boolean isPackageOfUid(int uid, String packageName) {
        // checkPackage throws SecurityException when the package does not belong to the uid, which
        // is turned into false.
        if (PlatformVersion.isAtLeastKitKat()) {
            try {
                ((AppOpsManager)this.context.getSystemService(Context.APP_OPS_SERVICE)).checkPackage(uid, packageName);
                return true;
            } catch (SecurityException e) {
                return false;
            }
        }
        // A null package name or a uid with no packages gives false.
        String[] packages = this.context.getPackageManager().getPackagesForUid(uid);
        if (packageName != null && packages != null) {
            // The uid parameter is reused as the loop index because its value is no longer needed
            // after the lookup.
            uid = 0;
            while (true) {
                if (uid < packages.length) {
                    if (packageName.equals(packages[uid]))
                        return true;
                    uid++;
                    continue;
                }
                break;
            }
        }
        return false;
    }

}
