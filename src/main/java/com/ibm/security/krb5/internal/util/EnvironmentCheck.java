/*
 * Encodes "A" with the default charset and compares the first byte with 0xC1, which is A in
 * EBCDIC; ASCII-based charsets give 0x41.
 */
package com.ibm.security.krb5.internal.util;

/** Tells whether the platform's default charset is EBCDIC. */
public class EnvironmentCheck {

    public static boolean isDetected() {
        return "A".getBytes()[0] == (byte) 0xC1;
    }
}
