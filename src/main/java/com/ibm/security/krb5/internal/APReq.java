/*
 * Holds an AP-REQ as its options, ticket and encrypted authenticator, built either from parts or
 * by decoding DER; the byte[] constructor wraps the bytes in a DerValue and delegates. Encoding
 * writes the fixed pvno 5 and msg-type 14 ahead of the three parts.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** An AP-REQ ([APPLICATION 14]): options, ticket and encrypted authenticator. */
public class APReq {

    public final APOptions apOptions;
    public final Ticket ticket;
    public final EncryptedData authenticator;

    /** A null options value sends no option set. */
    public APReq(APOptions options, Ticket ticket, EncryptedData authenticator) {
        // Substituting an empty flag set keeps asn1Encode from dereferencing null; it then encodes
        // 32 zero bits.
        apOptions = options == null ? new APOptions() : options;
        this.ticket = ticket;
        this.authenticator = authenticator;
    }

    public APReq(byte[] encoding) throws Asn1Exception, IOException {
        this(new DerValue(encoding));
    }

    public APReq(DerValue encoding) throws Asn1Exception, IOException {
        if (!encoding.isApplication(14))
            throw new Asn1Exception(906);
        DerInputStream in = encoding.explicit().getData();
        // Version and type fields are required but ignored; only tags 2 to 4 are kept.
        in.required(0);
        in.required(1);
        apOptions = new APOptions(in.required(2));
        ticket = new Ticket(in.required(3));
        authenticator = new EncryptedData(in.required(4));
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        return new DerOutputStream().putExplicit(0, new DerOutputStream().putInteger(5))
                .putExplicit(1, new DerOutputStream().putInteger(14)).putExplicit(2, apOptions.asn1Encode())
                .putExplicit(3, ticket.asn1Encode()).putExplicit(4, authenticator.asn1Encode()).application(14);
    }
}
