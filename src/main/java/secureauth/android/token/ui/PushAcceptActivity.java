/*
 * Shows an incoming push login request and sends the user's reply. On first creation, it takes a
 * key from the data URI's path, deletes the matching wearable data when running on a phone,
 * cancels the notification with that key as its tag, and hosts a PushAcceptFragment given the
 * intent extras. A reply starts a progress dialog and a P2aResponseFragment task, whose result
 * comes back to onResult.
 */
package secureauth.android.token.ui;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import app.analytics.AccountAnalytics;
import app.support.WearableSupport;
import app.util2.TextUtil;
import task.P2aResponseFragment;
import task.TaskFragment;
import task.TaskResult;
import ui.BaseActivity;
import ui.ProgressDialogFragment;
import ui.SnackbarUtils;
import wear.WearMessenger;

import secureauth.android.token.cn.R;

public class PushAcceptActivity extends BaseActivity
        implements PushAcceptFragment.Listener,
        TaskFragment.Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment is already restored and the notification was already
        // handled.
        if (savedInstanceState != null)
            return;

        Intent intent = getIntent();
        String notificationMessageKey = null;
        Uri requestUri = intent.getData();
        if (requestUri != null) {
            notificationMessageKey = requestUri.getPath();
            if (notificationMessageKey != null) {
                // The key is the path up to its last slash; for example, "/a/b/7" becomes "/a/b".
                notificationMessageKey = notificationMessageKey.substring(0, notificationMessageKey.lastIndexOf('/'));
            }
        }

        if (!WearableSupport.isWearable() && !TextUtil.isEmpty(notificationMessageKey)) {
            WearMessenger.deleteData(this, notificationMessageKey);
        }

        Fragment pushFragment = new PushAcceptFragment();
        pushFragment.setArguments(intent.getExtras());

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.content, pushFragment)
                .commit();

        if (!TextUtil.isEmpty(notificationMessageKey)) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // The key is used as the notification tag with id 0, so it must match how the
                // notification was posted.
                notificationManager.cancel(notificationMessageKey, 0);
            }
        }
    }

    @Override
    public void onReply(Bundle extras) {
        ProgressDialogFragment.show(this);
        P2aResponseFragment.show(this, extras);
    }

    @Override
    public void onResult(TaskResult result) {
        ProgressDialogFragment.dismiss(this);

        if (result.isSuccess()) {
            // Success closes at once; on failure the error is shown, and the activity closes only
            // once the snackbar is dismissed.
            finish();
        } else {
            SnackbarUtils.makeSnackbar(this, result.getErrorMessage())
                    .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                        @Override
                        public void onDismissed(Snackbar transientBottomBar, int event) {
                            super.onDismissed(transientBottomBar, event);
                            finish();
                        }
                    });
        }

        // The reply is logged for both outcomes, with empty strings for any missing type, provider
        // or realm.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            AccountAnalytics.create(this).logLoginRequestReplied(
                    extras.getString("type", ""),
                    extras.getString("provider", ""),
                    extras.getString("realm", ""));
        }
    }
}
