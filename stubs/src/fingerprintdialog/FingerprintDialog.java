// Stand-in for the third-party fingerprint dialog library (not served): a dialog with a title
// and a cancel button, shown while FingerprintManagerCompat authenticates.
package fingerprintdialog;

import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;
import androidx.fragment.app.FragmentActivity;

public class FingerprintDialog {

    private final FragmentActivity activity;
    private final CharSequence title;
    private final CharSequence cancelText;

    FingerprintDialog(FragmentActivity activity, CharSequence title, CharSequence cancelText) {
        this.activity = activity;
        this.title = title;
        this.cancelText = cancelText;
    }

    /**
     * Shows the dialog and authenticates. Success or an error closes the dialog and is then passed
     * on; a failed try or help is passed on with the dialog left open. Cancelling (the button or
     * the back key) stops the authentication and reports FINGERPRINT_ERROR_CANCELED with the
     * cancel text.
     */
    public void authenticate(FingerprintManagerCompat.AuthenticationCallback callback) {
        new Session(callback).start();
    }

    private class Session extends FingerprintManagerCompat.AuthenticationCallback
            implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

        private final FingerprintManagerCompat.AuthenticationCallback callback;
        private final CancellationSignal cancellationSignal = new CancellationSignal();
        private AlertDialog dialog;
        private boolean finished;

        Session(FingerprintManagerCompat.AuthenticationCallback callback) {
            this.callback = callback;
        }

        void start() {
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setNegativeButton(cancelText, this)
                    .setOnCancelListener(this)
                    .show();
            FingerprintManagerCompat.from(activity)
                    .authenticate(null, 0, cancellationSignal, this, null);
        }

        /**
         * Closes the dialog; false when the session had finished already.
         */
        private boolean finish() {
            if (finished) {
                return false;
            }
            finished = true;
            dialog.dismiss();
            return true;
        }

        private void cancel() {
            if (finish()) {
                cancellationSignal.cancel();
                callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, cancelText);
            }
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            cancel();
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            cancel();
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            if (finish()) {
                callback.onAuthenticationError(errMsgId, errString);
            }
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            if (!finished) {
                callback.onAuthenticationHelp(helpMsgId, helpString);
            }
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            if (finish()) {
                callback.onAuthenticationSucceeded(result);
            }
        }

        @Override
        public void onAuthenticationFailed() {
            if (!finished) {
                callback.onAuthenticationFailed();
            }
        }

    }

    public static class Builder {

        private final FragmentActivity activity;
        private CharSequence title;
        private CharSequence cancelText;

        public Builder(FragmentActivity activity) {
            this.activity = activity;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setCancelText(CharSequence cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public FingerprintDialog build() {
            return new FingerprintDialog(activity, title, cancelText);
        }

    }

}
