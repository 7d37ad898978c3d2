/*
 * Client factory behind the internal sign-in API descriptor in SignIn; createClient casts the
 * options object to NullApiOptions and then throws NoSuchMethodError, so it returns no client.
 */
package app.auth;

import android.content.Context;
import android.os.Looper;

import app.api.ApiConnection;
import app.api.ApiDescriptor;

final class InternalClientBuilder extends ApiDescriptor.ClientFactory {
    @Override
    public final ApiDescriptor.ServiceClient createClient(Context context, Looper looper, com.google.android.gms.common.internal.ClientSettings settings, Object obj, ApiConnection.ConnectedCallbacks connectedCallbacks, ApiConnection.FailureListener failureListener) {
        NullApiOptions nullApiOptions = (NullApiOptions) obj;
        throw new NoSuchMethodError();
    }
}
