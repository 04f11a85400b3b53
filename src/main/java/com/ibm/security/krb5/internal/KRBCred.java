/*
 * Carries tickets and their encrypted credential part, built from parts or decoded from DER.
 * Decoding reads the ticket SEQUENCE element by element; encoding writes pvno 5, msg-type 22, the
 * tickets in array order and then the enc-part.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;

/** A KRB-CRED ([APPLICATION 22]): tickets and their encrypted EncKrbCredPart. */
public class KRBCred {

    public final Ticket[] tickets;
    public final EncryptedData encPart;

    public KRBCred(Ticket[] tickets, EncryptedData encPart) {
        this.tickets = tickets;
        this.encPart = encPart;
    }

    public KRBCred(byte[] encoding) throws Asn1Exception, IOException {
        DerValue der = new DerValue(encoding);
        if (!der.isApplication(22))
            throw new Asn1Exception(906);
        DerInputStream in = der.explicit().getData();
        // Version and type are required, but their values are ignored.
        in.required(0);
        in.required(1);
        ArrayList<Ticket> l = new ArrayList<>();
        // An empty ticket SEQUENCE yields a zero-length array; each element is handed whole to the
        // Ticket constructor.
        for (DerInputStream s = in.required(2).getData(); s.available();)
            l.add(new Ticket(s.getDerValue()));
        tickets = l.toArray(new Ticket[0]);
        encPart = new EncryptedData(in.required(3));
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream t = new DerOutputStream();
        // tickets must be non-null; an empty array encodes as an empty SEQUENCE.
        for (Ticket k : tickets)
            t.putDerValue(k.asn1Encode());
        return new DerOutputStream().putExplicit(0, new DerOutputStream().putInteger(5))
                .putExplicit(1, new DerOutputStream().putInteger(22)).putExplicit(2, t.sequence())
                .putExplicit(3, encPart.asn1Encode()).application(22);
    }
}
