/*
 * Shows and hides a single blocking progress spinner per activity, found by the fragment tag
 * "progressDialog". show replaces any spinner already under that tag and dismiss removes it. Both
 * commit at once, even after state is saved, so a dismiss right after show finds the fragment. The
 * user cannot cancel the dialog, and its window has no title and a transparent background.
 */
package ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import secureauth.android.token.cn.R;

public class ProgressDialogFragment extends DialogFragment {

    /**
     * A null activity, or no spinner under the tag, makes this a no-op, and the transaction is
     * then never committed.
     */
    public static void dismiss(FragmentActivity activity) {
        if (activity != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment prev = fragmentManager.findFragmentByTag("progressDialog");
            if (prev != null) {
                transaction.remove(prev);
                transaction.commitNowAllowingStateLoss();
            }
        }
    }

    private static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    public static void show(FragmentActivity activity) {
        if (activity != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment prev = fragmentManager.findFragmentByTag("progressDialog");
            // Removing first keeps at most one spinner under the tag, so calling show twice does
            // not stack dialogs.
            if (prev != null) {
                transaction.remove(prev);
            }
            transaction.add(newInstance(), "progressDialog");
            transaction.commitNowAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Do not allow user to cancel dialog
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        // With the title and background removed, only the inflated layout is visible.
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return inflater.inflate(R.layout.fragment_dialog_progress, container, false);
    }
}
