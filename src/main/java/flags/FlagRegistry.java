/*
 * Collects registered flags in a list. register only appends, so a flag registered twice appears
 * twice.
 */
package flags;

import java.util.ArrayList;
import java.util.Collection;

public class FlagRegistry {

    private final Collection<Flag> flags = new ArrayList<>();

    public FlagRegistry() {
        new ArrayList<>();
        new ArrayList<>();
    }

    public final void register(Flag flag) {
        flags.add(flag);
    }

}
