/*
 * Shows a titled alert dialog with one prefilled text field and reports either Save, with the
 * field's current text, or Cancel to the hosting context, which must implement Listener. Callers
 * go through show, which stores the title and value in the fragment arguments. onCreateDialog
 * reads them back each time the dialog is built, so the initial values survive fragment
 * recreation. User edits are read from the live dialog only when Save is tapped.
 */
package secureauth.android.token.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import secureauth.android.token.cn.R;

public class InputDialogFragment extends DialogFragment {
    /**
     * Creates a new instance of {@code InputDialogFragment}.
     */
    private static InputDialogFragment newInstance(String title, String value) {
        InputDialogFragment fragment = new InputDialogFragment();

        Bundle args = new Bundle();

        // These keys must match the ones read back in onCreateDialog.
        args.putString("title", title);
        args.putString("value", value);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Shows the dialog using the fragment manager of the given activity.
     */
    public static void show(FragmentActivity activity, String title, String value) {
        InputDialogFragment dialog = newInstance(title, value);

        // The activity becomes the attach context, so it must implement Listener or onAttach
        // throws.
        dialog.show(activity.getSupportFragmentManager(), "inputDialog");
    }

    /**
     * Represents the object that will receive callback events when
     * user saves or cancels the input.
     */
    public interface Listener {
        /**
         * Executed when input value is saved.
         */
        void onInputSaved(String value);

        /**
         * Executed when input is cancelled.
         */
        void onInputCancelled();
    }

    private Listener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        String title = args.getString("title");
        String value = args.getString("value");

        FragmentActivity context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DefaultDialog)
                .setTitle(title)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Without a listener the entered text is dropped; the AlertDialog still
                        // closes itself after a button click.
                        if(listener != null){
                            // Looked up on the shown dialog at click time, so the text includes
                            // the user's edits rather than the original argument value.
                            EditText editText = getDialog().findViewById(R.id.input);
                            listener.onInputSaved(editText.getText().toString());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismiss();
                        listener.onInputCancelled();
                    }
                });

        View content = View.inflate(context, R.layout.fragment_dialog_input, null);
        EditText editText = content.findViewById(R.id.input);

        // Prefills with the argument value, and requestFocus puts the cursor here so the keyboard
        // requested below types into this field.
        editText.setText(value);
        editText.requestFocus();

        builder.setView(content);

        Dialog dialog = builder.create();

        Window window;
        // getWindow can return null, in which case the keyboard is simply not requested.
        if((window = dialog.getWindow()) != null){
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Attach fails with a ClassCastException naming this interface when the host does not
            // implement Listener.
            listener = (Listener) context;
        } catch (ClassCastException exception) {
            throw new ClassCastException(context.toString() + " must implement InputDialogFragment.Listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
