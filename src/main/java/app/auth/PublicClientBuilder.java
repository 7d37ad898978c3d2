/*
 * Builds clients for the public sign-in API descriptor: createClient casts the options object to
 * SignInOptions, uses SignInOptions.DEFAULT when that object is null, and passes it with the
 * context, looper, settings and both listeners into a new SignInClientImpl.
 */
package app.auth;

import android.content.Context;
import android.os.Looper;

import app.api.ApiConnection;
import app.api.ApiDescriptor;
import app.client.SignInClientImpl;

final class PublicClientBuilder extends ApiDescriptor.ClientFactory {
    @Override
    public final ApiDescriptor.ServiceClient createClient(Context context, Looper looper, com.google.android.gms.common.internal.ClientSettings settings, Object obj, ApiConnection.ConnectedCallbacks connectedCallbacks, ApiConnection.FailureListener failureListener) {
        // A null object casts without error and is replaced just below; an object of any other
        // type throws ClassCastException here.
        SignInOptions signInOptions = (SignInOptions) obj;
        if (signInOptions == null) {
            signInOptions = SignInOptions.DEFAULT;
        }
        return new SignInClientImpl(context, looper, true, settings, signInOptions, connectedCallbacks, failureListener);
    }
}
