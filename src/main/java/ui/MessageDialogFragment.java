package ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.b_2;
import androidx.fragment.app.c_2;
import androidx.fragment.app.d_2;

import secureauth.android.token.cn.R;

public class MessageDialogFragment extends c_2 {

    /**
     * The values go into the arguments Bundle under fixed keys, and the dialog reads them back
     * from those same keys when it is built.
     */
    private static MessageDialogFragment newInstance(String title, String message, boolean secure){
        MessageDialogFragment msgDialog = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("secure", secure);
        msgDialog.n1(args);
        return msgDialog;
    }

    public static void showMessage(d_2 activity, String title, String message) {
        showSecureMessage(activity, title, message, false);
    }

    /**
     * Every message uses the tag "infoDialog", whether it is secure or not.
     */
    public static void showSecureMessage(d_2 activity, String title, String message, boolean secure) {
        newInstance(title, message, secure).I1(
                activity.L(),
                "infoDialog"
        );
    }

    @Override
    public Dialog E1(Bundle savedInstanceState) {
        final Bundle args = p();
        final String title = args.getString("title");
        final String message = args.getString("message");
        args.getBoolean("secure");

        final int style = R.style.DefaultDialog;
        // The title and message can be null if they were never set, and the dialog's only button
        // is Close.
        b_2 dialog = new b_2.a_2(s(), style)
                .n(title)
                .g(message)
                .k(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        z1();
                    }
                })
                .a();

        return dialog;
    }
}
