/*
 * Checks biometric and fingerprint availability and shows either an androidx BiometricPrompt or a
 * FingerprintDialog to confirm a push request. On each path the title includes extras' "realm"
 * value, or "" when it is absent. Both prompt paths write "accepted" or "denied" under "reply" in
 * the caller's extras Bundle and hand that Bundle to the PushAcceptFragment listener.
 * getAvailableMethods combines the API-level, hardware and enrollment checks into a method list.
 */
package app.support;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import fingerprintdialog.FingerprintDialog;

import secureauth.android.token.cn.R;
import secureauth.android.token.ui.PushAcceptFragment;

import ui.MessageDialogFragment;

public class BiometricHelper {
    /**
     * A null context gives false, and only BIOMETRIC_SUCCESS counts, so a device with no hardware
     * or nothing enrolled gives false.
     */
    public static boolean isBiometricAvailable(Context context)
    {
        if(context != null) {
            androidx.biometric.BiometricManager biometricManager = androidx.biometric.BiometricManager.from(context);
            if(biometricManager.canAuthenticate() == androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "fingerprint" only on API 23+ when isHardwareDetected and hasFingerprint are both true.
     * Otherwise it returns just "none", so the array is never empty.
     */
    public static String[] getAvailableMethods(Context context)
    {
        ArrayList<String> methods = new ArrayList<>();

        // The API check comes first, so below API 23 the fingerprint manager is never queried.
        if(isMarshmallowOrLater() && BiometricHelper.isHardwareDetected(context)) {
            if(BiometricHelper.hasFingerprint(context)) {
                methods.add("fingerprint");
            }
        }

        if(methods.size() == 0) {
            methods.add("none");
        }

        // Passing a zero-length array makes toArray allocate one of the exact size.
        return methods.toArray(new String[0]);
    }

    public static boolean hasFingerprint(Context context)
    {
        // True only when at least one fingerprint is enrolled.
        androidx.core.hardware.fingerprint.FingerprintManagerCompat manager = androidx.core.hardware.fingerprint.FingerprintManagerCompat.from(context);
        return manager.hasEnrolledFingerprints();
    }

    public static boolean isHardwareDetected(Context context) {
        androidx.core.hardware.fingerprint.FingerprintManagerCompat manager = androidx.core.hardware.fingerprint.FingerprintManagerCompat.from(context);
        return manager.isHardwareDetected();
    }

    public static boolean isMarshmallowOrLater()
    {
        // M is API 23.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Returns silently for a null fragment. The callback's onAuthenticationError() replies "denied",
     * onAuthenticationSucceeded() replies "accepted", and onAuthenticationFailed() adds no reply.
     */
    public static void showFingerprintPrompt(Fragment fragment, final Bundle extras, final PushAcceptFragment.Listener listener)
    {
        if(fragment == null) {
            return;
        }

        Context context = fragment.getContext();

        // PromptInfo.Builder.build() requires negative button text unless device credentials are
        // allowed, so it is always set here.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(context.getString(R.string.log_in_fingerprint, new Object[] { extras.getString("realm", "") }))
                .setNegativeButtonText(context.getString(R.string.biometric_bt_cancel))
                .build();

        // Callbacks run on the main thread, so listener.onReply runs on the UI thread.
        Executor executor = androidx.core.content.ContextCompat.getMainExecutor(context);

        // extras is the caller's own Bundle, so the caller's extras gain the "reply" key.
        final BiometricPrompt myBiometricPrompt = new BiometricPrompt(fragment, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int code, CharSequence s)
            {
                // Pressing the negative button also arrives here as an error, so a cancel is
                // reported as "denied".
                extras.putString("reply", "denied");
                listener.onReply(extras);
            }

            public void onAuthenticationFailed()
            {
                // A valid but unrecognised biometric lands here; the prompt stays open for another
                // try and no reply is sent.
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result)
            {
                extras.putString("reply", "accepted");
                listener.onReply(extras);
            }
        });

        // Shows the prompt and returns at once; the outcome arrives later through the callback.
        myBiometricPrompt.authenticate(promptInfo);
    }

    public static void showFingerprintDialog(FragmentActivity activity, final Bundle extras, final PushAcceptFragment.Listener listener)
    {
        // With no enrolled fingerprint, an error dialog is shown instead and no reply is sent.
        if(BiometricHelper.hasFingerprint(activity)) {
            new FingerprintDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.log_in_fingerprint, new Object[]{extras.getString("realm", "")}))
                    .setCancelText(activity.getString(R.string.biometric_bt_cancel)).build().authenticate(new androidx.core.hardware.fingerprint.FingerprintManagerCompat.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int code, CharSequence s)
                {
                    extras.putString("reply", "denied");
                    listener.onReply(extras);
                }

                // onAuthenticationFailed() and onAuthenticationHelp() do nothing, so only
                // onAuthenticationError() and onAuthenticationSucceeded() send a reply to the listener.
                @Override
                public void onAuthenticationFailed()
                {
                }

                public void onAuthenticationHelp(int code, CharSequence s)
                {
                }

                @Override
                public void onAuthenticationSucceeded(androidx.core.hardware.fingerprint.FingerprintManagerCompat.AuthenticationResult result)
                {
                    extras.putString("reply", "accepted");
                    listener.onReply(extras);
                }
            });
        } else {
            // The error title and message are both formatted with the localised fingerprint word.
            String fingerprintStr = activity.getString(R.string.fingerprint);
            MessageDialogFragment.showMessage(activity, activity.getString(R.string.biometric_error_dialog_title, new Object[] { fingerprintStr }), activity.getString(R.string.biometric_error_dialog_message, new Object[] { fingerprintStr }));
        }
    }
}
