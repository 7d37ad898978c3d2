/*
 * Shows a one-button alert with a title and message, optionally kept out of screen captures. The
 * static helpers pack the inputs into the fragment's arguments bundle, and onCreateDialog reads
 * them back when the dialog is built, so the text survives the fragment being recreated. Each
 * dialog is shown under the tag "infoDialog", and its close button only dismisses it.
 */
package ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import secureauth.android.token.cn.R;

public class MessageDialogFragment extends DialogFragment {

    /**
     * The values go through setArguments, not fields, because the framework rebuilds the fragment
     * with its no-argument constructor and restores only the bundle.
     */
    private static MessageDialogFragment newInstance(String title, String message, boolean secure){
        MessageDialogFragment msgDialog = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("secure", secure);
        msgDialog.setArguments(args);
        return msgDialog;
    }

    public static void showMessage(FragmentActivity activity, String title, String message) {
        showSecureMessage(activity, title, message, false);
    }

    public static void showSecureMessage(FragmentActivity activity, String title, String message, boolean secure) {
        // The tag does not block duplicates: calling this twice adds two dialogs under the same
        // tag.
        newInstance(title, message, secure).show(
                activity.getSupportFragmentManager(),
                "infoDialog"
        );
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final String title = args.getString("title");
        final String message = args.getString("message");
        final boolean secure = args.getBoolean("secure");

        AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.DefaultDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dismiss();
                    }
                })
                .create();
        // A secure message keeps its window out of screenshots and the recent apps screen.
        if (secure) {
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        return dialog;
    }
}
