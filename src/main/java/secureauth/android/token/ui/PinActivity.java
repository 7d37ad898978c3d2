/*
 * Runs a PIN flow chosen by the "pin_activity_action" extra: creating a PIN, verifying it,
 * verifying and then creating a new one, or verifying and then applying a new PIN configuration.
 * onCreate reads the pending new config from the intent and the saved config from SessionSettings,
 * then shows a PinFragment. The fragment reports back through onPinSubmitted or
 * onMaxAttemptsReached. The activity finishes with RESULT_OK and the action and account when a
 * flow completes, and with result code 2 when attempts run out.
 */
package secureauth.android.token.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import app.support.SessionSettings;
import app.util2.Logger;
import crypto.NotAuthenticatedException;
import app.pin.PinConfig;
import ui.BaseActivity;

import secureauth.android.token.cn.R;

public class PinActivity extends BaseActivity
        implements PinFragment.Listener, ConfirmDialogFragment.ConfirmDialogListener {
    private static final String TAG = PinActivity.class.getName();

    /**
     * The flow code from the launching intent; 0 when there are no extras.
     */
    private int action;

    private Bundle account;

    private PinConfig newPinConfig;
    private PinConfig savedPinConfig;

    /**
     * A purpose of 1 builds a creation fragment from the new config; any other value builds a
     * verification fragment from the saved config. The first fragment is added without a back
     * stack, and later ones replace it with a slide animation.
     */
    private void showFragment(boolean isNew, int purpose) {
        PinFragment fragment;
        if (purpose == 1) {
            // The first PIN, made before enrollment is complete, is titled as a creation.
            boolean firstTimeCreation = !SessionSettings.isEnrollmentComplete(this);
            fragment = PinFragment.newInstance(PinFragment.PIN_ACTION_CREATE,newPinConfig.serialize(),firstTimeCreation);
        }else {
            fragment = PinFragment.newValidationInstance(PinFragment.PIN_ACTION_VERIFY, savedPinConfig.serialize());
        }
        if (isNew) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content, fragment)
                    .disallowAddToBackStack()
                    .commit();
        } else {
            getSupportFragmentManager()
                    .beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                    .replace(R.id.content, fragment)
                    .commit();
        }
    }

    private void finishWithResult() {
        Intent data = new Intent();
        data.putExtra("pin_activity_account", account);
        data.putExtra("pin_activity_action", action);

        setResult(RESULT_OK, data);
        finish();
    }

    private void finishCancelled() {
        Intent data = new Intent();
        // Code 2 differs from RESULT_OK and RESULT_CANCELED, so the caller can tell an exhausted
        // PIN apart from a plain back-out.
        setResult(2, data);
        finish();
    }

    @Override
    public void onPinSubmitted(int action, String pin) {
        switch (action) {
            case PinFragment.PIN_ACTION_CREATE:
                try {
                    // The PIN is saved before the new config, and the result is returned only when
                    // both saves succeed.
                    SessionSettings.savePin(this, pin);
                    SessionSettings.savePinConfig(this, newPinConfig.serialize());
                    finishWithResult();
                } catch (NotAuthenticatedException e) {
                    // A failed save is logged, and the activity finishes without a result.
                    Logger.logError(TAG, e.getMessage());
                    finish();
                }
                break;
            case PinFragment.PIN_ACTION_VERIFY:
                // In the verify branch, action 2 returns at once and action 3 moves on to creating
                // a new PIN. Any other action value does nothing here and leaves the fragment
                // showing.
                switch (this.action) {
                    case 2:
                        finishWithResult();
                        break;
                    case 3:
                        showFragment(false, 1);
                        break;
                    case 4:
                        if (newPinConfig != null) {
                            // A maximum of zero or less resets the stored state. A changed maximum
                            // requires a new PIN, so the activity switches to creation and returns
                            // without finishing. A changed version alone is saved in place.
                            if (newPinConfig.getMaxAttempts()<=0) {
                                SessionSettings.resetState(this);
                            }else{
                                if (newPinConfig.getMaxAttempts() != savedPinConfig.getMaxAttempts()) {
                                    showFragment(false, 1);
                                    return;
                                }
                                if (newPinConfig.getVersion() != savedPinConfig.getVersion()) {
                                    try {
                                        SessionSettings.savePinConfig(this, newPinConfig.serialize());
                                    } catch (NotAuthenticatedException e) {
                                        // A failed config save here is only logged, and the flow
                                        // still finishes with a result.
                                        Logger.logError(TAG, e.getMessage());
                                    }
                                }
                            }
                        }
                        finishWithResult();
                        break;
                }

        }
    }

    @Override
    public void onMaxAttemptsReached() {
        finishCancelled();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            action = extras.getInt("pin_activity_action", 0);
            account = extras.getBundle("pin_activity_account");
            newPinConfig = PinConfig.parse(extras.getString("pin_activity_new_pinconfig"));
        }

        try {
            // The stored config is needed for every verification fragment, so the activity closes
            // if it cannot be decrypted.
            savedPinConfig = PinConfig.parse(SessionSettings.getDecryptedPinConfig(this));
        } catch (NotAuthenticatedException e) {
            Logger.logError(TAG, e.getMessage());
            finish();
            return;
        }
        // After recreation, the FragmentManager restores the existing fragment, so adding one
        // again would stack a duplicate.
        if (savedInstanceState != null) {
            return;
        }

        showFragment(true,action);
    }

    @Override
    public void onPositive(int requestCode, Bundle extras) {
        // A confirmed dialog leaves without setting a result.
        finish();
    }

    @Override
    public void onNegative(int requestCode, Bundle extras) {
    }

    @Override
    public void onBackPressed() {
        // Creation flows (1 and 3) and flow 4 ask for confirmation with their own dialog texts;
        // every other flow goes back at once.
        switch (action) {
            case 1:
            case 3:
                ConfirmDialogFragment.showWithButtons(this, 1,
                        null,
                        getString(R.string.pin_dialog_title_create),
                        getString(R.string.pin_dialog_create_cancel),
                        R.string.pin_dialog_button_cancel,
                        R.string.pin_dialog_button_back);
                break;
            case 4:
                ConfirmDialogFragment.showWithButtons(this, 0,
                        null,
                        getString(R.string.pin_dialog_title_delete),
                        getString(R.string.pin_dialog_delete_cancel),
                        null,
                        R.string.pin_dialog_button_back);
                break;
            default:
                super.onBackPressed();
                break;
        }
    }

}
