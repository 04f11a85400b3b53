/*
 * Runs triple-DES in CBC mode without padding through the JCE, so padding is left to the caller.
 */
package com.ibm.security.krb5.internal.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Raw triple-DES CBC. */
public class Des3EType {

    /** Triple-DES CBC of data (whole blocks) under key with iv; mode is Cipher.ENCRYPT_MODE or DECRYPT_MODE. */
    public static byte[] des3encrypt(byte[] data, byte[] iv, byte[] key, int mode) throws Exception {
        // With NoPadding, the data length must be a multiple of 8 bytes or doFinal throws.
        Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
        c.init(mode, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
        return c.doFinal(data);
    }
}
