package secureauth.android.token.ui;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Records whether the activity was changing configuration when x0 last ran, and carries that flag
 * through saved state so subclasses can skip one-time work on recreation.
 */
public class BaseTokenFragment extends Fragment {
    private boolean changingConfig;

    @Override
    public void D0(Bundle outState) {
        super.D0(outState);
        outState.putBoolean("isChangingConfig", changingConfig);
    }

    @Override
    public void b0(Bundle savedInstanceState) {
        super.b0(savedInstanceState);

        if (savedInstanceState != null) {
            changingConfig = savedInstanceState.getBoolean("isChangingConfig");
        }
    }

    @Override
    public void x0() {
        super.x0();
        Activity activity = j();
        if (activity != null) {
            changingConfig = activity.isChangingConfigurations();
        }
    }

    protected boolean isChangingConfig() {
        return changingConfig;
    }
}
