/*
 * Returns the user.name system property inside a privileged action.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/** The user's name. */
class GetUserNameAction implements PrivilegedAction {

    public Object run() {
        return System.getProperty("user.name");
    }
}
