package app.client;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.internal.ClientSettings;

import app.api.ApiConnection;
import app.api.ApiDescriptor;
import app.auth.SignInOptions;

/**
 * Sign-in service client: keeps what it was built with.
 */
public class SignInClientImpl implements ApiDescriptor.ServiceClient {
    private final Context context;
    private final Looper looper;
    private final boolean requiresSignIn;
    private final ClientSettings settings;
    private final SignInOptions options;
    private final ApiConnection.ConnectedCallbacks connectedCallbacks;
    private final ApiConnection.FailureListener failureListener;

    public SignInClientImpl(Context context, Looper looper, boolean requiresSignIn, ClientSettings settings, SignInOptions options, ApiConnection.ConnectedCallbacks connectedCallbacks, ApiConnection.FailureListener failureListener) {
        this.context = context;
        this.looper = looper;
        this.requiresSignIn = requiresSignIn;
        this.settings = settings;
        this.options = options;
        this.connectedCallbacks = connectedCallbacks;
        this.failureListener = failureListener;
    }
}
