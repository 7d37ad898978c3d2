/*
 * Reads a typed value from a Bundle with a fallback, and writes one value under the key "value"
 * using a put method chosen by its runtime class.
 */
package app.measurement;

import android.os.Bundle;

public final class BundleValues {
  public static <T> T getValue(Bundle bundle, String key, Class<T> type, T defaultValue) {
    Object raw = bundle.get(key);
    if (raw == null) {
      return defaultValue;
    } else if (type.isAssignableFrom(raw.getClass())) {
        return type.cast(raw);
    } else {
      throw new IllegalStateException(String.format("Invalid conditional user property field type. '%s' expected [%s] but was [%s]", new Object[] { key, type.getCanonicalName(), raw.getClass().getCanonicalName() }));
    }
  }
  
  public static void putValue(Bundle bundle, Object value) {
    if ((value instanceof Double)) {
      bundle.putDouble("value", ((Double)value).doubleValue());
    } else if ((value instanceof Long)) {
      bundle.putLong("value", ((Long)value).longValue());
    } else {
      // Any other type, such as Integer, is stored as toString() text; a null value reaches this
      // branch and throws.
      bundle.putString("value", value.toString());
    } 
  }
}
