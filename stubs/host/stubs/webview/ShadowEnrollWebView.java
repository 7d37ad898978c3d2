// Stands in for the WebView engine (Chromium) under Robolectric: loadUrl and postUrl really fetch
// the page over HTTP(S), keep the response cookies in CookieManager and report the load to the
// WebViewClient on the main looper, as secureauth/android/token/ui/UrlEnrollWebViewFragment
// expects.
package stubs.webview;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowEnrollWebView extends ShadowWebView {
    private static final ExecutorService NETWORK = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "webview-network");
        thread.setDaemon(true);
        return thread;
    });
    /** Loads whose network part has not ended yet. */
    private static final AtomicInteger fetching = new AtomicInteger();
    private static final int DEFAULT_TIMEOUT_MILLIS = 15000;
    private static volatile int timeoutMillis;
    /** The application of the test that set timeoutMillis; other tests get the default. */
    private static volatile Object timeoutOwner;

    @RealObject
    private WebView realView;
    private volatile String url;
    private volatile String originalUrl;

    /** A load that fails before or without a network error of its own. */
    private static class LoadError extends IOException {
        final int code;

        LoadError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Connect and read timeout of every fetch for the rest of the test (default 15 s). */
    public static void setTimeoutMillis(int millis) {
        timeoutMillis = millis;
        timeoutOwner = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until no page load is under way, including loads that the callbacks
     * start (the device-details post); fails after limitMillis.
     */
    public static void idleUntilLoaded(long limitMillis) {
        long end = System.currentTimeMillis() + limitMillis;
        while (true) {
            if (fetching.get() == 0) {
                // Every callback of the ended fetches is queued by now.
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                if (fetching.get() == 0) {
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("page loads still under way after " + limitMillis + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        load(url, "GET", additionalHttpHeaders, null);
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        // As WebView.postUrl: only network URLs are posted, others are loaded.
        if (URLUtil.isNetworkUrl(url)) {
            load(url, "POST", null, postData);
        } else {
            loadUrl(url, null);
        }
    }

    @Implementation
    @Override
    protected String getUrl() {
        return url;
    }

    @Implementation
    @Override
    protected String getOriginalUrl() {
        return originalUrl;
    }

    private void load(String url, String method, Map<String, String> headers, byte[] body) {
        this.url = url;
        this.originalUrl = url;
        // The timeout counts only for the application instance that called setTimeoutMillis, so
        // under Robolectric a value set in one test falls back to 15000 ms in the next.
        int timeout = timeoutOwner == RuntimeEnvironment.getApplication() ? timeoutMillis : DEFAULT_TIMEOUT_MILLIS;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null) {
                client.onPageStarted(realView, url, null);
            }
        });
        fetching.incrementAndGet();
        NETWORK.execute(() -> {
            try {
                String finalUrl = fetch(url, method, headers, body, timeout);
                main.post(() -> {
                    this.url = finalUrl;
                    WebViewClient client = getWebViewClient();
                    if (client != null) {
                        client.onPageFinished(realView, finalUrl);
                    }
                });
            } catch (IOException | RuntimeException e) {
                int code = errorCode(e);
                String description = e.toString();
                main.post(() -> {
                    // As Chromium: the error of the main frame, then the end of the load.
                    WebViewClient client = getWebViewClient();
                    if (client != null) {
                        client.onReceivedError(realView, new Request(url, method, headers), new Error(code, description));
                    }
                    client = getWebViewClient();
                    if (client != null) {
                        client.onPageFinished(realView, url);
                    }
                });
            } finally {
                fetching.decrementAndGet();
            }
        });
    }

    /**
     * Fetches the URL, sending the cookies CookieManager holds for it and storing the ones the
     * response sets, and follows redirects; returns the URL of the final page.
     */
    private static String fetch(String url, String method, Map<String, String> headers, byte[] body, int timeout) throws IOException {
        CookieManager cookies = CookieManager.getInstance();
        for (int hop = 0; hop < 20; hop++) {
            URI uri;
            try {
                uri = new URI(url);
            } catch (URISyntaxException e) {
                throw new LoadError(WebViewClient.ERROR_BAD_URL, e.getMessage());
            }
            if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
                throw new LoadError(WebViewClient.ERROR_UNSUPPORTED_SCHEME, url);
            }
            if (uri.getHost() == null) {
                throw new LoadError(WebViewClient.ERROR_BAD_URL, url);
            }
            // Goes through HttpURLConnection, so the view's WebSettings, such as the user agent
            // string, are not applied, unlike a real WebView.
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            try {
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                connection.setRequestMethod(method);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                String cookie;
                synchronized (cookies) {
                    cookie = cookies.getCookie(url);
                }
                if (cookie != null) {
                    connection.setRequestProperty("Cookie", cookie);
                }
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                }
                // A 4xx or 5xx status ends as an ordinary onPageFinished here, since
                // onReceivedHttpError is never called, unlike a real WebView, which reports such
                // responses through it.
                int status = connection.getResponseCode();
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                        synchronized (cookies) {
                            for (String value : header.getValue()) {
                                cookies.setCookie(url, value);
                            }
                        }
                    }
                }
                // Reads the body and discards it: unlike a real WebView, nothing is parsed or
                // drawn, no script runs and no subresource is fetched.
                try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                    if (in != null) {
                        in.readAllBytes();
                    }
                }
                String location = connection.getHeaderField("Location");
                if (status / 100 == 3 && location != null) {
                    url = uri.resolve(location).toString();
                    // 307 and 308 repeat the request; the others turn it into a GET.
                    if (status != 307 && status != 308) {
                        method = "GET";
                        body = null;
                    }
                    continue;
                }
                return url;
            } finally {
                connection.disconnect();
            }
        }
        throw new LoadError(WebViewClient.ERROR_REDIRECT_LOOP, url);
    }

    private static int errorCode(Exception e) {
        if (e instanceof LoadError) {
            return ((LoadError) e).code;
        } else if (e instanceof UnknownHostException) {
            return WebViewClient.ERROR_HOST_LOOKUP;
        } else if (e instanceof SocketTimeoutException) {
            return WebViewClient.ERROR_TIMEOUT;
        } else if (e instanceof ConnectException || e instanceof NoRouteToHostException) {
            return WebViewClient.ERROR_CONNECT;
        } else if (e instanceof SSLException) {
            return WebViewClient.ERROR_FAILED_SSL_HANDSHAKE;
        } else if (e instanceof IOException) {
            return WebViewClient.ERROR_IO;
        } else if (e instanceof IllegalArgumentException) {
            return WebViewClient.ERROR_BAD_URL;
        }
        return WebViewClient.ERROR_UNKNOWN;
    }

    private static class Request implements WebResourceRequest {
        private final String url;
        private final String method;
        private final Map<String, String> headers;

        Request(String url, String method, Map<String, String> headers) {
            this.url = url;
            this.method = method;
            this.headers = headers == null ? Collections.emptyMap() : headers;
        }

        @Override
        public Uri getUrl() {
            return Uri.parse(url);
        }

        @Override
        public boolean isForMainFrame() {
            return true;
        }

        /**
         * Fixed false here, even when the failed request came after redirects, and hasGesture is
         * fixed false too, whereas a real WebView reports the actual request.
         */
        @Override
        public boolean isRedirect() {
            return false;
        }

        @Override
        public boolean hasGesture() {
            return false;
        }

        @Override
        public String getMethod() {
            return method;
        }

        @Override
        public Map<String, String> getRequestHeaders() {
            return headers;
        }
    }

    private static class Error extends WebResourceError {
        private final int code;
        private final String description;

        Error(int code, String description) {
            this.code = code;
            this.description = description;
        }

        @Override
        public int getErrorCode() {
            return code;
        }

        @Override
        public CharSequence getDescription() {
            return description;
        }
    }
}
