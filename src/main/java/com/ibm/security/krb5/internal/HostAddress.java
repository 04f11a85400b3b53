/*
 * Holds one address as a numeric type and raw bytes, converted to and from a SEQUENCE of context
 * tags 0 and 1.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** One host address: its type (2 IPv4, 24 IPv6) and bytes. */
public class HostAddress {

    public final int addrType;
    public final byte[] address;

    public HostAddress(int type, byte[] address) {
        addrType = type;
        // The byte array is kept as given; its length is not checked against the type.
        this.address = address;
    }

    public HostAddress(DerValue encoding) throws IOException {
        DerInputStream in = encoding.getData();
        addrType = in.required(0).getInteger();
        address = in.required(1).getOctetString();
    }

    public byte[] asn1Encode() {
        return new DerOutputStream().putExplicit(0, new DerOutputStream().putInteger(addrType))
                .putExplicit(1, new DerOutputStream().putOctetString(address)).sequence();
    }
}
