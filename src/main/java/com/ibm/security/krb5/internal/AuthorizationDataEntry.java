/*
 * Represents one authorization element as an integer type plus opaque bytes, encoded as a SEQUENCE
 * of context tags 0 and 1.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** One element of AuthorizationData: ad-type and ad-data. */
public class AuthorizationDataEntry {

    public final int adType;
    public final byte[] adData;

    public AuthorizationDataEntry(int type, byte[] data) {
        adType = type;
        adData = data;
    }

    public AuthorizationDataEntry(DerValue encoding) throws IOException {
        DerInputStream in = encoding.getData();
        // Both fields are read by tag in order; the type must come before the data, and neither
        // may be absent.
        adType = in.required(0).getInteger();
        adData = in.required(1).getOctetString();
    }

    public byte[] asn1Encode() {
        return new DerOutputStream().putExplicit(0, new DerOutputStream().putInteger(adType))
                .putExplicit(1, new DerOutputStream().putOctetString(adData)).sequence();
    }
}
