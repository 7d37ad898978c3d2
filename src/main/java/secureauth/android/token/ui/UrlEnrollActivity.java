/*
 * Collects an enrollment server address, normalises it, and opens it in a web view fragment that
 * runs the enrollment. UrlEnrollFragment hands the typed address to onUrlSubmitted. Addresses that
 * pass are shown in UrlEnrollWebViewFragment, which is placed on the back stack. Network errors
 * pop back to the input with an error, and onEnrollmentComplete finishes with the account bundle,
 * or as cancelled without one.
 */
package secureauth.android.token.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputLayout;

import ui.BaseActivity;

import secureauth.android.token.cn.R;

public class UrlEnrollActivity extends BaseActivity
        implements UrlEnrollFragment.Listener,
        UrlEnrollWebViewFragment.Listener {

    public boolean autoSubmitPending = true;

    private static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        url = url.toLowerCase();
        if (url.startsWith("http://")) {
            url = url.substring(7);
        }
        if (!url.startsWith("https://")) {
            url = "https://" + url;
        }
        if (!url.matches("(.+)/examplerealm(\\d)+")) { // append the default path if none is given
            if (!url.endsWith("/")) {
                url += '/';
            }
            url += "examplerealm998";
        }

        return url;
    }

    private void showUrlError(String error) {
        TextInputLayout inputLayout = findViewById(R.id.server_url_input_layout);
        if (inputLayout != null)
            inputLayout.setError(error);
    }

    @Override
    public void onUrlSubmitted(String url) {
        String normalizedUrl;
        boolean showError = true;
        // Null or shorter than four characters is rejected before normalising; normalizeUrl
        // returns null only for null input.
        if (url != null && url.length() >= 4 && ((normalizedUrl = normalizeUrl(url)) != null)) {
            showError = false;

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
            transaction.replace(R.id.content, UrlEnrollWebViewFragment.newInstance(getIntent().getLongExtra("accountId", 0), normalizedUrl, getIntent().getStringExtra("accountName")));
            // Putting the web view on the back stack lets onError and the Up button return to the
            // address input.
            transaction.addToBackStack(null);
            transaction.commit();

        }

        if (showError) {
            showUrlError(getString(R.string.error_invalid_url));
        }
    }

    @Override
    public void onEnrollmentComplete(@Nullable Bundle account) {
        if (account != null) {
            Intent data = new Intent();
            // The account bundle's entries become the result intent's extras.
            data.putExtras(account);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void onError(int type, String description) {
        switch (type) {
            case WebViewClient.ERROR_BAD_URL:
            case WebViewClient.ERROR_TIMEOUT:
            case WebViewClient.ERROR_CONNECT:
            case WebViewClient.ERROR_HOST_LOOKUP:
                // The pop runs synchronously, so the address input is back before showUrlError
                // looks up its layout. Error types not listed here leave the web view showing.
                getSupportFragmentManager().popBackStackImmediate();
                showUrlError(getString(R.string.error_not_found_url));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState != null)
            return;

        // Prefills the input from the "accountUrl" extra; after recreation, the restored fragments
        // are kept instead.
        Fragment urlFragment = UrlEnrollFragment.newInstance(getIntent().getStringExtra("accountUrl"));

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.content, urlFragment)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up acts like Back, so from the web view it returns to the address input instead
                // of closing the activity.
                onBackPressed();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }
}
