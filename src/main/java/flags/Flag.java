/*
 * Deprecated flag base whose constructor stores the value and registers each new flag in the
 * shared FlagRegistry; BooleanFlag is its one concrete kind.
 */
package flags;

@Deprecated
public abstract class Flag<T> {

    private final T value;

    private Flag(int source, String name, T value) {
        this.value = value;
        FlagManager.getRegistry().register(this);
    }

    @Deprecated
    public static BooleanFlag create(int source, String name, Boolean value) {
        return new BooleanFlag(source, name, value);
    }

    @Deprecated
    public static class BooleanFlag extends Flag<Boolean> {
        public BooleanFlag(int source, String name, Boolean value) {
            super(source, name, value);
        }
    }

}
