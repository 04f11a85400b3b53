/*
 * Derives the RC4-HMAC-EXP key K1 from a base key and a usage, overwriting part of K1 for the
 * exportable variant.
 */
package com.ibm.security.krb5.internal.crypto;

import java.util.Arrays;

import javax.crypto.Mac;

/** RC4-HMAC-EXP key derivation (RFC 4757). */
public class HmacKeyDerivation {

    /** K1 = HMAC(K, "fortybits" zero-terminated | usage); exportable: bytes 7 to 15 of K1 set to 0xAB. */
    public static byte[] deriveKey(Mac mac, byte[] key, int usage, boolean exportable) throws Exception {
        byte[] l40 = { 'f', 'o', 'r', 't', 'y', 'b', 'i', 't', 's', 0, 0, 0, 0, 0 };
        // The usage fills bytes 10 to 13, directly after the nine letters and their zero byte.
        System.arraycopy(CryptoUtil.usageBytes(usage), 0, l40, 10, 4);
        byte[] k1 = CryptoUtil.hmac(mac, key, l40);
        if (exportable)
            Arrays.fill(k1, 7, 16, (byte) 0xab);
        return k1;
    }
}
