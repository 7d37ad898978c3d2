/*
 * Cache key contract: value equality, plus writing identifying bytes into a MessageDigest, with a
 * shared UTF-8 charset.
 */
package app.option;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public interface Key {
    boolean equals(Object obj);

    int hashCode();

    void updateDigest(MessageDigest messageDigest);

    public static final Charset UTF8 = Charset.forName("UTF-8");
}
