package app.otp;

import java.util.Locale;

/**
 * RFC 6238 time-based one-time password over the given key, period and number of digits.
 */
public class TOTP {

    /**
     * The HMAC the passcode is computed with.
     */
    public interface Mode {
        byte[] hmac(byte[] key, byte[] data);
    }

    private byte[] key;
    private int period;
    private int digits;
    private Mode mode;

    public TOTP(byte[] key, int periodSeconds, int digits, Mode mode) {
        this.key = key;
        this.period = periodSeconds;
        this.digits = digits;
        this.mode = mode;
    }

    /**
     * The passcode of the current period.
     */
    public String generate() {
        return generate(System.currentTimeMillis());
    }

    /**
     * The passcode of the period that holds the given time (milliseconds since the epoch).
     */
    public String generate(long timeMillis) {
        long counter = timeMillis / 1000 / period;

        byte[] message = new byte[8];
        for (int i = 7; i >= 0; i--) {
            message[i] = (byte) counter;
            counter >>>= 8;
        }

        byte[] hash = mode.hmac(key, message);

        // Dynamic truncation (RFC 4226 5.3).
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24)
                | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8)
                | (hash[offset + 3] & 0xff);

        long otp = binary % (long) Math.pow(10, digits);

        return String.format(Locale.US, "%0" + digits + "d", otp);
    }

}
