/*
 * Shows a notice about the device screen lock, with a button that opens the system screen for
 * setting a new lock. The button appears only if some activity on the device handles the
 * set-new-password intent. Otherwise it is made invisible and still takes up its space in the
 * layout.
 */
package ui;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import secureauth.android.token.cn.R;

public class ScreenLockNoticeFragment extends Fragment {

    public static ScreenLockNoticeFragment newInstance() {
        return new ScreenLockNoticeFragment();
    }

    /**
     * Resolving the intent first means the click handler never starts an activity that nothing can
     * handle, which would make startActivity throw ActivityNotFoundException.
     */
    private boolean canSetNewPassword() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        ComponentName cn = intent.resolveActivity(getContext().getPackageManager());
        return (cn != null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on the options menu callbacks, though onCreateOptionsMenu adds no items of its own
        // and only defers to the default.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_screen_lock_notice, container, false);

        Button lockSettingsButton = view.findViewById(R.id.lock_settings);
        if (canSetNewPassword()) {
            lockSettingsButton.setVisibility(View.VISIBLE);
            lockSettingsButton.setOnClickListener(new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View v) {
                                                          Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                                                          // NEW_TASK runs the settings screen in its own task,
                                                          // and EXCLUDE_FROM_RECENTS keeps that task off the
                                                          // recent apps list.
                                                          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                                          startActivity(intent);
                                                      }
                                                  }
            );
        } else {
            lockSettingsButton.setVisibility(View.INVISIBLE);
        }

        return view;
    }
}
