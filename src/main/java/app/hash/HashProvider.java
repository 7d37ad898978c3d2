package app.hash;

import app.otp.TOTP;
import app.util2.HashUtil;

/**
 * HMAC-SHA1, the hash of RFC 6238's default mode.
 */
public class HashProvider implements TOTP.Mode {

    @Override
    public byte[] hmac(byte[] key, byte[] data) {
        return HashUtil.hmacSha1(key, data);
    }

}
