/*
 * Computes an HMAC-SHA1 of data under key by delegating to SACrypto, passing data first and key
 * second.
 */
package app.support;

import secureauth.android.token.legacy.SACrypto;

/**
 * Hmac helper class
 */
public class HmacUtil
{
    public static byte[] hmacSha1(byte[] data, byte[] key)
    {
        return SACrypto.createHMACSHA1(data, key);
    }
}
