package secureauth.android.token.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import secureauth.android.token.cn.R;

/**
 * Handy confirm dialog. Simply call the show() method to show the confirm dialog. The host activity must implement
 * ConfirmDialogListener to get notified when there was an action made.
 */
public class ConfirmDialogFragment extends DialogFragment {

    private ConfirmDialogListener listener;

    /**
     * Activities should implement this to receive result of the selection.
     */
    public interface ConfirmDialogListener {
        void onPositive(int type, Bundle data);
        void onNegative(int type, Bundle data);
    }

    /**
     * Everything lives in the arguments bundle so the dialog can be recreated from it. Button keys
     * are written only when given, so onCreateDialog falls back to the platform OK and Cancel strings.
     */
    private static ConfirmDialogFragment newInstance(int type, Bundle data, String title, String message, Integer positive, Integer negative) {
        ConfirmDialogFragment instance = new ConfirmDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("type", type);     // can be used to differentiate between different dialog types. It doesn't keep state.
        bundle.putBundle("data", data);  // may keep state. The bundle is spread to the listener upon click.
        bundle.putString("title", title);
        bundle.putString("message", message);

        if (positive != null) {
            bundle.putInt("positiveButtonText", positive);
        }

        if (negative != null) {
            bundle.putInt("negativeButtonText", negative);
        }

        instance.setArguments(bundle);
        return instance;
    }

    /**
     * The negative button uses the default Cancel label.
     */
    public static void show(FragmentActivity activity, int type, Bundle data, String title, String message, Integer positive) {
        showWithButtons(activity, type, data, title, message, positive, null);
    }

    public static void showWithButtons(FragmentActivity activity, int type, Bundle data, String title, String message, Integer positive, Integer negative) {
        ConfirmDialogFragment dialog = newInstance(type, data, title, message, positive, negative);
        dialog.show(activity.getSupportFragmentManager(), "confirmDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = getArguments();

        String title = arguments.getString("title");
        String message = arguments.getString("message");

        int positiveButtonText = arguments.getInt("positiveButtonText", android.R.string.ok);
        int negativeButtonText = arguments.getInt("negativeButtonText", android.R.string.cancel);

        return new AlertDialog.Builder(getContext(), R.style.DefaultDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                        if (listener != null) {
                            // type and data are read from the arguments at click time. data may be
                            // null.
                            listener.onPositive(arguments.getInt("type"), arguments.getBundle("data"));
                        }
                    }
                })
                .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                        listener.onNegative(arguments.getInt("type"), arguments.getBundle("data"));
                    }
                })
                .create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host context must implement ConfirmDialogListener. Otherwise attaching fails
            // with a ClassCastException naming the context.
            this.listener = (ConfirmDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ConfirmDialogFragment.ConfirmDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Later positive clicks skip the null listener.
        this.listener = null;
    }
}
