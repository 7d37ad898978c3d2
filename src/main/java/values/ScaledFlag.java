/*
 * An immutable pair of a float scale and an on/off flag, equal and hashed by both fields. The
 * nested builder creates instances starting from scale 0.5 with the flag off.
 */
package values;

import app.common.HashUtils;

import javax.annotation.concurrent.Immutable;

@Immutable
public class ScaledFlag {
    private final float scale;
    private final boolean enabled;

    private ScaledFlag(float scale, boolean enabled) {
        this.scale = scale;
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) { return true; }
        if (!(o instanceof ScaledFlag)) { return false; }
        ScaledFlag that = (ScaledFlag) o;
        // Unlike ==, Float.compare counts NaN equal to NaN and tells 0.0f from -0.0f. Equality
        // therefore follows the boxed Float.equals rule.
        return (java.lang.Float.compare(scale, that.scale) == 0)
                && (enabled == that.enabled);
    }

    @Override
    public int hashCode() {
        return HashUtils.hash(scale, enabled);
    }

    public static class ScaledFlagBuilder {
        private float scale = 0.5f;
        private boolean enabled = false;

        public ScaledFlagBuilder() {}

        public ScaledFlag build() {
            return new ScaledFlag(scale, enabled);
        }
    }
}
