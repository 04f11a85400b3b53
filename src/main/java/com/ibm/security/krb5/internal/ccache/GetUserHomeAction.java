/*
 * Returns the user.home system property inside a privileged action.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/** The user's home directory. */
class GetUserHomeAction implements PrivilegedAction {

    public Object run() {
        return System.getProperty("user.home");
    }
}
