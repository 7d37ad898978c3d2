/*
 * Adapts an InstanceFactory to the Firebase Provider interface: it keeps a factory and a Context
 * and passes that context to the factory's newInstance on every get call.
 */
package app.provider;

import android.content.Context;

import com.google.firebase.inject.Provider;

final class ContextSupplier implements Provider {
  private final InstanceFactory owner;
  private final Context context;

  private ContextSupplier(InstanceFactory owner, Context context) {
    this.owner = owner;
    this.context = context;
  }

  public static Provider create(InstanceFactory owner, Context context) {
    return new ContextSupplier(owner, context);
  }

  @Override public Object get() {
    return owner.newInstance(context);
  }
}
