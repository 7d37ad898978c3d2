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

        args.putString("title", title);
        args.putString("value", value);

        fragment.n1(args);

        return fragment;
    }

    /**
     * Shows the dialog using the fragment manager of the given activity.
     */
    public static void show(FragmentActivity fragmentManager, String title, String value) {
        InputDialogFragment dialog = newInstance(title, value);

        dialog.I1(fragmentManager.L(), "inputDialog");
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
    public Dialog E1(Bundle savedInstanceState) {
        Bundle args = p();

        String title = args.getString("title");
        String value = args.getString("value");

        FragmentActivity context = j();
        AlertDialog.Builder builder = new AlertDialog.Builder(s(), R.style.DefaultDialog)
                .n(title)
                .k(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if(listener != null){
                            EditText editText = C1().findViewById(R.id.input);
                            listener.onInputSaved(editText.getText().toString());
                        }
                    }
                })
                .h(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        z1();
                        listener.onInputCancelled();
                    }
                });

        View content = View.inflate(context, R.layout.fragment_dialog_input, null);
        EditText editText = content.findViewById(R.id.input);

        editText.setText(value);
        editText.requestFocus();

        builder.o(content);

        Dialog dialog = builder.a();

        Window window;
        if((window = dialog.getWindow()) != null){
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        return dialog;
    }

    @Override
    public void e0(Context context) {
        super.e0(context);

        try {
            listener = (Listener) context;
        } catch (ClassCastException exception) {
            throw new ClassCastException(context.toString() + " must implement InputDialogFragment.Listener");
        }
    }

    @Override
    public void p0() {
        super.p0();
        listener = null;
    }
}
