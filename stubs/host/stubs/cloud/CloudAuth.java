// Stands in for the cloud's side of app/cloud/CloudApi's security: the HMAC-signed Basic
// Authorization header, the Date header and the push TOTP (RFC 6238, HMAC-SHA1, 60 s, 8 digits).
package stubs.cloud;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class CloudAuth {
    /** How far a request's Date header may be from the server's clock. */
    public static final long DATE_SKEW_MILLIS = 5 * 60 * 1000;
    public static final int TOTP_PERIOD_SECONDS = 60;
    public static final int TOTP_DIGITS = 8;

    // The fixed key that CloudApi derives every signing key with.
    private static final String DERIVATION_KEY_HEX = "384f3539326c7553386a4e4e7878357955673652576754463746775176365979457147723064673167324141503579584653666b39787a6559493837414e4853";

    private CloudAuth() {
    }

    /**
     * The key of a request: HMAC-SHA256 under the fixed key of lower(id + secret). id is the
     * enrollment code or push request id, secret the QR secret or the device's push token.
     */
    public static byte[] key(String id, String secret) {
        return hmac("HmacSHA256", hex(DERIVATION_KEY_HEX), (id + secret).toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The Authorization value a request must carry: "Basic " + Base64(id + ":" + Base64(signature))
     * over method, date, id, path and, for POST only, the body, joined by the line separator.
     */
    public static String authorization(String id, String secret, String method, String date, String path, String body) {
        String nl = System.getProperty("line.separator");
        StringBuilder text = new StringBuilder(method).append(nl).append(date).append(nl).append(id).append(nl).append(path);
        if ("POST".equals(method)) {
            text.append(nl);
            if (body != null) {
                text.append(body);
            }
        }
        String signature = base64(hmac("HmacSHA256", key(id, secret), text.toString().getBytes(StandardCharsets.UTF_8)));
        return "Basic " + base64((id + ":" + signature).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * True when the header is exactly the one authorization() gives for these values.
     */
    public static boolean verify(String header, String id, String secret, String method, String date, String path, String body) {
        if (header == null || date == null) {
            return false;
        }
        byte[] expected = authorization(id, secret, method, date, path, body).getBytes(StandardCharsets.UTF_8);
        return MessageDigest.isEqual(expected, header.getBytes(StandardCharsets.UTF_8));
    }

    /** A Date header value for the given time, in CloudApi's format. */
    public static String formatDate(long millis) {
        return dateFormat().format(new java.util.Date(millis));
    }

    /** True when the Date header parses and lies within DATE_SKEW_MILLIS of now. */
    public static boolean dateIsCurrent(String date, long nowMillis) {
        if (date == null) {
            return false;
        }
        try {
            return Math.abs(nowMillis - dateFormat().parse(date).getTime()) <= DATE_SKEW_MILLIS;
        } catch (ParseException e) {
            return false;
        }
    }

    /** The TOTP of the period that holds the given time. */
    public static String totp(byte[] key, long timeMillis) {
        long counter = timeMillis / 1000 / TOTP_PERIOD_SECONDS;
        byte[] message = new byte[8];
        for (int i = 7; i >= 0; i--) {
            message[i] = (byte) counter;
            counter >>>= 8;
        }
        byte[] hash = hmac("HmacSHA1", key, message);
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        return String.format(Locale.US, "%0" + TOTP_DIGITS + "d", binary % 100000000L);
    }

    /** True when the code is the TOTP of now or of the period just before or after. */
    public static boolean totpMatches(byte[] key, String code, long nowMillis) {
        if (code == null) {
            return false;
        }
        for (int step = -1; step <= 1; step++) {
            if (totp(key, nowMillis + step * TOTP_PERIOD_SECONDS * 1000L).equals(code)) {
                return true;
            }
        }
        return false;
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static byte[] hmac(String algorithm, byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static byte[] hex(String s) {
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
