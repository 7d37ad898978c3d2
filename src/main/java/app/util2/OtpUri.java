/*
 * Wraps a parsed otpauth URI and exposes its label parts and query parameters as typed values.
 * parse returns an instance only when the scheme is otpauth, the authority is totp, and both the
 * label and the secret are non-empty; otherwise it returns null. Each accessor reads the stored
 * Uri when called. Numeric accessors fall back to fixed defaults when a value is missing or
 * unparsable. The label is split at its first colon into an issuer part and an account part.
 */
package app.util2;

import android.net.Uri;

public class OtpUri {
    private Uri uri;

    private OtpUri(Uri uri) {
        this.uri = uri;
    }

    private boolean isValidTotpUri() {
        String scheme = getScheme();
        String authority = getAuthority();
        String label = getLabel();
        // An opaque URI such as "mailto:x" has no query to read.
        String secret = uri.isHierarchical() ? getSecret() : null;
        return "otpauth".equals(scheme) && "totp".equals(authority)
                && !TextUtil.isEmpty(label)
                && !TextUtil.isEmpty(secret);
    }

    public static OtpUri parse(String uriString) {
        if (uriString == null) {
            return null;
        }

        OtpUri uri = new OtpUri(Uri.parse(uriString));

        if (uri.isValidTotpUri()) {
            return uri;
        }

        return null;
    }

    public String getAccountName() {
        String label = getLabel();

        if (label != null) {
            // The label "Issuer:alice" gives "alice" with surrounding spaces trimmed; a label with
            // no colon is returned whole.
            int i = label.indexOf(':');
            if (i != -1) {
                label = label.substring(i + 1).trim();
            }
        }

        return label;
    }

    public String getCloud() {
        return uri.getQueryParameter("cloud");
    }

    public String getMobileHref() {
        return uri.getQueryParameter("mobileHref");
    }

    public int getDigits() {
        String digits = uri.getQueryParameter("digits");
        // A missing or non-numeric digits value gives 6, while "digits=8" gives 8.
        return TextUtil.parseIntOr(digits, 6);
    }

    public String getEnrollmentCode() {
        return uri.getQueryParameter("enrollmentcode");
    }

    public String getIssuer() {
        String issuer = uri.getQueryParameter("issuer");

        // The issuer query parameter takes precedence. Only when it is absent is the untrimmed
        // text before the first colon used, and a label without a colon then yields null.
        if (issuer == null) {
            String label = getLabel();

            if (label != null) {
                int i = label.indexOf(':');
                if (i != -1) {
                    issuer = label.substring(0, i);
                }
            }
        }

        return issuer;
    }

    public String getLabel() {
        String path = uri.getPath();
        if (path != null && path.startsWith("/")) {
            return path.substring(1);
        } else {
            return path;
        }
    }

    public int getPeriod() {
        // Saver mode raises the default from 30 to 60 seconds, and an explicit period overrides
        // either default.
        int defaultSeconds = isSaver() ? 60 : 30;
        String seconds = uri.getQueryParameter("period");
        return TextUtil.parseIntOr(seconds, defaultSeconds);
    }

    public int getFailedWipe() {
        return TextUtil.parseIntOr(uri.getQueryParameter("failedwipe"), 10);
    }

    public int getPinLength() {
        return TextUtil.parseIntOr(uri.getQueryParameter("pinlength"), 0);
    }

    public boolean isPinRequired() {
        return "true".equals(uri.getQueryParameter("pin"));
    }

    public int getTimeout() {
        return TextUtil.parseIntOr(uri.getQueryParameter("timeout"), 120);
    }

    public String getScheme() {
        String scheme = uri.getScheme();
        return scheme != null ? scheme.toLowerCase() : scheme;
    }

    public String getSecret() {
        return uri.getQueryParameter("secret");
    }

    public long getServerTime() {
        return TextUtil.parseLongOr(uri.getQueryParameter("servertime"), 0);
    }

    public String getAuthority() {
        String auth = uri.getAuthority();
        return auth != null ? auth.toLowerCase() : auth;
    }

    public boolean isSaver() {
        String saver = uri.getQueryParameter("saver");
        // Only the exact value "1" turns saver mode on; "true" or "yes" do not.
        return saver != null && saver.equals("1");
    }

}
