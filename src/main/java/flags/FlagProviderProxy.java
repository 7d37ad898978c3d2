/*
 * Binder-backed IFlagProvider base that passes the remote binder and the interface descriptor
 * string to BinderHolder.
 */
package flags;

import android.os.IBinder;

import binder.BinderHolder;

public abstract class FlagProviderProxy extends BinderHolder implements IFlagProvider {

    FlagProviderProxy(IBinder remote) {
        super(remote, "com.google.android.gms.flags.IFlagProvider");
    }

}
