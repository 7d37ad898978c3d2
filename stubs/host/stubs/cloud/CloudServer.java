// Stands in for the cloud and the enrollment web server that the app talks to (app/cloud/CloudApi,
// secureauth/android/token/ui/UrlEnrollWebViewFragment): an HTTPS server on localhost that issues
// enrollment codes, enrolls devices, serves the URL enrollment page and creates and checks push
// login requests.
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer implements AutoCloseable {
    public static final String ENROLL_PATH = "/mobileservice/api/v1/deviceEnrollment";
    public static final String PUSH_PATH = "/mobileservice/api/v1/pushaccept/";
    /** The realm path UrlEnrollActivity appends when the user gives none. */
    public static final String DEFAULT_REALM_PATH = "/examplerealm998";
    public static final long PUSH_LIFETIME_MILLIS = 120 * 1000;

    private static final Pattern REALM_PATH = Pattern.compile("/examplerealm\\d+/?");
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final String BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Enrollment> enrollments = new ConcurrentHashMap<>();
    private final Map<String, UrlAccount> urlAccounts = new ConcurrentHashMap<>();
    private final List<DeviceDetails> deviceDetails = new CopyOnWriteArrayList<>();
    private final Map<String, PushRequest> pushRequests = new ConcurrentHashMap<>();
    private final Map<String, String> cookieOverrides = new ConcurrentHashMap<>();
    private volatile String lastPushToken;
    private volatile String lastUser = "user";

    private volatile int otpLength = 6;
    private volatile int timeInterval = 60;
    private volatile boolean pinControl;
    private volatile int pinLength;
    private volatile int failedWipe = 10;
    private volatile int timeout = 120;

    /** A device enrolled by QR code, as its enrollment request described it. */
    public static class EnrolledDevice {
        public final String code;
        public final String id;
        public final String name;
        public final String type;
        public final String pushToken;
        public final List<String> biometricTypes;
        public final String appId;
        /** As sent: CloudApi URL-encodes the app name before it goes into the JSON. */
        public final String appName;

        EnrolledDevice(String code, String id, String name, String type, String pushToken, List<String> biometricTypes, String appId, String appName) {
            this.code = code;
            this.id = id;
            this.name = name;
            this.type = type;
            this.pushToken = pushToken;
            this.biometricTypes = biometricTypes;
            this.appId = appId;
            this.appName = appName;
        }

        @Override
        public String toString() {
            return "EnrolledDevice{code=" + code + ", id=" + id + ", name=" + name + ", type=" + type + ", pushToken=" + pushToken + ", biometricTypes=" + biometricTypes + "}";
        }
    }

    /** An issued enrollment code with the secret of its QR code. */
    public static class Enrollment {
        public final String code;
        public final String secret;
        public final String user;
        public final long serverTime;
        volatile boolean expired;
        volatile EnrolledDevice device;

        Enrollment(String code, String secret, String user, long serverTime) {
            this.code = code;
            this.secret = secret;
            this.user = user;
            this.serverTime = serverTime;
        }

        /** The device enrolled with this code, or null while it is unused. */
        public EnrolledDevice device() {
            return device;
        }
    }

    /** An account created by a visit of the URL enrollment page, with the values of its cookies. */
    public static class UrlAccount {
        public final String secretKey;
        public final int otpLength;
        public final int timeInterval;
        public final long serverTime;
        public final boolean pinControl;
        public final int pinLength;
        public final int failedWipe;
        public final int timeout;

        UrlAccount(String secretKey, int otpLength, int timeInterval, long serverTime, boolean pinControl, int pinLength, int failedWipe, int timeout) {
            this.secretKey = secretKey;
            this.otpLength = otpLength;
            this.timeInterval = timeInterval;
            this.serverTime = serverTime;
            this.pinControl = pinControl;
            this.pinLength = pinLength;
            this.failedWipe = failedWipe;
            this.timeout = timeout;
        }
    }

    /** The device-details form posted back to the enrollment page for an account. */
    public static class DeviceDetails {
        public final UrlAccount account;
        /** DeviceID, DeviceName, DeviceType, AppName, AppID, PushToken, BiometricTypes (decoded). */
        public final Map<String, String> fields;

        DeviceDetails(UrlAccount account, Map<String, String> fields) {
            this.account = account;
            this.fields = fields;
        }

        @Override
        public String toString() {
            return "DeviceDetails{secretKey=" + account.secretKey + ", fields=" + fields + "}";
        }
    }

    /** A push login request sent to a device. */
    public static class PushRequest {
        public final String id;
        public final String type;
        public final String pushToken;
        public final String description;
        public final JSONObject details;
        /** The four SPAN symbols, or null for PAN and BPAN. */
        public final List<String> symbols;
        /** The SPAN symbol the login page shows, which the user must pick; null for PAN and BPAN. */
        public final String symbol;
        public final long expiresAt;
        volatile boolean expired;
        volatile boolean failing;
        volatile PushAnswer answer;

        PushRequest(String id, String type, String pushToken, String description, JSONObject details, List<String> symbols, String symbol, long expiresAt) {
            this.id = id;
            this.type = type;
            this.pushToken = pushToken;
            this.description = description;
            this.details = details;
            this.symbols = symbols;
            this.symbol = symbol;
            this.expiresAt = expiresAt;
        }

        /** The device's verified answer, or null while there is none. */
        public PushAnswer answer() {
            return answer;
        }

        public boolean isExpired() {
            return expired || System.currentTimeMillis() > expiresAt;
        }
    }

    /** A verified reply to a push request. */
    public static class PushAnswer {
        /** The "response" field as sent ("accepted", "denied" or a SPAN symbol), null when left out. */
        public final String response;
        public final String totp;
        /** "accepted", "denied" or "wrong_symbol". */
        public final String outcome;

        PushAnswer(String response, String totp, String outcome) {
            this.response = response;
            this.totp = totp;
            this.outcome = outcome;
        }

        @Override
        public String toString() {
            return "PushAnswer{response=" + response + ", outcome=" + outcome + "}";
        }
    }

    /**
     * Serves on an OS-chosen port with the key store named by javax.net.ssl.trustStore (default
     * target/cloud-stub.p12) and javax.net.ssl.trustStorePassword (default cloudstub).
     */
    public CloudServer() throws IOException {
        this(0);
    }

    public CloudServer(int port) throws IOException {
        this(port, System.getProperty("javax.net.ssl.trustStore", "target/cloud-stub.p12"),
                System.getProperty("javax.net.ssl.trustStorePassword", "cloudstub").toCharArray());
    }

    public CloudServer(int port, String keyStorePath, char[] password) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStorePath, password)));
        server.createContext("/", this::handle);
        server.start();
    }

    private static SSLContext sslContext(String keyStorePath, char[] password) throws IOException {
        try (InputStream in = new FileInputStream(keyStorePath)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "https://localhost:" + port();
    }

    /** The URL enrollment page at the default realm path. */
    public String realmUrl() {
        return baseUrl() + DEFAULT_REALM_PATH;
    }

    public String enrollUrl() {
        return baseUrl() + ENROLL_PATH;
    }

    // Account settings, used by the next saver URI and the next enrollment page visit.

    public void setOtpLength(int otpLength) {
        this.otpLength = otpLength;
    }

    public void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
    }

    public void setPinSettings(boolean pinControl, int pinLength, int failedWipe, int timeout) {
        this.pinControl = pinControl;
        this.pinLength = pinLength;
        this.failedWipe = failedWipe;
        this.timeout = timeout;
    }

    /**
     * Makes the enrollment page send this value for the named cookie (e.g. an invalid SecretKey or
     * OTPLength); a null value goes back to the real one.
     */
    public void setCookieOverride(String name, String value) {
        if (value == null) {
            cookieOverrides.remove(name);
        } else {
            cookieOverrides.put(name, value);
        }
    }

    // Enrollment by QR code.

    /** Issues a new enrollment code with its own random secret; see saverUri and enrollment. */
    public String issueEnrollmentCode() {
        String code = randomText(CODE_ALPHABET, 12);
        Enrollment enrollment = new Enrollment(code, randomSecret(), "user" + (enrollments.size() + 1), System.currentTimeMillis() / 1000);
        enrollments.put(code, enrollment);
        return code;
    }

    public Enrollment enrollment(String code) {
        return enrollments.get(code);
    }

    /** The device enrolled with the code, or null. */
    public EnrolledDevice enrolledDevice(String code) {
        Enrollment enrollment = enrollments.get(code);
        return enrollment == null ? null : enrollment.device;
    }

    /** From now on the code is answered as expired. */
    public void expireCode(String code) {
        enrollments.get(code).expired = true;
    }

    /**
     * The saver otpauth URI of a QR code for the code, as app/util2/OtpUri reads it, with
     * mobileHref pointing at this server's enrollment endpoint.
     */
    public String saverUri(String code) {
        Enrollment e = enrollments.get(code);
        return "otpauth://totp/CloudStub:" + e.user
                + "?secret=" + e.secret
                + "&issuer=CloudStub"
                + "&saver=1"
                + "&enrollmentcode=" + e.code
                + "&mobileHref=" + URLEncoder.encode(enrollUrl(), StandardCharsets.UTF_8)
                + "&digits=" + otpLength
                + "&period=" + timeInterval
                + "&servertime=" + e.serverTime
                + "&pin=" + pinControl
                + "&pinlength=" + pinLength
                + "&failedwipe=" + failedWipe
                + "&timeout=" + timeout;
    }

    // Enrollment by URL.

    public List<UrlAccount> urlAccounts() {
        return new ArrayList<>(urlAccounts.values());
    }

    public List<DeviceDetails> deviceDetails() {
        return new ArrayList<>(deviceDetails);
    }

    // Push login requests.

    /** A push request to the device enrolled last (by QR code or URL), with the details inline. */
    public String createPush(String type) {
        if (lastPushToken == null) {
            throw new IllegalStateException("no device enrolled yet");
        }
        return createPush(type, lastPushToken, true);
    }

    /**
     * Creates a push request of type PAN, BPAN or SPAN for the device with the push token and
     * returns its push payload, as NotificationUtil.parsePushNotification reads it. Without
     * inline details the app fetches them from this server (fetchStatus).
     */
    public String createPush(String type, String pushToken, boolean withDetails) {
        try {
            String id = randomText(CODE_ALPHABET.toLowerCase(), 16);
            long now = System.currentTimeMillis();
            long expiresAt = now + PUSH_LIFETIME_MILLIS;
            JSONObject details = new JSONObject()
                    .put("IdPName", "CloudStub")
                    .put("realmTitle", DEFAULT_REALM_PATH.substring(1))
                    .put("userId", lastUser)
                    .put("ip", "127.0.0.1")
                    .put("location", "localhost")
                    .put("tryBiometric", "BPAN".equals(type))
                    .put("requestTimestamp", now)
                    .put("expiredTime", Instant.ofEpochMilli(expiresAt).toString());
            List<String> symbols = null;
            String symbol = null;
            if ("SPAN".equals(type)) {
                symbols = new ArrayList<>();
                while (symbols.size() < 4) {
                    String s = String.valueOf(10 + random.nextInt(90));
                    if (!symbols.contains(s)) {
                        symbols.add(s);
                    }
                }
                symbol = symbols.get(random.nextInt(4));
            }
            String description = "Login request from CloudStub";
            PushRequest request = new PushRequest(id, type, pushToken, description, details, symbols, symbol, expiresAt);
            pushRequests.put(id, request);

            JSONObject content = new JSONObject()
                    .put("id", id)
                    .put("pushType", type)
                    .put("cloud", "")
                    .put("cb", baseUrl() + PUSH_PATH + id);
            if (symbols != null) {
                content.put("pushSymbols", new JSONArray(symbols));
            }
            if (withDetails) {
                content.put("info", details);
            }
            return new JSONObject().put("description", description).put("content", content).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public PushRequest pushRequest(String id) {
        return pushRequests.get(id);
    }

    /** From now on the request is answered as expired. */
    public void expirePush(String id) {
        pushRequests.get(id).expired = true;
    }

    /** While failing, the request is answered with a gateway error that has no body. */
    public void failPush(String id, boolean failing) {
        pushRequests.get(id).failing = failing;
    }

    // HTTP.

    private static class Reply {
        final int status;
        final String contentType;
        final String body;
        final List<String> cookies = new ArrayList<>();

        Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals(ENROLL_PATH) && method.equals("POST")) {
                reply = enroll(exchange, path, body);
            } else if (path.startsWith(PUSH_PATH) && (method.equals("POST") || method.equals("GET"))) {
                reply = push(exchange, method, path, body);
            } else if (REALM_PATH.matcher(path).matches() && method.equals("GET")) {
                reply = enrollmentPage();
            } else if (REALM_PATH.matcher(path).matches() && method.equals("POST")) {
                reply = postDeviceDetails(exchange, body);
            } else {
                reply = json(404, "error", "not_found");
            }
        } catch (JSONException e) {
            reply = json(400, "error", "bad_request");
        } catch (RuntimeException e) {
            reply = json(500, "error", e.toString());
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (String cookie : reply.cookies) {
            exchange.getResponseHeaders().add("Set-Cookie", cookie);
        }
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Reply json(int status, String key, String value) {
        return new Reply(status, "application/json", "{\"" + key + "\":" + JSONObject.quote(value) + "}");
    }

    private static Reply expired() {
        return json(410, "status", "expired");
    }

    private Reply enroll(HttpExchange exchange, String path, String body) throws JSONException {
        JSONObject request = new JSONObject(body);
        String code = request.getString("enrollmentCode");
        Enrollment enrollment = enrollments.get(code);
        if (enrollment == null || enrollment.expired || enrollment.device != null) {
            return expired();
        }
        String date = exchange.getRequestHeaders().getFirst("Date");
        if (!CloudAuth.dateIsCurrent(date, System.currentTimeMillis())
                || !CloudAuth.verify(exchange.getRequestHeaders().getFirst("Authorization"), code, enrollment.secret, "POST", date, path, body)) {
            return json(401, "error", "unauthorized");
        }
        // Fields are recorded as sent; a missing one (CloudApi drops null values) is null.
        EnrolledDevice device;
        JSONObject d = request.optJSONObject("device");
        if (d != null) {
            // The nested payload, sent to a mobileHref.
            JSONObject app = request.optJSONObject("app");
            List<String> biometrics = new ArrayList<>();
            JSONArray types = d.optJSONArray("biometricTypes");
            for (int i = 0; types != null && i < types.length(); i++) {
                biometrics.add(types.getString(i));
            }
            device = new EnrolledDevice(code, d.optString("id", null), d.optString("name", null), d.optString("type", null),
                    d.optString("pushToken", null), biometrics, app == null ? null : app.optString("id", null),
                    app == null ? null : app.optString("name", null));
        } else {
            // The flat payload, sent to the cloud's own enrollment URL.
            device = new EnrolledDevice(code, request.optString("deviceId", null), request.optString("deviceName", null),
                    request.optString("deviceType", null), request.optString("pushToken", null), Collections.emptyList(),
                    request.optString("appId", null), request.optString("appName", null));
        }
        enrollment.device = device;
        lastPushToken = device.pushToken;
        lastUser = enrollment.user;
        return json(200, "status", "success");
    }

    private Reply push(HttpExchange exchange, String method, String path, String body) throws JSONException {
        String id = path.substring(PUSH_PATH.length());
        PushRequest request = pushRequests.get(id);
        if (request != null && request.failing) {
            return new Reply(502, "text/plain", "");
        }
        // A status query still works after the answer; a second answer does not.
        if (request == null || request.isExpired() || (method.equals("POST") && request.answer != null)) {
            return expired();
        }
        String date = exchange.getRequestHeaders().getFirst("Date");
        if (!CloudAuth.dateIsCurrent(date, System.currentTimeMillis())
                || !CloudAuth.verify(exchange.getRequestHeaders().getFirst("Authorization"), id, request.pushToken, method, date, path, body)) {
            return json(401, "error", "unauthorized");
        }
        if (method.equals("GET")) {
            PushAnswer answer = request.answer;
            JSONObject status = new JSONObject()
                    .put("status", answer == null ? "pending" : answer.outcome)
                    .put("statusCode", 200)
                    .put("message", request.description)
                    .put("details", request.details);
            return new Reply(200, "application/json", status.toString());
        }
        JSONObject reply = new JSONObject(body);
        if (!id.equals(reply.getString("requestid"))) {
            return json(400, "error", "requestid");
        }
        String totp = reply.getJSONObject("verification").getString("TOTP");
        if (!CloudAuth.totpMatches(CloudAuth.key(id, request.pushToken), totp, System.currentTimeMillis())) {
            return json(401, "error", "totp");
        }
        String response = reply.has("response") ? reply.getString("response") : null;
        String outcome;
        if ("denied".equals(response)) {
            outcome = "denied";
        } else if (request.symbol != null) {
            outcome = request.symbol.equals(response) ? "accepted" : "wrong_symbol";
        } else {
            outcome = "accepted".equals(response) ? "accepted" : "denied";
        }
        request.answer = new PushAnswer(response, totp, outcome);
        return json(200, "status", outcome);
    }

    private Reply enrollmentPage() {
        UrlAccount account = new UrlAccount(randomSecret(), otpLength, timeInterval, System.currentTimeMillis() / 1000,
                pinControl, pinLength, failedWipe, timeout);
        urlAccounts.put(account.secretKey, account);
        Map<String, String> cookies = new LinkedHashMap<>();
        cookies.put("SecretKey", account.secretKey);
        cookies.put("OTPLength", String.valueOf(account.otpLength));
        cookies.put("TimeInterval", String.valueOf(account.timeInterval));
        cookies.put("PINControl", String.valueOf(account.pinControl));
        cookies.put("pinlength", String.valueOf(account.pinLength));
        cookies.put("failedwipe", String.valueOf(account.failedWipe));
        cookies.put("timeout", String.valueOf(account.timeout));
        cookies.put("ServerTime", String.valueOf(account.serverTime));
        cookies.putAll(cookieOverrides);
        Reply reply = new Reply(200, "text/html; charset=utf-8", "<html><body><p>Your account is ready.</p></body></html>");
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            reply.cookies.add(cookie.getKey() + "=" + cookie.getValue() + "; Path=/; Secure");
        }
        return reply;
    }

    private Reply postDeviceDetails(HttpExchange exchange, String body) {
        String secretKey = parsePairs(exchange.getRequestHeaders().getFirst("Cookie"), ";").get("SecretKey");
        UrlAccount account = secretKey == null ? null : urlAccounts.get(secretKey);
        if (account == null) {
            return new Reply(400, "text/html; charset=utf-8", "<html><body><p>Unknown account.</p></body></html>");
        }
        Map<String, String> fields = parsePairs(body, "&");
        deviceDetails.add(new DeviceDetails(account, fields));
        if (fields.get("PushToken") != null) {
            lastPushToken = fields.get("PushToken");
        }
        return new Reply(200, "text/html; charset=utf-8", "<html><body><p>Enrollment complete.</p></body></html>");
    }

    /** "a=1&b=2" (form-decoded) or "a=1; b=2" into a map. */
    private static Map<String, String> parsePairs(String text, String separator) {
        Map<String, String> pairs = new LinkedHashMap<>();
        if (text != null) {
            for (String pair : text.split(separator)) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2) {
                    pairs.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            separator.equals("&") ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : kv[1]);
                }
            }
        }
        return pairs;
    }

    private String randomText(String alphabet, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return text.toString();
    }

    /** 20 random bytes in Base32 (32 characters, no padding). */
    private String randomSecret() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte b : bytes) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                text.append(BASE32_ALPHABET.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        return text.toString();
    }

    /**
     * Starts the server (port from the first argument, else chosen by the OS), prints its base
     * URL and reads commands: "code" prints a saver otpauth URI for a new enrollment code,
     * "push [PAN|BPAN|SPAN]" prints a push payload for the device enrolled last, "quit" stops.
     */
    public static void main(String[] args) throws IOException {
        CloudServer server = new CloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("code")) {
                System.out.println(server.saverUri(server.issueEnrollmentCode()));
            } else if (words[0].equals("push")) {
                try {
                    System.out.println(server.createPush(words.length > 1 ? words[1].toUpperCase() : "PAN"));
                } catch (IllegalStateException e) {
                    System.out.println(e.getMessage());
                }
            } else if (words[0].equals("quit")) {
                break;
            } else if (!words[0].isEmpty()) {
                System.out.println("commands: code | push [PAN|BPAN|SPAN] | quit");
            }
        }
        server.close();
    }
}
