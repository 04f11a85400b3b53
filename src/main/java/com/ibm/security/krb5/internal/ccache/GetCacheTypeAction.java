/*
 * Returns the cacheName field of the cache it was built with, inside a privileged action; the name
 * is not parsed here.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/** The cache's name, whose prefix gives its type (a plain path is a file). */
class GetCacheTypeAction implements PrivilegedAction {

    private final FileCredentialsCache cache;

    GetCacheTypeAction(FileCredentialsCache cache) {
        this.cache = cache;
    }

    public Object run() {
        return cache.cacheName;
    }
}
