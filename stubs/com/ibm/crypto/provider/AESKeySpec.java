/*
 * Stand-in for the AES key specification of the vendor's JCE provider, which
 * no package registry serves: it only holds the key bytes for a SecretKeyFactory.
 */
package com.ibm.crypto.provider;

import java.security.spec.KeySpec;

public class AESKeySpec implements KeySpec {

    private final byte[] key;

    public AESKeySpec(byte[] key) {
        this.key = key.clone();
    }
}
