/*
 * Holds one pre-authentication entry as a type and an opaque value, encoded as a SEQUENCE of
 * context tags 1 and 2. The static parse splits a METHOD-DATA sequence into entries, and
 * getETypeInfo decodes a value further as a SEQUENCE of enctype and salt pairs.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** Pre-authentication data (RFC 4120 PA-DATA). */
public class PAData {

    private final int type;
    private final byte[] value;

    /** One entry of PA-ETYPE-INFO2 (19) or PA-ETYPE-INFO (11): an enctype and its salt, or null. */
    public static class ETypeInfo {
        public final int etype;
        public final String salt;

        ETypeInfo(DerValue encoding) throws IOException {
            DerInputStream in = encoding.getData();
            etype = in.required(0).getInteger();
            DerValue s = in.optional(1);
            // The salt bytes are taken straight from the DER value's content and decoded as UTF-8,
            // with no string-type check.
            salt = s == null ? null : new String(s.data, StandardCharsets.UTF_8);
        }
    }

    public PAData(int type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    public PAData(DerValue encoding) throws IOException {
        DerInputStream in = encoding.getData();
        // Reads tags 1 and 2, the same tags asn1Encode writes, so entries round-trip.
        type = in.required(1).getInteger();
        value = in.required(2).getOctetString();
    }

    /** Decodes a METHOD-DATA, such as the e-data of a KRB-ERROR. */
    public static PAData[] parse(byte[] eData) throws IOException {
        ArrayList<PAData> l = new ArrayList<>();
        // An empty SEQUENCE yields a zero-length array, never null.
        for (DerInputStream in = new DerValue(eData).getData(); in.available();)
            l.add(new PAData(in.getDerValue()));
        return l.toArray(new PAData[0]);
    }

    /** The entries of this PA-ETYPE-INFO2 or PA-ETYPE-INFO value. */
    public ETypeInfo[] getETypeInfo() throws IOException {
        ArrayList<ETypeInfo> l = new ArrayList<>();
        // The value is parsed again on every call; no decoded form is cached.
        for (DerInputStream in = new DerValue(value).getData(); in.available();)
            l.add(new ETypeInfo(in.getDerValue()));
        return l.toArray(new ETypeInfo[0]);
    }

    public int getType() {
        return type;
    }

    public byte[] getValue() {
        // The array is returned directly, not copied.
        return value;
    }

    public byte[] asn1Encode() {
        return new DerOutputStream().putExplicit(1, new DerOutputStream().putInteger(type))
                .putExplicit(2, new DerOutputStream().putOctetString(value)).sequence();
    }
}
