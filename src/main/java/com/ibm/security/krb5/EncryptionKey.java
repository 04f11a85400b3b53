/*
 * Holds a Kerberos key's enctype, raw bytes and an optional version number. A key is made from
 * given bytes, derived from a password and salt through Kerby's string-to-key for the enctype, or
 * decoded from a DER SEQUENCE with the type at tag 0 and the value at tag 1. getEType and
 * getKeyType return the same field.
 */
package com.ibm.security.krb5;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;

/** A Kerberos key (RFC 4120 EncryptionKey). */
public class EncryptionKey {

    private final int keyType;
    private final byte[] keyValue;
    private final Integer kvno;

    public EncryptionKey(byte[] keyValue, int keyType, Integer kvno) {
        this.keyValue = keyValue;
        this.keyType = keyType;
        this.kvno = kvno;
    }

    public EncryptionKey(int keyType, byte[] keyValue) {
        this(keyValue, keyType, null);
    }

    /** The key made from a password and salt by the enctype's string-to-key (RFC 3961). */
    public EncryptionKey(char[] password, String salt, int keyType) throws KrbException {
        this(str2key(password, salt, keyType), keyType, null);
    }

    public EncryptionKey(DerValue encoding) throws Asn1Exception, IOException {
        DerInputStream in = encoding.getData();
        keyType = in.required(0).getInteger();
        keyValue = in.required(1).getOctetString();
        // The EncryptionKey encoding carries no version number, so a decoded key has none, and
        // asn1Encode never writes one.
        kvno = null;
    }

    private static byte[] str2key(char[] password, String salt, int keyType) throws KrbException {
        try {
            // No string-to-key parameters are passed, so the enctype's default derivation is used.
            return EncryptionHandler.getEncHandler(keyType).str2key(new String(password), salt, null);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw EncryptedData.error(e);
        }
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        out.putExplicit(0, new DerOutputStream().putInteger(keyType));
        out.putExplicit(1, new DerOutputStream().putOctetString(keyValue));
        return out.sequence();
    }

    public int getEType() {
        return keyType;
    }

    public int getKeyType() {
        return keyType;
    }

    public byte[] getBytes() {
        return keyValue;
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }
}
