package app.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.internal.ClientSettings;

/**
 * Names an API and holds the factory that builds its client and the key that identifies that
 * client.
 */
public final class ApiDescriptor<O extends ApiDescriptor.ClientOptions> {
    private final String name;
    private final ClientFactory<?, O> clientFactory;
    private final ClientKey<?> clientKey;

    public <C extends ServiceClient> ApiDescriptor(String name, ClientFactory<C, O> clientFactory, ClientKey<C> clientKey) {
        this.name = name;
        this.clientFactory = clientFactory;
        this.clientKey = clientKey;
    }

    public abstract static class ClientFactory<T extends ServiceClient, O> {
        public abstract T createClient(Context context, Looper looper, ClientSettings settings, O options, ApiConnection.ConnectedCallbacks connectedCallbacks, ApiConnection.FailureListener failureListener);
    }

    public interface ServiceClient {
    }

    public interface ClientOptions {
    }

    public static final class ClientKey<C extends ServiceClient> {
    }
}
