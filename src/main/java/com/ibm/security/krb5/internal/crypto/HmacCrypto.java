/*
 * Thin RC4-HMAC helpers over CryptoUtil: RC4 over a whole array, the HMAC keyed by usage, and the
 * HMAC of data under a derived key.
 */
package com.ibm.security.krb5.internal.crypto;

import javax.crypto.Mac;

/** RC4-HMAC key derivation and sequence number encryption (RFC 4757). */
public class HmacCrypto {

    /** RC4 of data under key. */
    public static byte[] crypt(byte[] key, byte[] data, boolean encrypt) throws Exception {
        return CryptoUtil.crypt(key, data, 0, data.length, encrypt);
    }

    /** K1 = HMAC(K, usage). */
    public static byte[] deriveKey(Mac mac, byte[] key, int usage) throws Exception {
        // The usage is fed as four little-endian bytes, so usage 13 computes HMAC(K, 0D 00 00 00).
        return CryptoUtil.hmac(mac, key, CryptoUtil.usageBytes(usage));
    }

    /** K3 = HMAC(K1, data). */
    public static byte[] computeMac(Mac mac, byte[] key, byte[] data) throws Exception {
        return CryptoUtil.hmac(mac, key, data);
    }
}
