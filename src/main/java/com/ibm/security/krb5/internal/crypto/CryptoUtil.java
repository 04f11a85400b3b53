/*
 * Small RC4-HMAC building blocks: encoding a key usage as bytes, computing an HMAC, and running
 * RC4 through the JCE. HmacCrypto and HmacKeyDerivation combine these into derived keys and
 * checksums.
 */
package com.ibm.security.krb5.internal.crypto;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** RC4-HMAC helpers (RFC 4757). */
public class CryptoUtil {

    /** The constant from which the signing key is derived: "signaturekey" and a zero byte. */
    public static final byte[] SIGNING_CONSTANT = { 's', 'i', 'g', 'n', 'a', 't', 'u', 'r', 'e', 'k', 'e', 'y', 0 };

    /** A key usage number as four little-endian bytes. */
    public static byte[] usageBytes(int usage) {
        // For example, usage 13 gives {13, 0, 0, 0} and usage 0x0102 gives {2, 1, 0, 0}.
        return new byte[] { (byte) usage, (byte) (usage >> 8), (byte) (usage >> 16), (byte) (usage >> 24) };
    }

    /** HMAC of data under key, with the algorithm of mac. */
    public static byte[] hmac(Mac mac, byte[] key, byte[] data) throws Exception {
        // The Mac is initialised again on every call, so one instance can be used with different
        // keys in turn.
        mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        return mac.doFinal(data);
    }

    /** RC4 encryption (or decryption) of len bytes of data from off under key. */
    public static byte[] crypt(byte[] key, byte[] data, int off, int len, boolean encrypt) throws Exception {
        // Each call creates a new Cipher, so every call starts the RC4 key stream afresh and calls
        // do not affect one another.
        Cipher c = Cipher.getInstance("ARCFOUR");
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        return c.doFinal(data, off, len);
    }
}
