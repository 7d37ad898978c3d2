/*
 * Stores option values keyed by Option and feeds them into a digest. set stores a value and
 * returns this for chaining. get falls back to the option's default only when no entry exists, so
 * an explicitly stored null comes back as null. putAll replaces entries with an equal key, and
 * updateDigest walks the entries by index, letting each Option's Updater write its key bytes and
 * value.
 */
package app.option;

import java.security.MessageDigest;

import androidx.collection.SimpleArrayMap;
import com.bumptech.glide.util.CachedHashCodeArrayMap;

/**
 * Option-to-value map that is also a Key, so a set of options can be compared and digested.
 */
public final class Options implements Key {
    private final SimpleArrayMap<Option<?>, Object> values = new CachedHashCodeArrayMap<>();

    /**
     * Binds T so the stored Object can be cast to the type Option.update expects.
     */
    private static <T> void updateEntry(Option<T> option, Object value, MessageDigest messageDigest) {
        option.update((T) value, messageDigest);
    }

    public <T> Options set(Option<T> option, T value) {
        this.values.put(option, value);
        return this;
    }

    public <T> T get(Option<T> option) {
        return this.values.containsKey(option) ? (T) this.values.get(option) : option.getDefaultValue();
    }

    public void putAll(Options other) {
        this.values.putAll(other.values);
    }

    @Override
    public void updateDigest(MessageDigest messageDigest) {
        for (int i = 0; i < this.values.size(); i++) {
            updateEntry(this.values.keyAt(i), this.values.valueAt(i), messageDigest);
        }
    }

    public boolean equals(Object o) {
        if (o instanceof Options) {
            return this.values.equals(((Options) o).values);
        }
        return false;
    }

    public int hashCode() {
        return this.values.hashCode();
    }

    public String toString() {
        return "Options{values=" + this.values + '}';
    }
}
