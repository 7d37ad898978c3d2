package app.provider;

import android.content.Context;

import e4.Supplier;

/**
 * Wraps a context so that a factory call runs later; each get() asks the owner for a new instance,
 * and nothing here caches the result.
 */
final class ContextSupplier implements Supplier {
  private final InstanceFactory owner;
  private final Context context;

  private ContextSupplier(InstanceFactory owner, Context context) {
    this.owner = owner;
    this.context = context;
  }

  public static Supplier create(InstanceFactory owner, Context context) {
    return new ContextSupplier(owner, context);
  }

  @Override public Object get() {
    return owner.newInstance(context);
  }
}
