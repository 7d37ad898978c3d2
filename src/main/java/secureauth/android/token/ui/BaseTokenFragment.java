package secureauth.android.token.ui;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Records whether the activity was changing configuration when onPause last ran, and carries that flag
 * through saved state so subclasses can skip one-time work on recreation.
 */
public class BaseTokenFragment extends Fragment {
    private boolean changingConfig;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isChangingConfig", changingConfig);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            changingConfig = savedInstanceState.getBoolean("isChangingConfig");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Activity activity = getActivity();
        if (activity != null) {
            changingConfig = activity.isChangingConfigurations();
        }
    }

    protected boolean isChangingConfig() {
        return changingConfig;
    }
}
