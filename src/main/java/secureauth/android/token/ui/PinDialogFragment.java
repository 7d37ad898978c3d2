/*
 * Runs PinFragment's verification flow inside a dialog, overriding its layout, title, cancel
 * action and next-button step. show builds the dialog from the stored PIN configuration, and
 * PinFragment.submitPin calls the hooks below. A wrong PIN swaps the keypad for an error and a
 * try-again button. A correct PIN or exhausted attempts notify the listener through the parent and
 * then dismiss. The source fragment is set as target so PinFragment.onAttach can use it as the
 * listener.
 */
package secureauth.android.token.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import crypto.NotAuthenticatedException;

import app.pin.PinConfig;

import app.support.SessionSettings;

import secureauth.android.token.cn.R;
import secureauth.android.token.component.PinView;

public class PinDialogFragment extends PinFragment {
    private TextView titleView;
    private PinView pinView;
    private TextView errorView;
    private Button btnTry;
    private static String fragmentTag = "pinDialogFragment";

    /**
     * Hides the keypad instead of clearing it, so no new PIN can be typed until try-again restores
     * the prompt.
     */
    private void showIncorrectPin(String error){
        titleView.setText(R.string.pin_diaglog_title_incorrect);
        errorView.setText(error);
        pinView.setVisibility(View.INVISIBLE);
        btnTry.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.VISIBLE);
    }

    private void showPinPrompt() {
        titleView.setText(R.string.pin_activity_action_validate);
        // Clears the previous digits so the next complete entry starts fresh.
        pinView.clear();
        pinView.setVisibility(View.VISIBLE);
        btnTry.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    private static PinDialogFragment newInstance(String pinConfig) {
        PinDialogFragment fragment = new PinDialogFragment();

        Bundle args = new Bundle();

        // Always a verify dialog. first_time_creation only drives the title chosen in
        // PinFragment.inflateView, which this class overrides.
        args.putInt("fragment_view", PIN_ACTION_VERIFY);
        args.putString("pin_config", pinConfig);
        args.putBoolean("first_time_creation", true);

        fragment.setArguments(args);

        return fragment;
    }

    public static void show(Context context, Fragment sourceFragment, FragmentManager fragmentManager){
        try {
            // The tag lookup keeps a second dialog from opening while one is attached. Without a
            // manager or source fragment, nothing is shown.
            if (fragmentManager != null && sourceFragment != null && fragmentManager.findFragmentByTag(fragmentTag) == null){
                // If the decrypted config does not parse, or the session is not authenticated, no
                // dialog appears and the exception is only printed.
                PinConfig pinConfig = PinConfig.parse(SessionSettings.getDecryptedPinConfig(context));
                if (pinConfig != null){
                    PinDialogFragment fragment = PinDialogFragment.newInstance(pinConfig.serialize());
                    fragment.setTargetFragment(sourceFragment, 0);
                    fragment.show(fragmentManager, fragmentTag);
                }
            }
        } catch (NotAuthenticatedException e) {
            e.printStackTrace();
        }
    }

    /**
     * {@inheritdoc}
     */
    @Override
    void onPinIncorrect(Context context, int failedAttempts, int maxAttempts) {
        SessionSettings.setFailedAttempts(context, failedAttempts);

        // For example, with 5 allowed and 2 failed, the message is formatted with 3 remaining and
        // 5.
        this.showIncorrectPin(String.format(
                getString(R.string.pin_activity_error_incorrect),
                (maxAttempts - failedAttempts),
                maxAttempts));
    }

    /**
     * {@inheritdoc}
     */
    @Override
    void onAttemptsExhausted(Context context) {
        super.onAttemptsExhausted(context);
        // The parent first clears the stored failed count and notifies the listener; only then
        // does the dialog close.
        dismiss();
    }

    /**
     * {@inheritdoc}
     */
    @Override
    void onPinVerified(Context context, String pin) {
        super.onPinVerified(context, pin);
        dismiss();
    }

    /**
     * {@inheritdoc}
     */
    @Override
    View inflateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_fragment_pin, container, false);

        titleView = view.findViewById(R.id.pin_action);
        pinView = view.findViewById(R.id.pin_view);
        errorView = view.findViewById(R.id.dialog_pin_error);
        btnTry = view.findViewById(R.id.btn_try_again);
        btnTry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPinPrompt();
            }
        });

        return view;
    }

    @Override
    View.OnClickListener createCancelListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        };
    }

    @Override
    public void onPinComplete(String pin, boolean completed) {
        if(completed){
            // Submits as soon as the last digit arrives, instead of enabling a next button as the
            // parent does; incomplete entries are ignored.
            submitPin(pin);
        }
    }
}
