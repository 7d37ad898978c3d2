/*
 * Holds an int value and two flags that cannot change after construction, and are made only
 * through the nested Builder. The Builder has no setters, so every built instance has value 1 and
 * both flags false. Equality and hash code both read all three fields.
 */
package app.config;

import com.google.android.gms.common.internal.Objects;

public class ConfigOptions {

    private final int value;
    private final boolean enabled;
    private final boolean strict;

    private ConfigOptions(int value, boolean enabled, boolean strict) {
        this.value = value;
        this.enabled = enabled;
        this.strict = strict;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;

        if (!(o instanceof ConfigOptions)) {
            return false;
        }

        ConfigOptions other = (ConfigOptions) o;

        return other.value == this.value
                && other.strict == this.strict
                && other.enabled == this.enabled;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so options that are equal always hash
        // alike.
        return Objects.hashCode(value, strict, enabled);
    }

    public static class Builder {

        private int value = 1;
        private boolean enabled = false;
        private boolean strict = false;

        public Builder() {
        }

        public ConfigOptions build() {
            return new ConfigOptions(value, enabled, strict);
        }

    }

}
