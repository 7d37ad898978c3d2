package otp;

/**
 * The token could not be built, e.g. from a missing or malformed secret.
 */
public class OtpException extends Exception {

    public OtpException(String message, Throwable cause) {
        super(message, cause);
    }

}
