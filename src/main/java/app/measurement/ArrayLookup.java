/*
 * Returns the value paired with the first key equal to target, matching null only to null, or null
 * when nothing matches.
 */
package app.measurement;

import com.google.android.gms.common.internal.Preconditions;

public final class ArrayLookup {
  public static String findMatchingValue(String target, String[] keys, String[] values) {
    Preconditions.checkNotNull(keys);
    Preconditions.checkNotNull(values);
    // Only indexes present in both arrays are checked; with 3 keys and 2 values, the third key is
    // never compared.
    int length = Math.min(keys.length, values.length);
    for (int i = 0; i < length; i++) {
      if (target == null && keys[i] == null) {
        return values[i];
      }
      if (target != null && target.equals(keys[i])) {
        return values[i];
      }
    } 
    return null;
  }
}
