package app.common;

import java.util.Arrays;

/**
 * Null-safe equality and hashing over several values, for equals and hashCode implementations.
 */
public final class HashUtils {

    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }
}
