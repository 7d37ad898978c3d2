/*
 * Runs a web enrollment in a WebView and turns the server's cookies into an enrollment result. The
 * page loads from the argument URL after cookies are cleared. Each time a page finishes, the
 * cookies for that URL are checked with isValidCookie and copied into a result Bundle, together
 * with the account id, URL, name and device id. If every cookie passes and a ServerTime cookie is
 * present, device details are posted to the same URL, and the next page finish hands the result to
 * the Listener. An invalid cookie hands over null instead. The fragment is retained, so the
 * WebView, the result and the posted flag survive re-creation of the host, and onDestroy destroys
 * the WebView and clears cookies again.
 */
package secureauth.android.token.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import java.util.Arrays;

import secureauth.android.token.cn.R;
import app.support.BiometricHelper;
import app.support.DeviceIdentity;
import app.support.StoreName;
import app.support.UrlEncodeUtil;
import app.util2.AppInfo;
import app.util2.Base32;
import app.util2.DeviceUtil;
import app.util2.Logger;
import app.util2.TextUtil;

public class UrlEnrollWebViewFragment extends Fragment
{
    private Listener listener;
    /**
     * Created on the first page finish that has cookies; later finishes add to or overwrite cookie
     * entries in the same bundle.
     */
    private Bundle result;
    private long accountId;
    private String url;
    private String name;
    /**
     * Once true, the next onPageFinished reports the result instead of parsing cookies again.
     */
    private boolean deviceDetailsPosted;

    private FrameLayout container;
    private ProgressBar progressBar;
    private WebView webView;

