/*
 * Small string and byte helpers: Base64 without line breaks, UTF-8 encoding, hex decoding, and
 * int, long and boolean parsing with caller-supplied fallbacks. Most helpers return null or the
 * given default for null or malformed input rather than throwing.
 */
package app.util2;

import android.util.Base64;

import java.nio.charset.Charset;

public final class TextUtil {

    public static String base64Encode(byte[] data) {
        if (data != null) {
            // NO_WRAP keeps the output on a single line with no trailing newline.
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } else {
            return null;
        }
    }

    public static byte[] utf8Bytes(String string) {
        if (string != null) {
            return string.getBytes(Charset.forName("UTF-8"));
        } else {
            return null;
        }
    }

    public static String lineSeparator() {
        try {
            // If reading the property throws, for example a SecurityException, "\n" is used
            // instead.
            return System.getProperty("line.separator");
        } catch (Exception e) {
            return "\n";
        }
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static boolean isEmpty(String string) {
        return string == null || string.isEmpty();
    }

    public static boolean parseBooleanOr(String string, boolean def) {
        // Only "true" in any letter case yields true. Every other value returns def, so
        // parseBooleanOr("false", true) is true.
        if (string != null && string.equalsIgnoreCase("true")) {
            return true;
        } else {
            return def;
        }
    }


    public static byte[] hexToBytes(String s) {
        byte[] bytes;
        int length;
        if (s != null) {
            length = s.length();
            // An odd length rounds up: 3 hex digits need 2 bytes. Left-padding with "0" makes
            // "abc" read as "0abc", giving 0x0A and 0xBC. The loop bound uses the unpadded length,
            // which still reaches the last pair.
            bytes = new byte[length / 2 + (length % 2)];
            if (length % 2 == 1) {
                s = "0" + s;  // Padding
            }
            for (int i = 0; i < length; i += 2) {
                // Non-hex characters are not rejected; Character.digit returns -1 for them, and
                // that value enters the sum.
                bytes[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                        + Character.digit(s.charAt(i + 1), 16));
            }
        } else {
            bytes = null;
        }

        return bytes;
    }

    @SuppressWarnings("SameParameterValue")
    public static int parseIntOr(String value, int defaultValue) {
        try {
            // Null, blank, non-numeric or out-of-range text throws NumberFormatException, which is
            // caught and replaced by the default.
            return Integer.parseInt(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long parseLongOr(String value, long defaultValue) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String repeat(String s, int n) {
        StringBuilder result = new StringBuilder();
        // A count of zero or less returns an empty string.
        while (n-- > 0) {
            result.append(s);
        }
        return result.toString();
    }
}
