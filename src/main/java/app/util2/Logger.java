/*
 * Static logging facade over android.util.Log. It shares two pieces of global state: an on/off
 * switch and one tag. The switch starts false, so every public method drops its message until
 * configure enables logging. The object variants use the argument's simple class name as the
 * source name. All output is formatted as the name, a colon, a tab, and then the message.
 */
package app.util2;

import android.util.Log;

public class Logger {

    /**
     * The default tag comes from the fixed name through buildTag, giving "SA-AUTH".
     */
    private static String tag = buildTag("AUTH");

    private static boolean enabled;

    public static void logDebugForObject(Object object, String message) {
        if (enabled) {
            String name = object.getClass().getSimpleName();
            logDebug(name, message);
        }
    }

    public static void logDebug(String name, String message) {
        if (enabled) {
            Log.d(tag, formatMessage(name, message));
        }
    }

    public static void logDebugWithThrowable(String name, String message, Throwable throwable) {
        if (enabled) {
            Log.d(tag, formatMessage(name, message), throwable);
        }
    }

    public static void logErrorForObject(Object object, String message) {
        if (enabled) {
            String name = object.getClass().getSimpleName();
            logError(name, message);
        }
    }

    public static void logErrorForObjectWithThrowable(Object object, String message,
            Throwable throwable) {
        if (enabled) {
            String name = object.getClass().getSimpleName();
            logErrorWithThrowable(name, message, throwable);
        }
    }

    public static void logError(String name, String message) {
        if (enabled) {
            Log.e(tag, formatMessage(name, message));
        }
    }

    public static void logErrorWithThrowable(String name, String message, Throwable throwable) {
        if (enabled) {
            Log.e(tag, formatMessage(name, message), throwable);
        }
    }

    public static void logInfoForObject(Object object, String message) {
        if (enabled) {
            String name = object.getClass().getSimpleName();
            logInfo(name, message);
        }
    }

    public static void logInfo(String name, String message) {
        if (enabled) {
            Log.i(tag, formatMessage(name, message));
        }
    }

    private static String formatMessage(String name, String message) {
        // For example, the name "Foo" and the message "started" produce "Foo:\tstarted".
        return name + ":" + "\t" + message;
    }

    public static void configure(boolean isEnabled, String tagName) {
        enabled = isEnabled;
        // The tag is replaced on every call, and it is rebuilt with the "SA-" prefix and the
        // length cap.
        tag = buildTag(tagName);
    }

    private static String buildTag(String name) {
        String tag = "SA-" + name;
        // Android limits log tags to 23 characters on older releases. Longer tags are cut to their
        // first 22 characters, so a 25-character name (28 with the prefix) keeps "SA-" plus 19
        // characters.
        if (tag.length() > 23) {
            tag = tag.substring(0, 22);
        }
        return tag;
    }

}
