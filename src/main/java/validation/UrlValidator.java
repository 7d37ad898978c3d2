package validation;

import app.util2.OtpUri;

public class UrlValidator {

    /**
     * Accepts exactly the text the QR enrollment task can use: a TOTP URI that OtpUri.parse
     * accepts. Null gives false.
     */
    public static boolean isValid(String url) {
        return OtpUri.parse(url) != null;
    }
}
