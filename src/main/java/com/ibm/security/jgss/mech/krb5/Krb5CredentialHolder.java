/*
 * Wraps a credentials cache so it can be passed around and read back through the static accessor.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.internal.ccache.CredentialsCache;

/** Holds the credentials cache of a GSS client. */
class Krb5CredentialHolder {
    private final CredentialsCache cache;

    Krb5CredentialHolder(CredentialsCache cache) {
        this.cache = cache;
    }

    /**
     * Returns the same cache instance given at construction.
     */
    static CredentialsCache getCredentials(Krb5CredentialHolder holder) {
        return holder.cache;
    }
}
