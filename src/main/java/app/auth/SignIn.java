/*
 * Holds the keys and factories for the sign-in clients, one pair working with SignInOptions and
 * one with NullApiOptions. The static block builds the "profile" and "email" scopes and two
 * ApiDescriptors, "SignIn.API" and "SignIn.INTERNAL_API", each pairing a factory with its own key,
 * and keeps no reference to any of them.
 */
package app.auth;

import com.google.android.gms.common.api.Scope;

import app.api.ApiDescriptor;
import app.client.SignInClientImpl;

public final class SignIn {
    private static final ApiDescriptor.ClientKey<SignInClientImpl> CLIENT_KEY = new ApiDescriptor.ClientKey<>();
    private static final ApiDescriptor.ClientKey<SignInClientImpl> INTERNAL_CLIENT_KEY = new ApiDescriptor.ClientKey<>();
    public static final ApiDescriptor.ClientFactory<SignInClientImpl, SignInOptions> CLIENT_BUILDER = new PublicClientBuilder();
    private static final ApiDescriptor.ClientFactory<SignInClientImpl, NullApiOptions> INTERNAL_CLIENT_BUILDER = new InternalClientBuilder();

    static {
        new Scope("profile");
        new Scope("email");
        new ApiDescriptor<>("SignIn.API", CLIENT_BUILDER, CLIENT_KEY);
        new ApiDescriptor<>("SignIn.INTERNAL_API", INTERNAL_CLIENT_BUILDER, INTERNAL_CLIENT_KEY);
    }
}
