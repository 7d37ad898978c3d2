/*
 * Callback that receives one event with its origin, name, parameter Bundle and timestamp.
 */
package app.measurement;

import android.os.Bundle;

public interface EventListener {
  void onEvent(String origin, String name, Bundle params, long timestamp);
}
