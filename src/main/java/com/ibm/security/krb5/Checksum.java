/*
 * Holds a checksum type and value, which come from the caller, from a keyed computation by Kerby's
 * CheckSumHandler, or from a DER SEQUENCE with the type at tag 0 and the bytes at tag 1.
 * asn1Encode writes the same two explicit tags, so decoding and encoding are symmetric. Every
 * Kerby failure is turned into this package's KrbException through EncryptedData.error.
 */
package com.ibm.security.krb5;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

import org.apache.kerby.kerberos.kerb.crypto.CheckSumHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;

/** A checksum (RFC 4120 Checksum); keyed checksums by their RFC 3961 profiles. */
public class Checksum {

    private final int type;
    private final byte[] bytes;

    /**
     * The array is stored as given, and getBytes hands back that same array.
     */
    public Checksum(byte[] bytes, int type) {
        this.bytes = bytes;
        this.type = type;
    }

    /** The keyed checksum of the given type over data. */
    public Checksum(int type, byte[] data, EncryptionKey key, int usage) throws KrbException {
        this.type = type;
        try {
            // The usage number is mixed into the keyed checksum, so a checksum made under one
            // usage does not verify under another.
            bytes = CheckSumHandler.getCheckSumHandler(type).checksumWithKey(data, key.getBytes(), usage);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw EncryptedData.error(e);
        }
    }

    public Checksum(DerValue encoding) throws Asn1Exception, IOException {
        DerInputStream in = encoding.getData();
        type = in.required(0).getInteger();
        bytes = in.required(1).getOctetString();
    }

    /** The keyed checksum type that goes with keys of the enctype. */
    public static int keyedType(int eType) throws KrbException {
        try {
            // KrbTgsReq uses this to pick the checksum type for the TGS-REQ body from the TGT
            // session key's enctype.
            return EncryptionHandler.getEncHandler(eType).checksumType().getValue();
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw EncryptedData.error(e);
        }
    }

    /** True when this is the keyed checksum of data. */
    public boolean verify(byte[] data, EncryptionKey key, int usage) throws KrbException {
        try {
            // Verification uses this checksum's own stored type, not a type derived from the key,
            // and compares against the stored bytes.
            return CheckSumHandler.getCheckSumHandler(type).verifyWithKey(data, key.getBytes(), usage, bytes);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw EncryptedData.error(e);
        }
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        out.putExplicit(0, new DerOutputStream().putInteger(type));
        out.putExplicit(1, new DerOutputStream().putOctetString(bytes));
        return out.sequence();
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getType() {
        return type;
    }
}
