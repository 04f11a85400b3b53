/*
 * Decrypts AES data with a Kerby encryption handler and keeps the plaintext for decryptedData, so
 * decrypt must be called first.
 */
package com.ibm.security.krb5.internal.crypto;

import org.apache.kerby.kerberos.kerb.crypto.EncTypeHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;

/** RFC 3962 decryption (AES128 or AES256, as the key's length gives). */
public class Decryptor {

    private byte[] plain;

    /** Decrypts and checks cipher with the initial vector ivec (none if null). */
    public void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage) throws Exception {
        // A 16-byte key selects enctype 17 (AES128); a key of any other length selects 18
        // (AES256).
        EncTypeHandler h = EncryptionHandler.getEncHandler(key.length == 16 ? 17 : 18);
        plain = ivec == null ? h.decrypt(cipher, key, usage) : h.decrypt(cipher, key, ivec, usage);
    }

    /** The decrypted data, copied into out when one is given. */
    public byte[] decryptedData(byte[] out) {
        if (out == null)
            return plain;
        // out must hold at least plain.length bytes; any bytes beyond that keep their old values.
        System.arraycopy(plain, 0, out, 0, plain.length);
        return out;
    }
}
