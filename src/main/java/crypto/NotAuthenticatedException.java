package crypto;

import java.security.InvalidKeyException;

/**
 * The key refused to work because the user has not authenticated with the device credential
 * recently enough. AesCryptor raises it in place of the keystore's UserNotAuthenticatedException.
 */
public class NotAuthenticatedException extends InvalidKeyException {

    public NotAuthenticatedException(Throwable cause) {
        super(cause);
    }

}
