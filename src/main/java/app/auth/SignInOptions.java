/*
 * Immutable sign-in options value that PublicClientBuilder passes to SignInClientImpl,
 * substituting DEFAULT whenever no options are supplied. Its nine fields are only read through
 * getters. equals and hashCode are built over the same nine fields, so equal instances always hash
 * alike.
 */
package app.auth;

import app.api.ApiDescriptor;
import app.common.HashUtils;

public final class SignInOptions implements ApiDescriptor.ClientOptions {
    /**
     * Created once in the static block and shared by every caller that passes null options, so it
     * must not change after construction.
     */
    public static final SignInOptions DEFAULT;
    private final boolean emailRequested;
    private final boolean profileRequested;
    private final String accountName;
    private final boolean forceRefresh;
    private final String idToken;
    private final String serverClientId;
    private final boolean offlineAccess;
    private final Long createdAt;
    private final Long updatedAt;

    static {
        new Builder();
        DEFAULT = new SignInOptions(false, false, null, false, null, null, false, null, null);
    }

    public final boolean isEmailRequested() {
        return this.emailRequested;
    }

    public final boolean isProfileRequested() {
        return this.profileRequested;
    }

    public final String getAccountName() {
        return this.accountName;
    }

    public final boolean isForceRefresh() {
        return this.forceRefresh;
    }

    public final String getIdToken() {
        return this.idToken;
    }

    public final String getServerClientId() {
        return this.serverClientId;
    }

    public final boolean isOfflineAccess() {
        return this.offlineAccess;
    }

    public final Long getCreatedAt() {
        return this.createdAt;
    }

    public final Long getUpdatedAt() {
        return this.updatedAt;
    }

    /**
     * Returns true at once for the same reference, and instanceof also rejects null. After that,
     * booleans are compared with == and the nullable String and Long fields through
     * HashUtils.equal.
     */
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SignInOptions)) {
            return false;
        }
        SignInOptions other = (SignInOptions) obj;
        if (this.emailRequested == other.emailRequested && this.profileRequested == other.profileRequested && HashUtils.equal(this.accountName, other.accountName) && this.forceRefresh == other.forceRefresh && this.offlineAccess == other.offlineAccess && HashUtils.equal(this.idToken, other.idToken) && HashUtils.equal(this.serverClientId, other.serverClientId) && HashUtils.equal(this.createdAt, other.createdAt) && HashUtils.equal(this.updatedAt, other.updatedAt)) {
            return true;
        }
        return false;
    }

    /**
     * Hashes exactly the fields that equals compares; adding a field to one and not the other
     * would let equal instances hash differently.
     */
    public final int hashCode() {
        return HashUtils.hash(this.emailRequested, this.profileRequested, this.accountName, this.forceRefresh, this.offlineAccess, this.idToken, this.serverClientId, this.createdAt, this.updatedAt);
    }

    // The arguments are ignored; every field takes its default value.
    private SignInOptions(boolean emailRequested, boolean profileRequested, String accountName, boolean forceRefresh, String idToken, String serverClientId, boolean offlineAccess, Long createdAt, Long updatedAt) {
        this.emailRequested = false;
        this.profileRequested = false;
        this.accountName = null;
        this.forceRefresh = false;
        this.offlineAccess = false;
        this.idToken = null;
        this.serverClientId = null;
        this.createdAt = null;
        this.updatedAt = null;
    }

    public static final class Builder {}
}
