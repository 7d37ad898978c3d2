/*
 * Calls a cloud service's mobile endpoints to enroll a device (enroll), answer a push request
 * (pushAccept) and poll that request (fetchStatus). Each public method builds a JSON body and
 * picks a URL: a non-empty servicesUrl wins over one built from cloudHost plus the host field. It
 * then signs method, date, id, path and body into an Authorization header and hands everything to
 * execute, which makes the HTTPS call and wraps the reply in a CloudResponse. Both the signing key
 * and the TOTP key come from keyBytesFor applied to the lowercased id plus accessId.
 */
package app.cloud;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.otp.TOTP;
import app.util2.AppInfo;
import app.util2.DeviceUtil;
import app.util2.HashUtil;
import app.util2.JsonUtil;
import app.util2.Logger;
import app.util2.TextUtil;

public class CloudApi {
    /**
     * The English locale keeps day and month names the same on every device. The formatted string
     * goes both into the Date header and into the signed text, so the two must match exactly.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
    /**
     * Suffix glued directly after cloudHost in the default URLs, so cloudHost must carry its own
     * separator: "eu." gives "eu.cloud.example".
     */
    private static String host = "cloud.example";

    static {
        // Without this the formatter would print device-local time while the pattern labels it
        // GMT.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * The enrollment code serves as the signing id here, so the key is derived from the code plus
     * accessId. Encoding and JSON failures become CloudException, and network failures arrive
     * already wrapped from execute.
     */
    public static CloudResponse enroll(Context context, String type, String cloudHost, String servicesUrl, String code, String accessId, String pushToken, String[] biometrics) throws CloudException {
        String deviceId = DeviceUtil.getAndroidId(context);
        String appId = AppInfo.getAppId(context);
        String deviceName = DeviceUtil.getDeviceName(context);
        try {
            // The app name is URL-encoded before it goes into the JSON, so "My App" is sent as
            // "My+App".
            String appName = URLEncoder.encode(AppInfo.getAppName(context), "UTF-8");
            // An empty servicesUrl selects the flat body and the built URL. Otherwise the nested
            // device payload is posted to servicesUrl unchanged.
            JSONObject enrollPayload = isEmpty(servicesUrl) ? buildEnrollBody(type, code, deviceId, deviceName, appId, appName, pushToken) : buildDevicePayload(type, code, deviceId, deviceName, appId, appName, pushToken, biometrics);
            String requestBody = enrollPayload.toString();
            String url = resolveEnrollmentUrl(cloudHost, servicesUrl);
            // The exact body string that was signed is the one sent; reformatting it in between
            // would break the signature check.
            return execute(url, "POST", buildHeaders(code, accessId, requestBody, url), requestBody);
        } catch (UnsupportedEncodingException | JSONException e) {
            throw new CloudException(e);
        }
    }

    /**
     * Nests device fields (id, name, pushToken, biometricTypes, type) and app fields (id, name)
     * under their own objects, with enrollmentCode at the top level. On a fresh object, accumulate
     * behaves like put, so a null value such as a missing pushToken leaves that key out.
     */
    private static JSONObject buildDevicePayload(String type, String code, String id, String name, String pkg, String appName, String pushToken, String[] biometrics) throws JSONException {
        JSONObject object = new JSONObject();
        JSONObject device = new JSONObject();
        JSONObject app = new JSONObject();
        device.accumulate("id", id);
        device.accumulate("name", name);
        device.accumulate("pushToken", pushToken);
        device.accumulate("biometricTypes", new JSONArray(biometrics));
        // An empty type falls back to "Android" and is sent lowercased as "android".
        if (TextUtil.isEmpty(type)) {
            type = "Android";
        }
        device.accumulate("type", type.toLowerCase());
        app.accumulate("id", pkg);
        app.accumulate("name", appName);
        object.accumulate("app", app);
        object.accumulate("device", device);
        object.accumulate("enrollmentCode", code);
        return object;
    }

    /**
     * Flat variant of the payload: the same data under top-level keys, with no biometric types.
     */
    private static JSONObject buildEnrollBody(String type, String code, String id, String name, String pkg, String appName, String pushToken) throws JSONException {
        JSONObject object = new JSONObject();
        object.accumulate("enrollmentCode", code);
        object.accumulate("deviceId", id);
        object.accumulate("deviceName", name);
        object.accumulate("appId", pkg);
        object.accumulate("appName", appName);
        object.accumulate("pushToken", pushToken);
        if (TextUtil.isEmpty(type)) {
            type = "Android";
        }
        object.accumulate("deviceType", type.toLowerCase());
        return object;
    }

    /**
     * The requestId serves both as the TOTP input and as the signing id, each paired with
     * accessId.
     */
    public static CloudResponse pushAccept(String cloudHost, String servicesUrl, String requestId, String accessId, String action, TOTP.Mode mode) throws CloudException {
        String totp = computeTotp(requestId, accessId, mode);
        try {
            JSONObject body = buildVerificationBody(requestId, totp, action);
            String payload = null;
            if (body != null) {
                payload = body.toString();
            }
            String url = resolvePushAcceptUrl(cloudHost, servicesUrl, requestId);
            return execute(url, "POST", buildHeadersFor("POST", requestId, accessId, payload, url), payload);
        } catch (JSONException e) {
            throw new CloudException(e);
        }
    }

    /**
     * A null action omits "response": requestId "r1" then yields
     * {"requestid":"r1","verification":{"TOTP":...}}.
     */
    private static JSONObject buildVerificationBody(String requestId, String totp, String action) throws JSONException {
        JSONObject object = new JSONObject();
        if (action != null) {
            object.accumulate("response", action);
        }
        object.accumulate("requestid", requestId);
        JSONObject verification = new JSONObject();
        verification.accumulate("TOTP", totp);
        object.accumulate("verification", verification);
        return object;
    }

    /**
     * A non-empty url is used as given, and requestId is not appended to it.
     */
    private static String resolvePushAcceptUrl(String cloudHost, String url, String requestId) {
        return isEmpty(url) ? pushAcceptUrl(cloudHost, requestId) : url;
    }

    private static String resolveEnrollmentUrl(String cloudHost, String url) {
        return isEmpty(url) ? enrollmentUrl(cloudHost) : url;
    }

    /**
     * GETs the same URL that pushAccept posts to. For GET the signature covers method, date, id
     * and path only, so the empty body passed here is never signed.
     */
    public static CloudResponse fetchStatus(String cloudHost, String servicesUrl, String requestId, String accessId) throws CloudException {
        String requestUrl = resolvePushAcceptUrl(cloudHost, servicesUrl, requestId);
        return execute(requestUrl, "GET", buildHeadersFor("GET", requestId, accessId, "", requestUrl), null);
    }

    private static String pushAcceptUrl(String cloudHost, String requestId) {
        return "https://" + cloudHost + host + "/mobileservice/api/v1/pushaccept/" + requestId;
    }

    private static String enrollmentUrl(String cloudHost) {
        return "https://" + cloudHost + host + "/mobileservice/api/v1/deviceEnrollment";
    }

    /**
     * Only the path of url is signed.
     */
    private static HashMap<String, String> buildHeaders(String id, String accessId, String requestBody, String url) {
        String path = Uri.parse(url).getPath();
        HashMap<String, String> headers = new HashMap<>();
        // One date string feeds both the signature and the Date header; formatting it twice could
        // straddle a second boundary and make the two disagree.
        String dateStr = currentDate();
        headers.put("Authorization", buildBasicAuth(id, accessId, dateStr, requestBody, path));
        addDateHeader(dateStr, headers);
        return headers;
    }

    private static HashMap<String, String> buildHeadersFor(String method, String id, String accessId, String requestBody, String url) {
        String path = Uri.parse(url).getPath();
        HashMap<String, String> headers = new HashMap<>();
        String dateStr = currentDate();
        headers.put("Authorization", buildAuthHeader(id, accessId, dateStr, method, requestBody, path));
        addDateHeader(dateStr, headers);
        return headers;
    }

    /**
     * Headers may be null. The body is sent only for POST, and null is sent as empty.
     */
    private static CloudResponse execute(String url, String method, HashMap<String, String> headers, String requestBody) throws CloudException {
        HttpsURLConnection connection = null;
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
            // The cast requires an https URL. An http URL produces a ClassCastException, which the
            // catch below turns into CloudException like any other failure.
            connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setDoInput(true);
            configureConnection(connection);
            // Request properties must be set before getOutputStream or getResponseCode opens the
            // connection, because HttpURLConnection rejects them after that.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (method.equals("POST")) {
                connection.setDoOutput(true);
                OutputStream outputStream = connection.getOutputStream();
                if (outputStream != null) {
                    writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    writer.write(requestBody == null ? "" : requestBody);
                    writer.flush();
                    // Closing the writer here completes the body before the response is requested.
                    // Nulling the variable keeps the finally block from closing it a second time.
                    writer.close();
                    writer = null;
                }
            }
            int status = connection.getResponseCode();
            // Status 400 and above delivers its body through getErrorStream, which may be null. A
            // failing reply with no body then leaves reader null and the parsed text empty.
            InputStream inputStream = status >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
            if (inputStream != null) {
                reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
            }
            String message = null;
            StringBuilder builder = new StringBuilder();
            if (reader != null) {
                char[] buffer = new char[4096];
                while (true) {
                    // read returns -1 at end of stream; a count of 0 appends nothing and the loop
                    // reads again.
                    int count = reader.read(buffer, 0, buffer.length);
                    if (count > 0) {
                        builder.append(buffer, 0, count);
                    }
                    if (count == -1) {
                        break;
                    }
                }
                reader.close();
                reader = null;
            }
            // The text is parsed whatever the status, so error replies keep their JSON for callers
            // such as CloudResponse.isExpired.
            JSONObject body = JsonUtil.parseObject(builder.toString());
            // Only a status other than exactly 200 records the reason phrase, so a 201 carries a
            // message while a 200 leaves it null.
            if (status != HttpURLConnection.HTTP_OK) {
                message = connection.getResponseMessage();
            }
            return new CloudResponse(status, message, body);
        } catch (Exception e) {
            throw new CloudException(e);
        } finally {
            // Closes only what the success path did not already close and null out, then releases
            // the connection in every outcome.
            closeWriterQuietly(writer);
            closeReaderQuietly(reader);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Also adds the JSON Accept and Content-Type headers, so each map from buildHeaders or
     * buildHeadersFor carries Authorization, Date, Accept and Content-Type.
     */
    private static void addDateHeader(String date, HashMap<String, String> headers) {
        if (headers != null) {
            headers.put("Date", date);
            addJsonHeaders(headers);
        }
    }

    private static void addJsonHeaders(HashMap<String, String> headers) {
        if (headers != null) {
            headers.put("Accept", "application/json");
            headers.put("Content-Type", "application/json");
        }
    }

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so the shared DATE_FORMAT is
     * only used while holding the CloudApi class lock.
     */
    private static synchronized String currentDate() {
        String format;
        synchronized (CloudApi.class) {
            format = DATE_FORMAT.format(new Date());
        }
        return format;
    }

    /**
     * The string to sign is "POST", date, id, path and body, joined by TextUtil.lineSeparator().
     * It is keyed by the lowercased id plus accessId.
     */
    private static String buildBasicAuth(String id, String accessId, String date, String requestBody, String path) {
        // Unlike buildAuthHeader, this always appends the body line, so a null requestBody would
        // be signed as the text "null".
        String lower = (id + accessId).toLowerCase(Locale.ROOT);
        StringBuilder builder = new StringBuilder();
        String endLine = TextUtil.lineSeparator();
        builder.append("POST");
        builder.append(endLine);
        builder.append(date);
        builder.append(endLine);
        builder.append(id);
        builder.append(endLine);
        builder.append(path);
        builder.append(endLine);
        builder.append(requestBody);
        // The header is "Basic " followed by the base64 of "id:signature", where the signature is
        // the base64 of HMAC-SHA256 over the string to sign; id "r1" with signature S gives "Basic
        // " plus base64("r1:S").
        return "Basic " + TextUtil.base64Encode(TextUtil.utf8Bytes(id + ":" + sign(builder.toString(), keyBytesFor(lower))));
    }

    /**
     * GET strings end right after the path with no trailing separator. POST adds a separator and
     * then the body when it is non-null, so a null POST body is signed as four lines plus a
     * trailing separator.
     */
    private static String buildAuthHeader(String id, String accessId, String date, String method, String requestBody, String path) {
        String lower = (id + accessId).toLowerCase(Locale.ROOT);
        StringBuilder builder = new StringBuilder();
        String endLine = TextUtil.lineSeparator();
        builder.append(method);
        builder.append(endLine);
        builder.append(date);
        builder.append(endLine);
        builder.append(id);
        builder.append(endLine);
        builder.append(path);
        if ("POST".equals(method)) {
            builder.append(endLine);
            if (requestBody != null) {
                builder.append(requestBody);
            }
        }
        return "Basic " + TextUtil.base64Encode(TextUtil.utf8Bytes(id + ":" + sign(builder.toString(), keyBytesFor(lower))));
    }

    private static String sign(String text, byte[] keyBytes) {
        return TextUtil.base64Encode(HashUtil.hmacSha256(keyBytes, TextUtil.utf8Bytes(text)));
    }

    /**
     * Keys HMAC-SHA256 with the fixed bytes decoded from the hex literal and runs it over the
     * UTF-8 payload. Callers lowercase the payload first, so "R1"+"Ab" and "r1"+"aB" derive the
     * same key.
     */
    private static byte[] keyBytesFor(String payload) {
        return HashUtil.hmacSha256(TextUtil.hexToBytes("384f3539326c7553386a4e4e7878357955673652576754463746775176365979457147723064673167324141503579584653666b39787a6559493837414e4853"), TextUtil.utf8Bytes(payload));
    }

    private static boolean isEmpty(String text) {
        return TextUtil.isEmpty(text);
    }

    private static void closeReaderQuietly(BufferedReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                Logger.logDebugWithThrowable("CloudApi", "Reader close failed", e);
            }
        }
    }

    private static void closeWriterQuietly(BufferedWriter writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                Logger.logDebugWithThrowable("CloudApi", "Writer close failed", e);
            }
        }
    }

    private static void configureConnection(HttpURLConnection connection) {
        // Both timeouts are 60000 ms, one minute each, and caching is off, so every call reaches
        // the server.
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        connection.setUseCaches(false);
        connection.setAllowUserInteraction(false);
    }

    private static String computeTotp(String id, String accessId, TOTP.Mode mode) {
        // Uses the same derived key as the Authorization signature, so the TOTP and the header
        // both depend on the one id/accessId pair.
        return new TOTP(keyBytesFor((id + accessId).toLowerCase(Locale.ROOT)), 60, 8, mode).generate();
    }
}
