/*
 * Returns a random non-negative int from Confounder's shared SecureRandom.
 */
package com.ibm.security.krb5.internal.crypto;

/** Random nonces for KDC requests. */
public class Nonce {

    public static int value() {
        // The mask clears the sign bit, so -1 becomes 0x7fffffff.
        return Confounder.random.nextInt() & 0x7fffffff;
    }
}
