package secureauth.android.token;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** RFC 6238 passcodes (HMAC-SHA1), written apart from the app's code to check the passcodes it shows. */
public final class Rfc6238 {

    /** The passcode of the Base32 secret at the given time, zero-padded to the digits. */
    public static String passcode(String base32Secret, int period, int digits, long millis) {
        ByteBuffer key = ByteBuffer.allocate(base32Secret.length() * 5 / 8);
        long bits = 0;
        int count = 0;
        for (char c : base32Secret.toCharArray()) {
            bits = (bits << 5) | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            if ((count += 5) >= 8) {
                key.put((byte) (bits >> (count -= 8)));
            }
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.array(), "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 1000 / period).array());
            int binary = ByteBuffer.wrap(hash, hash[19] & 0xf, 4).getInt() & 0x7fffffff;
            return String.format("%0" + digits + "d", binary % (long) Math.pow(10, digits));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
