/*
 * A single-value enum that names who asks for credentials; only the unknown caller exists.
 */
package com.ibm.security.jgss;

/** Who asks the GSS mechanism for credentials. */
public enum GSSCaller {
    CALLER_UNKNOWN
}
