/*
 * Holds authorization entries as a DER SEQUENCE: decoding reads elements until the stream runs
 * out, and encoding writes each entry's SEQUENCE in array order.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;

/** A SEQUENCE OF AuthorizationDataEntry. */
public class AuthorizationData {

    public final AuthorizationDataEntry[] entries;

    public AuthorizationData(AuthorizationDataEntry[] entries) {
        // The array is stored as given, not copied, so later changes to it show up in the
        // encoding.
        this.entries = entries;
    }

    public AuthorizationData(DerValue encoding) throws IOException {
        ArrayList<AuthorizationDataEntry> l = new ArrayList<>();
        // An empty sequence yields a zero-length array, not null.
        for (DerInputStream in = encoding.getData(); in.available();)
            l.add(new AuthorizationDataEntry(in.getDerValue()));
        entries = l.toArray(new AuthorizationDataEntry[0]);
    }

    public byte[] asn1Encode() {
        DerOutputStream o = new DerOutputStream();
        for (AuthorizationDataEntry e : entries)
            o.putDerValue(e.asn1Encode());
        return o.sequence();
    }
}
