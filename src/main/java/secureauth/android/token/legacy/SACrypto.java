/*
 * Bridges Java to native code loaded from two shared libraries, exposing static encrypt, decrypt
 * and HMAC calls, plus an instance helper that decrypts with a per-object iteration count.
 */
package secureauth.android.token.legacy;

import app.util2.Logger;

public class SACrypto {
    private static final String TAG = SACrypto.class.getSimpleName();

    private int iterations = 10000;

    static {
        // A failed load is only logged, so the class still initializes, and each native call then
        // throws UnsatisfiedLinkError.
        try
        {
            System.loadLibrary("ccmcrypto");
            System.loadLibrary("sacrypto");
        }
        catch(UnsatisfiedLinkError e)
        {
            Logger.logErrorWithThrowable(TAG, "failed to load static library", e);
        }
    }

    public static native byte[] encrypt(byte[] data, byte[] passPhrase, int iterationCount);
    public static native byte[] decrypt(byte[] encryptedData, byte[] passPhrase, int iterationCount);
    public static native byte[] createHMACSHA1(byte[] data, byte[] key);
    public static native byte[] createHMACSHA256(byte[] data, byte[] key);

    public byte[] decryptDefault(byte[] data, byte[] passPhrase) {
        return decrypt(data, passPhrase, this.iterations);
    }

    public void setIterations(int iterations) {
        this.iterations = iterations;
    }
}
