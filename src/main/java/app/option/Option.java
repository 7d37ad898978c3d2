/*
 * A named option with an optional default value and an Updater that writes a value for the option
 * into a MessageDigest. Identity rests only on the key string: equals and hashCode ignore the
 * default and the updater, so two options built with the same key replace each other in an Options
 * map. update hands the updater the UTF-8 key bytes, which are computed once and cached.
 */
package app.option;

import java.security.MessageDigest;

import app.util.Preconditions;

public final class Option<T> {
    /**
     * Shared no-op updater, so options made with keyOnly or withDefault add nothing to a digest.
     */
    private static final Updater<Object> EMPTY_UPDATER = new Updater<Object>() {
        @Override
        public void update(byte[] keyBytes, Object value, MessageDigest messageDigest) {
        }
    };
    private final T defaultValue;
    /**
     * volatile lets a cached array written by one thread be seen by others; two racing threads
     * just compute equal bytes.
     */
    private volatile byte[] keyBytes;
    private final String key;
    private final Updater<T> updater;

    public interface Updater<T> {
        void update(byte[] keyBytes, T value, MessageDigest messageDigest);
    }

    private Option(String key, T defaultValue, Updater<T> updater) {
        this.key = Preconditions.checkNotEmpty(key);
        this.defaultValue = defaultValue;
        this.updater = Preconditions.checkNotNull(updater);
    }

    /**
     * The default is null here, so Options.get returns null for an option that was never set.
     */
    public static <T> Option<T> keyOnly(String id) {
        return new Option(id, null, emptyUpdater());
    }

    public static <T> Option<T> withDefault(String id, T defaultValue) {
        return new Option(id, defaultValue, emptyUpdater());
    }

    public static <T> Option<T> create(String id, T defaultValue, Updater<T> updater) {
        return new Option(id, defaultValue, updater);
    }

    public T getDefaultValue() {
        return this.defaultValue;
    }

    public boolean equals(Object o) {
        if (o instanceof Option) {
            return this.key.equals(((Option) o).key);
        }
        return false;
    }

    public int hashCode() {
        return this.key.hashCode();
    }

    public String toString() {
        return "Option{key='" + this.key + '\'' + '}';
    }

    private byte[] getKeyBytes() {
        if (this.keyBytes == null) {
            this.keyBytes = this.key.getBytes(Key.UTF8);
        }
        return this.keyBytes;
    }

    public void update(T value, MessageDigest messageDigest) {
        this.updater.update(getKeyBytes(), value, messageDigest);
    }

    /**
     * One shared instance can serve every T because it never reads the value.
     */
    private static <T> Updater<T> emptyUpdater() {
        return (Updater<T>) EMPTY_UPDATER;
    }
}
