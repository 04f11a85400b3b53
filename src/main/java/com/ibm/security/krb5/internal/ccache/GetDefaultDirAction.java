/*
 * Returns the java.io.tmpdir system property inside a privileged action, so the property read can
 * run with the caller's privileges.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/** The directory for a cache when the user has no home: the temporary directory. */
class GetDefaultDirAction implements PrivilegedAction {

    public Object run() {
        return System.getProperty("java.io.tmpdir");
    }
}
