package ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.c_2;
import androidx.fragment.app.d_2;
import androidx.fragment.app.i_2;
import androidx.fragment.app.n_2;

import secureauth.android.token.cn.R;

public class ProgressDialogFragment extends c_2 {

    /**
     * A null activity is ignored. If no fragment has the "progressDialog" tag, the transaction is
     * never committed.
     */
    public static void dismiss(d_2 activity) {
        if (activity != null) {
            i_2 fragmentManager = activity.L();
            n_2 transaction = fragmentManager.b();
            c_2 prev = (c_2) fragmentManager.e("progressDialog");
            if (prev != null) {
                transaction.l(prev);
                transaction.h();
            }
        }
    }

    private static ProgressDialogFragment newInstance() {
        ProgressDialogFragment progressDialog = new ProgressDialogFragment();
        return progressDialog;
    }

    public static void show(d_2 activity) {
        if (activity != null) {
            i_2 fragmentManager = activity.L();
            n_2 transaction = fragmentManager.b();
            // Any existing progress dialog is removed in the same transaction, so each call leaves
            // at most one with this tag.
            Fragment prev = fragmentManager.e("progressDialog");
            if (prev != null) {
                transaction.l(prev);
            }
            // The tag must match the one that dismiss looks up.
            transaction.c(newInstance(), "progressDialog");
            transaction.h();
        }
    }

    @Override
    public void h0(Bundle savedInstanceState) {
        // Do not allow user to cancel dialog
        super.h0(savedInstanceState);
        F1(false);
    }

    @Override
    public View l0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = C1().getWindow();
        if (window != null) {
            // requestFeature must run before the window's content is set, so it happens here while
            // the view is being created.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            // The transparent background leaves only the inflated progress layout visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return inflater.inflate(R.layout.fragment_dialog_progress, container, false);
    }
}
