/*
 * Prefix checks for message paths. Each returns false for null and true for any path starting with
 * its prefix, e.g. "/sync_accounts/1".
 */
package wear;

public final class WearPaths {

    public static boolean isP2aNotify(String path) {
        return path != null && path.startsWith("/p2anotify");
    }

    public static boolean isP2aReply(String path) {
        return path != null && path.startsWith("/p2areply");
    }

    public static boolean isSyncAccounts(String path) {
        return path != null && path.startsWith("/sync_accounts");
    }

}
