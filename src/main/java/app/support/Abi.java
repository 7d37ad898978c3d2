/*
 * Reports the device's CPU ABIs and whether any of them is an ARM variant.
 */
package app.support;

import android.os.Build;

/**
 * Utility class for ABI
 */

public class Abi
{
    public static String[] getAbis()
    {
        // Below API 21 the list is built from the two legacy fields; from API 21 the platform's
        // ordered list is used.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return new String[] { Build.CPU_ABI, Build.CPU_ABI2 };
        } else {
            return Build.SUPPORTED_ABIS;
        }
    }

    public static boolean isArmDevice()
    {
        boolean isArm = false;
        String[] abis = Abi.getAbis();
        if(abis != null) {
            for(String abi : abis) {
                // A case-insensitive prefix test, so "armeabi-v7a" and "arm64-v8a" both match; the
                // loop breaks on the first match, so the result is true when any entry matches.
                if(abi != null && abi.toLowerCase().startsWith("arm")) {
                    isArm = true;
                } else {
                    isArm = false;
                }

                if(isArm) {
                    break;
                }
            }
        }

        return isArm;
    }
}
