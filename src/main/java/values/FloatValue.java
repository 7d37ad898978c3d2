/*
 * An immutable value object wrapping one float, compared and hashed by that float. Instances come
 * from the nested builder, whose default scale is 0.5.
 */
package values;

import app.common.HashUtils;

import javax.annotation.concurrent.Immutable;

@Immutable
public class FloatValue {
    private final float scale;

    private FloatValue(float scale) {
        this.scale = scale;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) { return true; }
        if (!(o instanceof FloatValue)) { return false; }
        FloatValue that = (FloatValue) o;
        // Primitive == counts 0.0f and -0.0f as equal and NaN as unequal to itself, so a NaN
        // instance is equal only to itself, through the identity check.
        return (scale == that.scale);
    }

    @Override
    public int hashCode() {
        return HashUtils.hash(scale);
    }

    public static class FloatValueBuilder {
        private float scale = 0.5f;

        public FloatValueBuilder() {}

        public FloatValue build() {
            return new FloatValue(scale);
        }
    }
}
