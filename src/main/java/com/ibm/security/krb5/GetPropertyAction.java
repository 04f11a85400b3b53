/*
 * Reads the system property named by the key given at construction, as a PrivilegedAction, and
 * returns null when the property is unset.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;

final class GetPropertyAction implements PrivilegedAction<String> {
	  
    final String key;

    GetPropertyAction(String key) {
        this.key = key;
    }

    public String run() {
        return System.getProperty(key);
    }
}
