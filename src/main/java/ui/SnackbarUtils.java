/*
 * Builds and at once shows a short snackbar with white text, anchored to the activity's
 * container_layout view. It returns the snackbar so callers can add actions or dismiss it, and the
 * activity's layout must contain that view.
 */
package ui;

import android.app.Activity;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import secureauth.android.token.cn.R;

import androidx.core.content.ContextCompat;

/**
 * Utility class to quickly instantiate a {@link Snackbar}.
 */
public class SnackbarUtils {

    public static Snackbar makeSnackbar(final Activity activity, final String message) {
        Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.container_layout), message, Snackbar.LENGTH_SHORT);
        TextView textview = snackbar.getView().findViewById(R.id.snackbar_text);
        textview.setTextColor(ContextCompat.getColor(activity, R.color.white));
        snackbar.show();
        return snackbar;
    }
}
