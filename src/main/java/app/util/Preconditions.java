/*
 * Static argument, state and null checks that return the checked value where one applies, or else
 * throw the matching unchecked exception.
 */
package app.util;

import java.util.Objects;

public final class Preconditions {
	public static void checkArgument(boolean isValid) {
    if (!isValid) {
      throw new IllegalArgumentException();
    }
	}
	/**
	 * String.valueOf turns a null message object into the text "null".
	 */
	public static void checkArgumentWithMessage(boolean isValid, Object errorMessageObject) {
    if (!isValid) {
      throw new IllegalArgumentException(String.valueOf(errorMessageObject));
    }
	}
	public static int checkNonNegative(int value) {
    if (value < 0) {
      throw new IllegalArgumentException();
    } else {
      return value;
    }
	}
	/**
	 * Throws NullPointerException without a message on null.
	 */
	public static <T> T checkNotNull(T object) {
    return Objects.requireNonNull(object);
	}
	public static String checkNotEmpty(String string) {
    // Whitespace-only strings such as " " pass; only null and zero length fail.
    if (string == null || string.isEmpty()) {
      throw new IllegalArgumentException("Must not be null or empty");
    } else {
      return string;
    }
	}
	public static <T> T checkNotNullWithMessage(T object, Object errorMessageObject) {
    if (object == null) {
      throw new NullPointerException(String.valueOf(errorMessageObject));
    } else {
      return object;
    }
	}
  public static void checkState(boolean expression) {
    // Passes a null message, so the thrown exception has no detail text.
    checkStateWithMessage(expression, null);
  }
	public static void checkStateWithMessage(boolean expression, String errorMessage) {
    if (!expression) {
      throw new IllegalStateException(errorMessage);
    }
	}
}
