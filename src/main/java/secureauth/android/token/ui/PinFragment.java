package secureauth.android.token.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import secureauth.android.token.cn.R;
import secureauth.android.token.component.PinView;

import app.pin.PinConfig;

import app.support.SessionSettings;

import app.util2.TextUtil;

public class PinFragment extends DialogFragment
        implements PinView.OnPinCompleteListener
{
    /**
     * Represents fragment view used to create a new PIN.
     */
    protected static final int PIN_ACTION_CREATE = 0;

    /**
     * Represents fragment view used to verify a PIN.
     */
    protected static final int PIN_ACTION_VERIFY = 1;

    /**
     * Represents the object that will receive callback events when
     * user enters a new PIN code or verifies the original one.
     */
    public interface Listener {
        /**
         * Executed when a PIN has been submitted (created or verified).
         * @param fragmentView Tells us which fragment view was submitted.
         * @param pin Pin that was submitted.
         */
        void onPinSubmitted(int fragmentView,String pin);

        /**
         * Executed when attempts to verify the original PIN have been exhausted.
         */
        void onMaxAttemptsReached();
    }

    /**
     * Creates a new instance and saves the fragment arguments.
     */
    public static PinFragment newInstance(int fragmentView, String pinConfig, boolean firstTimeCreation){
        PinFragment fragment = new PinFragment();

        Bundle args = new Bundle();

        args.putInt("fragment_view", fragmentView);
        args.putString("pin_config", pinConfig);
        args.putBoolean("first_time_creation", firstTimeCreation);

        fragment.setArguments(args);

        return fragment;
    }

    public static PinFragment newValidationInstance(int fragmentView, String pinConfig){
        PinFragment fragment = new PinFragment();

        Bundle args = new Bundle();

        args.putInt("fragment_view", fragmentView);
        args.putString("pin_config", pinConfig);
        args.putBoolean("first_time_creation", false);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Represents the object that receives events from this fragment.
     */
    private Listener listener;

    /* SUBMISSION */

    /**
     * Creates a listener that submits the entered PIN.
     */
    private View.OnClickListener createSubmitListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPin(pin);
            }
        };
    }

    /* USER INTERFACE */

    /**
     * Sets the activity title and inflates the view.
     */
    View inflateView(LayoutInflater inflater, ViewGroup container){
        if(getActivity() != null){
            if(fragmentView == PIN_ACTION_CREATE){
                getActivity().setTitle(
                        ((firstTimeCreation) ?
                        R.string.pin_activity_title_create :
                        R.string.pin_activity_title_create_new));
            }else{
                getActivity().setTitle(R.string.pin_activity_title_validate);
            }
        }

        return inflater.inflate(R.layout.fragment_pin, container, false);
    }

    /**
     * Configures the view contents.
     */
    private void setupPinView(View view){
        String message = ((fragmentView == PIN_ACTION_CREATE) ?
                getString(R.string.pin_activity_action_create) : getString(R.string.pin_activity_action_validate));

        String suggestion = ((fragmentView == PIN_ACTION_CREATE) ?
                getString(R.string.pin_activity_suggestion) : "");

        Button btnCancel = view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(createCancelListener());

        nextButton = view.findViewById(R.id.btn_next);
        if(nextButton != null){
            nextButton.setOnClickListener(createSubmitListener());
            nextButton.setEnabled(false);
        }

        TextView txtTitle = view.findViewById(R.id.pin_action);
        txtTitle.setText(message);

        pinView = view.findViewById(R.id.pin_view);
        pinView.setDefaultText(suggestion);
        pinView.setPinLength(pinConfig.getPinLength(), (pinConfig.getPinLength() >= 5));
        pinView.setOnPinCompleteListener(this);
    }

    /**
     * Shows an error over the PIN.
     */
    private void showError(String error){
        View view = getView();

        if(view != null){
            PinView pinView = view.findViewById(R.id.pin_view);
            pinView.setErrorText(error).showError();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (pinView != null){
            pinView.focusInput();
        }
    }

    /* EXTERNAL ACTIONS */

    /**
     * Handles a scenario where user has attempted to verify using an incorrect PIN.
     */
    void onPinIncorrect(Context context, int failedAttempts, int maxAttempts){
        // Update failed attempts
        SessionSettings.setFailedAttempts(context, failedAttempts);
        // Update UI indicating PIN was incorrect and amount of remaining attempts.
        showError(String.format(
                getString(R.string.pin_activity_error_incorrect),
                (maxAttempts - failedAttempts),
                maxAttempts));
    }

    /**
     * Handles the scenario where user has exhausted allowed amount of attempts to
     * verify origin PIN.
     */
    void onAttemptsExhausted(Context context){
        SessionSettings.clearFailedAttempts(context);
        // Notify listener
        this.listener.onMaxAttemptsReached();
    }

    /**
     * Handles a scenario where a valid PIN was submitted.
     */
    void onPinVerified(Context context, String pin){
        SessionSettings.clearFailedAttempts(context);
        // Notify listener
        this.listener.onPinSubmitted(fragmentView, pin);
    }

    /**
     * Submits the PIN in order to save or verify it.
     * Results are then notified to the registered listener.
     */
    void submitPin(String pin){
        if(!TextUtil.isEmpty(pin)){
            if(fragmentView == PIN_ACTION_CREATE){
                if(SessionSettings.isStrongPasscode(pin)){
                    this.listener.onPinSubmitted(fragmentView, pin);
                }
            }else if(fragmentView == PIN_ACTION_VERIFY){
                Context context = getContext();

                if(SessionSettings.isCurrentPin(context, pin)){
                    this.onPinVerified(context, pin);
                }else{
                    this.failedAttempts += 1;

                    if(pinConfig.getMaxAttempts() <= this.failedAttempts){
                        this.onAttemptsExhausted(context);
                    }else{
                        this.onPinIncorrect(context, this.failedAttempts, pinConfig.getMaxAttempts());
                    }
                }
            }
        }
    }

    /**
     * Creates a listener for Cancel button.
     */
    View.OnClickListener createCancelListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        };
    }

    @Override
    public void onPinComplete(String pin, boolean completed) {
        if(completed){
            if(fragmentView == PIN_ACTION_CREATE){
                boolean strongPasscode = SessionSettings.isStrongPasscode(pin);

                if(!strongPasscode){
                    this.showError(getString(R.string.pin_activity_error_weak));
                }

                if(nextButton != null){
                    nextButton.setEnabled(strongPasscode);
                }
            }else{
                if(nextButton != null && !nextButton.isEnabled()){
                    nextButton.setEnabled(true);
                }
            }

            this.pin = pin;
        }else{
            if(nextButton != null && nextButton.isEnabled()){
                nextButton.setEnabled(false);
            }
        }
    }

    /* LIFECYCLE */

    /**
     * Handles when fragment is first attached to its context.
     */
    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        try {
            this.listener = (Listener) context;
        } catch (ClassCastException exception){
            try{
                this.listener = (Listener) getTargetFragment();
            }catch(ClassCastException castException) {
                throw new ClassCastException(context.toString() + " must implement PinFragment.Listener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            this.firstTimeCreation = args.getBoolean("first_time_creation");
            this.fragmentView = args.getInt("fragment_view");
            this.pinConfig = PinConfig.parse(args.getString("pin_config"));
            this.failedAttempts = SessionSettings.getFailedAttempts(getContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = this.inflateView(inflater, container);

        if (pinConfig != null) {
            this.setupPinView(view);
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private boolean firstTimeCreation;
    private int fragmentView;
    private PinConfig pinConfig;

    private int failedAttempts;
    private PinView pinView;
    private Button nextButton;
    private String pin;
}
