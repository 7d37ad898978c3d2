/*
 * Reads device identity and lock-screen state from Android settings and system services. The ID
 * and name come from the secure and global settings tables, with the build model used when no
 * device name is set. isDeviceSecure chooses a check by API level. On older releases it combines
 * two private helpers that read the lock-pattern setting and the keyguard; each helper logs the
 * failures it catches and returns false.
 */
package app.util2;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceUtil {
    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static String getModel() {
        return Build.MODEL;
    }

    public static String getDeviceName(Context context) {
        // A null or empty user-set device name falls back to Build.MODEL, so this returns the
        // model rather than an empty string.
        String deviceName = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        if (!TextUtil.isEmpty(deviceName))
            return deviceName;
        else
            return getModel();
    }

    private static boolean hasArcDeviceManagement(Context context) {
        return context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    /**
     * Below API 23 only a pattern lock or a secure keyguard counts (a locked SIM also makes the
     * keyguard secure). From API 23 on, KeyguardManager.isDeviceSecure decides.
     */
    public static boolean isDeviceSecure(Context context) {
        // Devices with ARC device management always count as secure.
        if (hasArcDeviceManagement(context))
            return true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Because of short-circuiting, the keyguard is queried only when no pattern lock is
            // enabled.
            return hasPatternLock(context) || isKeyguardSecure(context);
        } else {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            return keyguardManager.isDeviceSecure();
        }
    }

    private static boolean isKeyguardSecure(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean secure = false;

        // A missing KeyguardManager leaves the result false, and any exception from the call is
        // logged and also yields false.
        if (keyguardManager != null) {
            try {
                secure = keyguardManager.isKeyguardSecure();
            } catch (Exception e) {
                Logger.logErrorWithThrowable("DeviceUtil", "Failed KeyguardManager isKeyguardSecure call", e);
            }
        }

        return secure;
    }

    private static boolean hasPatternLock(Context context) {
        ContentResolver cr = context.getContentResolver();
        boolean hasPattern = false;
        try {
            // getInt without a default throws SettingNotFoundException when the setting is absent;
            // that case is logged and treated as no pattern. Any value other than 1 also means no
            // pattern.
            int pattern = Settings.Secure.getInt(cr, Settings.Secure.LOCK_PATTERN_ENABLED);
            if (pattern == 1)
                hasPattern = true;
        } catch (Settings.SettingNotFoundException e) {
            Logger.logErrorWithThrowable("DeviceUtil", "The pattern setting was not found", e);
        }
        return hasPattern;
    }
}
