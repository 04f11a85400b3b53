/*
 * Fills byte arrays with random bytes from one shared SecureRandom, which Nonce also draws from. A
 * count of 0 gives an empty array.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/** Random bytes for confounders. */
public class Confounder {

    static final SecureRandom random = new SecureRandom();

    public static byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }
}
