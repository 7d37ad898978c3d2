/*
 * Validation exception whose message must be non-empty and whose code must not be 0. Both checks
 * run in the constructors, so a bad message or a zero code throws IllegalArgumentException instead
 * of creating the exception. The code is checked but not stored.
 */
package app.mlkit;

import com.google.android.gms.common.internal.Preconditions;

import app.provider.ValidationException;

public class FirebaseMlException extends ValidationException {

    public FirebaseMlException(String message, int code) {
        super(Preconditions.checkNotEmpty(message, "Provided message must not be empty."));
        Preconditions.checkArgument(code != 0, "A FirebaseMLException should never be thrown for OK");
    }

    public FirebaseMlException(String message, int code, Throwable cause) {
        super(Preconditions.checkNotEmpty(message, "Provided message must not be empty."), cause);
        Preconditions.checkArgument(code != 0, "A FirebaseMLException should never be thrown for OK");
    }
}
