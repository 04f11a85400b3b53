/*
 * Exposes one mechanism switch read from a system property.
 */
package com.ibm.security.jgss;

/** Switches of the GSS mechanisms. */
public class GSSUtil {

    /**
     * True when RC4-HMAC wrap tokens key their encryption with the encrypted
     * sequence number instead of the plain one (RFC 4757); set by the system
     * property com.ibm.security.jgss.is2478Behavior.
     */
    public static boolean is2478Behavior() {
        // Read again on each call, so the setting can change at run time; only the text "true", in
        // any case, turns it on.
        return Boolean.getBoolean("com.ibm.security.jgss.is2478Behavior");
    }
}
