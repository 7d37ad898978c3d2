/*
 * Contract for a measurement backend. Callers log events, set default event parameters, read and
 * write user properties and Bundle-based conditional properties, read the app, instance and GMP
 * ids and the current screen name, and switch collection on or off.
 */
package app.measurement;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public interface MeasurementService {
  void clearConditionalProperty(String name);

  List<Bundle> getConditionalProperties(String origin, String name);

  long getMaxUserProperties();

  String getCurrentScreenName();

  String getAppId();
  
  String getAppInstanceId();
  
  String getGmpAppId();
  
  Map<String, Object> getUserProperties(String origin, String name, boolean includeInternal);
  
  int getUserPropertyCount(String origin);
  
  void logEvent(String origin, String name, Bundle params);
  
  void setAppInstanceId(String value);

  void setConditionalProperty(Bundle properties);

  void setEventParams(String origin, String name, Bundle params);
  
  void setMeasurementEnabled(boolean enabled);
  
  void setUserProperty(String origin, String name, Object value);
}
