/*
 * Options type for the internal sign-in API descriptor; equals and hashCode each throw
 * NoSuchMethodError when called.
 */
package app.auth;

import app.api.ApiDescriptor;

public final class NullApiOptions implements ApiDescriptor.ClientOptions {
    @Override
    public final boolean equals(Object obj) {
        throw new NoSuchMethodError();
    }

    @Override
    public final int hashCode() {
        throw new NoSuchMethodError();
    }
}
