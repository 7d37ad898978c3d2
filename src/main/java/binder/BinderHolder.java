/*
 * Wraps an IBinder as an IInterface whose asBinder returns it; the descriptor argument is not
 * stored.
 */
package binder;

import android.os.IBinder;
import android.os.IInterface;

public class BinderHolder implements IInterface {

  private final IBinder binder;

  protected BinderHolder(IBinder binder, String descriptor) {
    this.binder = binder;
  }

  @Override
  public IBinder asBinder() {
    return binder;
  }

}
