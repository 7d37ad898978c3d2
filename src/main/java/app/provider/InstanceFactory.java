package app.provider;

import android.content.Context;

/**
 * Makes a new instance from a context; ContextSupplier calls it on each get().
 */
interface InstanceFactory {
    Object newInstance(Context context);
}
