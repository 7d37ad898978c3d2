/*
 * Computes HMAC-SHA1 or HMAC-SHA256 tags through the JCA Mac API. Both public methods delegate to
 * one helper that obtains and keys a fresh Mac on each call, so no Mac state is shared between
 * calls.
 */
package app.util2;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HashUtil {
    public static byte[] hmacSha1(byte[] key, byte[] data) {
        return hmac("HmacSHA1", key, data);
    }

    public static byte[] hmacSha256(byte[] key, byte[] data) {
        return hmac("HmacSHA256", key, data);
    }


    private static byte[] hmac(String algorithm, byte[] key, byte[] data) {
        Mac hmac = null;
        try {
            hmac = Mac.getInstance(algorithm);
            SecretKeySpec keySpec = new SecretKeySpec(key, hmac.getAlgorithm());
            hmac.init(keySpec);
            return hmac.doFinal(data);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            Logger.logErrorWithThrowable("HashUtil", "Failed to create hash", e);
        }
        return null;
    }

}
