package otp;

import app.hash.HashProvider;
import app.otp.TOTP;
import app.util2.Base32;

/**
 * The time-based passcode of an account, from its Base32 secret.
 */
public class OtpToken {

    private TOTP totp;
    private int period;
    private int digits;

    /**
     * A null, empty or malformed secret throws OtpException.
     */
    public OtpToken(String secret, int period, int digits, HashProvider hashProvider) throws OtpException {
        if (secret == null) {
            throw new OtpException("No secret", null);
        }

        byte[] key;

        try {
            key = Base32.decode(secret);
        } catch (Base32.DecodeException e) {
            throw new OtpException("Secret is not Base32", e);
        }

        if (key.length == 0) {
            throw new OtpException("Empty secret", null);
        }

        this.totp = new TOTP(key, period, digits, hashProvider);
        this.period = period;
        this.digits = digits;
    }

    public String getPasscode() {
        return totp.generate();
    }

    String getPasscode(long timeMillis) {
        return totp.generate(timeMillis);
    }

    /**
     * The number of digits of the passcode.
     */
    public int getDigits() {
        return digits;
    }

    public int getPeriod() {
        return period;
    }

}
