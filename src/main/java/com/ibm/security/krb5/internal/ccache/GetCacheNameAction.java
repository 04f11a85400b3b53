/*
 * Reads the KRB5CCNAME environment variable inside a privileged action; the result is null when
 * the variable is unset.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/** The cache name the environment sets (KRB5CCNAME). */
class GetCacheNameAction implements PrivilegedAction {

    public Object run() {
        return System.getenv("KRB5CCNAME");
    }
}
