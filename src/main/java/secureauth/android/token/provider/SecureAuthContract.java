/*
 * Defines the provider authority and account URIs, and reads a row id back out of a URI.
 */
package secureauth.android.token.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class SecureAuthContract {
    public static final String CONTENT_AUTHORITY = "com.secureauth.authenticate.cn";
    public static final Uri CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    public static class UriUtils {
        public static String getIdFromUri(Uri uri) {
            String id = null;

            if (uri.getPathSegments().size() > 1) {
                id = uri.getPathSegments().get(1);
            }

            return id;
        }
    }

    public static class Accounts extends UriUtils implements BaseColumns {
        public static final Uri CONTENT_URI = SecureAuthContract.CONTENT_URI.buildUpon().appendPath("accounts").build();

        public static Uri withId(long id) {
            return CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
        }
    }
}
