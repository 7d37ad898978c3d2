package app.support;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.d_2;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import secureauth.android.token.cn.R;
import secureauth.android.token.ui.PushAcceptFragment;

import ui.MessageDialogFragment;

public class BiometricHelper {
    public static boolean isBiometricAvailable(Context context)
    {
        // A null context counts as unavailable.
        if(context != null) {
            androidx.biometric.b_2 biometricHelper = androidx.biometric.b_2.b(context);
            if(biometricHelper.a() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "fingerprint" only on API 23+ when isEnrolled and hasFingerprint are both true.
     * Otherwise it returns just "none", so the array is never empty.
     */
    public static String[] getAvailableMethods(Context context)
    {
        ArrayList<String> methods = new ArrayList<>();

        if(isMarshmallowOrLater() && BiometricHelper.isEnrolled(context)) {
            if(BiometricHelper.hasFingerprint(context)) {
                methods.add("fingerprint");
            }
        }

        if(methods.size() == 0) {
            methods.add("none");
        }

        return methods.toArray(new String[0]);
    }

    public static boolean hasFingerprint(Context context)
    {
        a0.a_2 manager = a0.a_2.b(context);
        return manager.d();
    }

    public static boolean isEnrolled(Context context) {
        a0.a_2 manager = a0.a_2.b(context);
        return manager.e();
    }

    public static boolean isMarshmallowOrLater()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Returns silently for a null fragment. The callback's a() replies "denied", c() replies
     * "accepted", and b() adds no reply.
     */
    public static void showFingerprintPrompt(Fragment fragment, final Bundle extras, final PushAcceptFragment.Listener listener)
    {
        if(fragment == null) {
            return;
        }

        Context context = fragment.s();
        // This is the caller's own Bundle, so the caller's extras gain the "reply" key.
        final Bundle forwarded = extras;

        BiometricPrompt.e_2 promptInfo = new BiometricPrompt.e_2.a_2()
                .c(context.getString(R.string.log_in_fingerprint, new Object[] { extras.getString("realm", "") }))
                .b(context.getString(R.string.biometric_bt_cancel))
                .a();

        Executor executor = w.b_2.g(context);

        final BiometricPrompt myBiometricPrompt = new BiometricPrompt(fragment, executor, new BiometricPrompt.b_2() {
            @Override
            public void a(int code, CharSequence s)
            {
                forwarded.putString("reply", "denied");
                listener.onReply(forwarded);
            }

            public void b()
            {
                super.b();
            }

            @Override
            public void c(BiometricPrompt.c_2 biometricPrompt)
            {
                forwarded.putString("reply", "accepted");
                listener.onReply(forwarded);
            }
        });

        myBiometricPrompt.s(promptInfo);
    }

    /**
     * The dialog is shown only when hasFingerprint is true. Otherwise an error message appears and
     * the listener is never called.
     */
    public static void showFingerprintDialog(d_2 activity, final Bundle extras, final PushAcceptFragment.Listener listener)
    {
        if(BiometricHelper.hasFingerprint(activity)) {
            new i5.b_2.b_3(activity)
                    .h(activity.getString(R.string.log_in_fingerprint, new Object[]{extras.getString("realm", "")}))
                    .g(activity.getString(R.string.biometric_bt_cancel)).f().e(new a0.a_2.b_2() {
                @Override
                public void a(int code, CharSequence s)
                {
                    extras.putString("reply", "denied");
                    listener.onReply(extras);
                }

                // b() and c() do nothing, so only a() and d() send a reply to the listener.
                @Override
                public void b()
                {
                }

                public void c(int code, CharSequence s)
                {
                }

                @Override
                public void d(a0.a_2.c_2 cryptoObjectCrypto)
                {
                    extras.putString("reply", "accepted");
                    listener.onReply(extras);
                }
            });
        } else {
            // The same fingerprint label fills both the title and the message.
            String fingerprintStr = activity.getString(R.string.fingerprint);
            MessageDialogFragment.showMessage(activity, activity.getString(R.string.biometric_error_dialog_title, new Object[] { fingerprintStr }), activity.getString(R.string.biometric_error_dialog_message, new Object[] { fingerprintStr }));
        }
    }
}
