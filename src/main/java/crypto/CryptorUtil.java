/*
 * Static helpers around one keystore key with the alias "Authenticate" and the SecurePrefs of the
 * same alias. isAuthenticated loads the key and proves it usable by encrypting a fixed string; a
 * missing or failing key leads to a new key being created and the stored session id being cleared.
 * encrypt and decrypt run AesCryptor in AES/GCM/NoPadding with that key. They let only
 * NotAuthenticatedException escape and return null for other failures. encrypt retries once with a
 * newly created key when loading fails for another reason.
 */
package crypto;

import android.content.Context;

import java.security.InvalidKeyException;
import java.security.Key;

import app.util2.Logger;

public class CryptorUtil {

    /**
     * Implemented by SecurePrefs, whose clear removes only the stored session id.
     */
    public interface Clearable {
        void clear();
    }

    /**
     * Returns true when the key exists and a test encryption does not throw.
     * NotAuthenticatedException gives false. A null key, or any other InvalidKeyException, goes to
     * createKeyAndCheckIfAuthenticated, which also clears securePrefs.
     */
    public static boolean isAuthenticated(Context context, Clearable securePrefs) {
        Logger.logDebug("CryptorUtil", "isAuthenticated");

        Key key = null;
        boolean isAuth = false;

        try {
            Logger.logDebug("CryptorUtil", "load key");

            key = new KeyWrapper(context).alias("Authenticate").load();

            if (key == null) {
                Logger.logDebug("CryptorUtil", "key is null");

                isAuth = createKeyAndCheckIfAuthenticated(context, securePrefs);

            } else {
                Logger.logDebug("CryptorUtil", "test key");

                AesCryptor cryptor = new AesCryptor("AES/GCM/NoPadding", key);
                // The ciphertext is discarded; only whether encrypt throws matters. Non-key cipher
                // errors make encrypt return null rather than throw, so they still leave isAuth
                // true.
                cryptor.encrypt("Authenticate", null);
                isAuth = true;
            }
        } catch (InvalidKeyException e) {
            Logger.logDebug("CryptorUtil", "InvalidKeyException");

            if (e instanceof NotAuthenticatedException) {
                isAuth = false;
            } else {
                isAuth = createKeyAndCheckIfAuthenticated(context, securePrefs);
            }
        }

        return isAuth;
    }

    /**
     * Starts from true, so every outcome except NotAuthenticatedException returns true. That
     * includes the case where the first creation fails and a legacy key is created, even if that
     * also fails. securePrefs is cleared on every path.
     */
    private static boolean createKeyAndCheckIfAuthenticated(Context context, Clearable securePrefs) {
        Logger.logDebug("CryptorUtil", "createKeyAndCheckIfAuthenticated");
        boolean isAuth = true;

        try {
            AesCryptor cryptor = createCryptor(context);
            cryptor.encrypt("Authenticate", null);

            isAuth = true;
        } catch (InvalidKeyException ex) {
            Logger.logDebug("CryptorUtil", "InvalidKeyException");


            if (ex instanceof NotAuthenticatedException) {
                Logger.logDebug("CryptorUtil", "NotAuthenticatedException");
                isAuth = false;
            } else {
                try {
                    // legacy support
                    createKey(context, true);
                } catch (InvalidKeyException keyException) {
                    Logger.logErrorWithThrowable("CryptorUtil", "failed to create legacy key", keyException);
                }
            }
        }

        securePrefs.clear();

        return isAuth;
    }

    private static AesCryptor createCryptor(Context context) throws InvalidKeyException {
        Logger.logDebug("CryptorUtil", "createCryptor");

        Key key = createKey(context, false);
        return new AesCryptor("AES/GCM/NoPadding", key);
    }

    /**
     * Creates the key under the same alias that isAuthenticated and loadCryptor read back.
     */
    private static Key createKey(Context context, boolean legacy) throws InvalidKeyException {
        return new KeyWrapper(context).alias("Authenticate").legacy(legacy).create();
    }

    /**
     * Unlike createCryptor, this loads the existing key rather than creating one.
     */
    private static AesCryptor loadCryptor(Context context) throws InvalidKeyException {
        Logger.logDebug("CryptorUtil", "loadCryptor");

        KeyWrapper keyWrapper = new KeyWrapper(context).alias("Authenticate");
        Key key = keyWrapper.load();
        return new AesCryptor("AES/GCM/NoPadding", key);
    }

    /**
     * Rethrows only NotAuthenticatedException. Any other InvalidKeyException returns normally, so
     * the caller goes on to its fallback.
     */
    private static void handleKeyException(InvalidKeyException e) throws NotAuthenticatedException {
        Logger.logDebug("CryptorUtil", "InvalidKeyException");

        if (e instanceof NotAuthenticatedException) {
            // We only want to catch this one type
            Logger.logDebug("CryptorUtil", "NotAuthenticatedException");
            throw (NotAuthenticatedException) e;
        }
    }

    public static void clearAuth(Context context) {
        // This drops the session id but leaves the stored key and auth state in place.
        SecurePrefs.forAlias(context, "Authenticate").clear();
    }

    public static boolean hasAuthKey(Context context) {
        // True only when the stored key equals SecurePrefs' fixed seed bytes, not merely when some
        // key is stored.
        return SecurePrefs.forAlias(context, "Authenticate").hasStoredKey();
    }

    /**
     * 0 when no session has been saved.
     */
    public static long getSessionId(Context context) {
        return SecurePrefs.forAlias(context, "Authenticate").getSessionId();
    }

    /**
     * Returns "iv:ciphertext" text with an IV the Cipher generates. Null data or a non-key failure
     * gives null. A NotAuthenticatedException from either attempt is thrown.
     */
    public static String encrypt(Context context, String data) throws NotAuthenticatedException {
        Logger.logDebug("CryptorUtil", "encrypt");

        String encrypted = null;

        if (data != null) {
            try {
                AesCryptor cryptor = loadCryptor(context);
                encrypted = cryptor.encrypt(data, null);
            } catch (InvalidKeyException e) {
                handleKeyException(e);

                try {
                    AesCryptor cryptor = createCryptor(context);
                    encrypted = cryptor.encrypt(data, null);
                } catch (InvalidKeyException ex) {
                    handleKeyException(ex);
                }

            }
        }

        return encrypted;
    }

    /**
     * SecurePrefs.getKey gives null when the auth state is 1 and the stored key bytes otherwise.
     * AesCryptor.decrypt uses them only for data without an embedded IV. Non-authentication key
     * failures return null with no retry.
     */
    public static String decrypt(Context context, String data) throws NotAuthenticatedException {
        Logger.logDebug("CryptorUtil", "decrypt");

        String decrypted = null;

        if (data != null) {
            try {
                AesCryptor aesCryptor = loadCryptor(context);
                SecurePrefs securePrefs = SecurePrefs.forAlias(context, "Authenticate");

                byte[] iv = securePrefs.getKey();

                decrypted = aesCryptor.decrypt(data, iv);
            } catch (InvalidKeyException e) {
                handleKeyException(e);
            }
        }

        return decrypted;
    }

}
