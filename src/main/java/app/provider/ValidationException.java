/*
 * Checked exception whose two constructors pass the detail message through
 * Preconditions.checkNotEmpty, so a null or empty message is rejected before Exception sees it.
 */
package app.provider;

import com.google.android.gms.common.internal.Preconditions;

public class ValidationException extends Exception {
    public ValidationException(String msg) {
        super(Preconditions.checkNotEmpty(msg, "Detail message must not be empty"));
    }

    public ValidationException(String msg, Throwable cause) {
        super(Preconditions.checkNotEmpty(msg, "Detail message must not be empty"), cause);
    }
}