    /**
     * Removes session and persistent cookies from the shared CookieManager so a new enrollment
     * does not read values left by an earlier one. Before Lollipop this syncs through
     * CookieSyncManager and uses the older removal calls; later it flushes and removes
     * asynchronously with null callbacks.
     */
    private void clearCookies()
    {
        CookieManager cm = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            //noinspection deprecation
            CookieSyncManager.createInstance(getContext()).sync();
            cm.removeSessionCookie();
            cm.removeAllCookie();
        }
        else
        {
            cm.flush();
            cm.removeSessionCookies(null);
            cm.removeAllCookies(null);
        }
    }

    /**
     * onCreate reads the keys "_id", "url" and "name" set here.
     */
    public static UrlEnrollWebViewFragment newInstance(long accountId, String url, String name)
    {
        UrlEnrollWebViewFragment f = new UrlEnrollWebViewFragment();
        Bundle args = new Bundle();
        args.putLong("_id", accountId);
        args.putString("url", url);
        args.putString("name", name);
        f.setArguments(args);
        return f;
    }

    /**
     * Perform basic validation to make sure that cookie values are correct and supported
     * @param name Name of cookie
     * @param value Value of cookie
     * @return True if the cookie values are valid
     */
    private boolean isValidCookie(String name, String value)
    {
        // Secret key must be a Base32 encoded 20 byte string
        if(name.equals("SecretKey"))
        {
            byte[] secret = null;
            try
            {
                secret = Base32.decode(value);
            }
            catch (Base32.DecodeException e)
            {
                Logger.logErrorForObjectWithThrowable(this, "Error decoding a cookie", e);
            }
            // A decode exception leaves secret null, so a bad encoding and a wrong length both end
            // up rejected here.
            if(secret == null || secret.length != 20)
            {
                Logger.logErrorForObject(this, "Invalid secret key from server. The data size of the key should be 20 bytes");
                return false;
            }
        }
        // Digits should be between 4-10
        else if(name.equals("OTPLength"))
        {
            // A value that is not a number is rejected as out of range.
            int digits = TextUtil.parseIntOr(value, -1);
            // Example: "6" passes, while "3" fails and "abc" parses to -1 and fails.
            if(digits < 4 || digits > 10)
            {
                Logger.logErrorForObject(this, "Invalid OTP length value from server");
                return false;
            }
        }
        // Time interval should not be negative
        else if(name.equals("TimeInterval"))
        {
            // Zero is accepted; only negative or non-numeric values (which parse to -1) are
            // rejected.
            int interval = TextUtil.parseIntOr(value, -1);
            if(interval < 0)
            {
                Logger.logErrorForObject(this, "Invalid time interval value from server");
                return false;
            }
        }
        // Cookie names other than these three are accepted without checks.
        return true;
    }

    /**
     * Kept in a field so that the retained WebView gets the same client again after the view is
     * rebuilt.
     */
    private final WebViewClient webViewClient = new WebViewClient()
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            if (progressBar != null) progressBar.setVisibility(View.GONE);

            // This is the page load caused by the device-details post, so enrollment is reported
            // instead of parsing cookies.
            if (deviceDetailsPosted)
            {
                if (listener != null) listener.onEnrollmentComplete(result);
                return;
            }

            // If the CookieManager has something useful, we should consider the
            // enrollment as complete and use those values.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null)
            {
                // Get the push token
                String pushId = DeviceIdentity.getDeviceId(getContext());
                // The fixed fields are written only once; later page finishes keep them and only
                // add cookies.
                if (result == null)
                {
                    result = new Bundle();
                    result.putLong("_id", accountId);
                    result.putString("url", UrlEnrollWebViewFragment.this.url);

                    // Use the hostname from the URL as the account/company name
                    // for identifying the token.
                    Uri uri = Uri.parse(UrlEnrollWebViewFragment.this.url);
                    if (TextUtil.isEmpty(name))
                    {
                        name = TextUtil.nullToEmpty(uri.getHost());
                    }
                    result.putString("name", name);
                    result.putString("token", pushId);
                }

                // Copy each validated cookie into the result, stopping at the first invalid one.
                boolean allCookiesValid = true;
                // Example: "SecretKey=ABC; OTPLength=6" splits into two pairs; the limit of 2
                // keeps any later "=" inside the value, such as Base32 padding.
                for (String cookie: cookies.split(";"))
                {
                    //noinspection ConstantConditions
                    String[] keyValue = cookie.split("=", 2);
                    String key = keyValue[0].trim();
                    // A bare name without "=" has an empty value.
                    String value = keyValue.length > 1 ? keyValue[1].trim() : "";
                    if(isValidCookie(key, value))
                    {
                        result.putString(key, value);
                    }
                    else
                    {
                        // If we encounter a cookie for which we don't have a valid value,
                        // let the user know that the enrollment cannot be completed.
                        allCookiesValid = false;
                        // Cookies read before the invalid one stay in result, but the result is
                        // not delivered.
                        break;
                    }
                }
                if(allCookiesValid)
                {
                    // Without a ServerTime cookie, nothing is posted or reported, and the next
                    // page finish parses the cookies again.
                    if (result.containsKey("ServerTime"))
                    {
                        Context context = getContext();
                        // Form-encoded body of device id, device name, store name, app name, app
                        // id, push token and the list of biometric methods, each value
                        // URL-encoded.
                        String postBody = (
                            "DeviceID" +
                            "=" +
                            UrlEncodeUtil.encode(DeviceUtil.getAndroidId(context)))
                            + "&" + "DeviceName" +
                            "=" +
                            UrlEncodeUtil.encode(DeviceUtil.getDeviceName(context))
                            + "&" + "DeviceType" +
                            "=" +
                            UrlEncodeUtil.encode(StoreName.getStoreName())
                            + "&" + "AppName" +
                            "=" +
                            UrlEncodeUtil.encode(AppInfo.getAppName(context))
                            + "&" + "AppID" +
                            "=" +
                            UrlEncodeUtil.encode(AppInfo.getAppId(context))
                            + "&" + "PushToken" +
                            "=" +
                            UrlEncodeUtil.encode(pushId)
                            + "&" + "BiometricTypes" +
                            "=" +
                            UrlEncodeUtil.encode(Arrays.toString(BiometricHelper.getAvailableMethods(context)));

                        // Send the device details to the server
                        webView.postUrl(url, TextUtil.utf8Bytes(postBody));
                        // Set right after the post is started, so the finish of that post's page
                        // takes the reporting branch above.
                        deviceDetailsPosted = true;
                    }
                }
                else
                {
                    // A null result tells the host the enrollment cannot be completed.
                    listener.onEnrollmentComplete(null);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Older callback: it reports the error to the host before the default handling runs.
            if(listener != null) listener.onError(errorCode, description);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            // The callback added in API M also fires for subresource failures, so the host may get
            // errors for more than the main page.
            if(listener != null) listener.onError(error.getErrorCode(), error.getDescription().toString());
            super.onReceivedError(view, request, error);
        }
    };

    @Override
    public void onResume()
    {
        webView.onResume();
        super.onResume();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            this.listener = (Listener) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement UrlEnrollWebViewFragment.Listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A retained fragment keeps its fields across host re-creation, and onCreate runs only
        // once, so the flag reset and argument reads happen once.
        setRetainInstance(true);

        deviceDetailsPosted = false;

        Bundle args = getArguments();
        accountId = args.getLong("_id");
        url = args.getString("url");
        name = args.getString("name");
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflator.inflate(R.layout.fragment_url_enrollment_webview, container, false);
        this.container = v.findViewById(R.id.container);
        progressBar = v.findViewById(R.id.progress);

        // A rebuilt view reuses the existing WebView without reloading; cookies are cleared and
        // loading starts only the first time.
        if (webView == null)
        {
            clearCookies();

            webView = new WebView(getContext());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(url);
            // Hidden again by onPageFinished when any page finishes.
            progressBar.setVisibility(View.VISIBLE);
        }
        // Set again each time because onDestroyView detaches the client.
        webView.setWebViewClient(webViewClient);
        // Index 0 places the WebView beneath the progress bar in the container.
        this.container.addView(webView, 0, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        return v;
    }

    @Override
    public void onDestroy()
    {
        if (webView != null)
        {
            // Destroyed only when the fragment itself ends, not when the view is rebuilt, which
            // keeps the page alive across re-creation.
            webView.destroy();
            webView = null;
        }

        // Final quick cleanup
        clearCookies();

        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        // Detaching the client and removing the WebView from its old parent let it be added to the
        // next view; progressBar is cleared because onPageFinished checks it for null.
        webView.setWebViewClient(null);
        container.removeView(webView);
        progressBar = null;
        container = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses WebView processing while the fragment is not in the foreground; onResume resumes
        // it.
        webView.onPause();
    }

    public interface Listener
    {
        void onEnrollmentComplete(Bundle result);
        void onError(int errorCode, String description);
    }
}
