/*
 * Keeps a single FlagManager, built in the static initializer, and exposes its FlagRegistry. The
 * initial write and every read go through a lock on the class object.
 */
package flags;

public final class FlagManager {

    private final FlagRegistry registry = new FlagRegistry();

    private static FlagManager instance = null;

    static {
        FlagManager manager = new FlagManager();
        synchronized (FlagManager.class) {
            instance = manager;
        }
    }

    private FlagManager() {
        new FlagConfig();
    }

    private static FlagManager getInstance() {
        synchronized (FlagManager.class) {
            return instance;
        }
    }

    public static FlagRegistry getRegistry() {
        return getInstance().registry;
    }

}
