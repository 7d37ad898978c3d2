/*
 * Service client contract for sign-in that accepts callbacks and signs out.
 */
package app.auth;

import app.api.ApiDescriptor;
import app.client.SignInCallbacks;

public interface SignInClient extends ApiDescriptor.ServiceClient {
    void setCallbacks(SignInCallbacks callbacks);

    void signOut();
}
