/*
 * Contract for broadcast handling: onReceive handles each Intent, and goAsync returns a
 * PendingResult so work can continue after onReceive returns.
 */
package app.measurement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public interface ReceiverCallback {
  public abstract void onReceive(Context context, Intent intent);
  
  public abstract BroadcastReceiver.PendingResult goAsync();
}
