/*
 * Holds an encryption type, an optional key version number and ciphertext. The ciphertext comes
 * from the caller, from encryption by Kerby's EncryptionHandler for the key's enctype, or from a
 * DER SEQUENCE with tags 0, 1 (optional) and 2. decrypt reverses the encryption, and reset trims
 * the decrypted bytes to the DER value they hold. error is shared with Checksum and EncryptionKey
 * to turn Kerby exceptions into this package's KrbException.
 */
package com.ibm.security.krb5;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.KrbErrorCode;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;

/** Encrypted data (RFC 4120 EncryptedData), encrypted by the RFC 3961 profile of its enctype. */
public class EncryptedData {

    private final int eType;
    private final Integer kvno;
    private final byte[] cipher;

    public EncryptedData(int eType, Integer kvno, byte[] cipher) {
        this.eType = eType;
        this.kvno = kvno;
        this.cipher = cipher;
    }

    public EncryptedData(EncryptionKey key, byte[] plain, int usage) throws KrbException {
        this(key, plain, null, usage);
    }

    /** Encrypts plain (confounder, padding and integrity check added) with the initial vector ivec (none if null). */
    public EncryptedData(EncryptionKey key, byte[] plain, byte[] ivec, int usage) throws KrbException {
        // The enctype and version number are copied from the key, so the encoding records which
        // key decrypts it.
        eType = key.getEType();
        kvno = key.getKeyVersionNumber();
        try {
            // A null ivec selects the encrypt call that takes no initial vector.
            cipher = ivec == null ? EncryptionHandler.getEncHandler(eType).encrypt(plain, key.getBytes(), usage)
                    : EncryptionHandler.getEncHandler(eType).encrypt(plain, key.getBytes(), ivec, usage);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw error(e);
        }
    }

    public EncryptedData(DerValue encoding) throws Asn1Exception, IOException {
        DerInputStream in = encoding.getData();
        eType = in.required(0).getInteger();
        DerValue v = in.optional(1);
        // The version number is optional; when it is absent, kvno stays null and asn1Encode leaves
        // tag 1 out again.
        kvno = v == null ? null : v.getInteger();
        cipher = in.required(2).getOctetString();
    }

    static KrbException error(org.apache.kerby.kerberos.kerb.KrbException e) {
        KrbErrorCode code = e.getKrbErrorCode();
        // The Kerby error code is kept when there is one, otherwise 0, and the Kerby message is
        // added as detail after the code.
        return new KrbException(code == null ? 0 : code.getValue(), e.getMessage(), true);
    }

    /** The plain data; a KrbException when the integrity check fails. */
    public byte[] decrypt(EncryptionKey key, int usage) throws KrbException {
        try {
            // The handler comes from this object's stored enctype, not from the key passed in.
            return EncryptionHandler.getEncHandler(eType).decrypt(cipher, key.getBytes(), usage);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw error(e);
        }
    }

    /** Decrypted data holding a DER value, cut to that value (dropping the padding). */
    public byte[] reset(byte[] data, boolean der) throws IOException {
        // Parses the first DER value in data and keeps only its encoded length; for example, a
        // 40-byte buffer whose DER value encodes to 35 bytes comes back as its first 35 bytes.
        return Arrays.copyOf(data, new DerValue(data).toByteArray().length);
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        out.putExplicit(0, new DerOutputStream().putInteger(eType));
        if (kvno != null)
            out.putExplicit(1, new DerOutputStream().putInteger(kvno));
        out.putExplicit(2, new DerOutputStream().putOctetString(cipher));
        return out.sequence();
    }

    public byte[] getBytes() {
        return cipher;
    }

    public int getEType() {
        return eType;
    }

    public static boolean isDesEncType(int eType) {
        return eType >= 1 && eType <= 3;
    }

    public static boolean isRc4HMacEncType(int eType) {
        return eType == 23 || eType == 24;
    }
}
