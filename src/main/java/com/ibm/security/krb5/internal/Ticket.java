/*
 * Decodes and encodes a Kerberos ticket: an [APPLICATION 1] SEQUENCE holding the version, realm,
 * server name and encrypted part. Decoding removes the application tag and then reads the four
 * explicit fields in order. asn1Encode writes the fields back in the same order and wraps them
 * again in the SEQUENCE and application tag.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** A Kerberos ticket ([APPLICATION 1]). */
public class Ticket {

    public final int tkt_vno;
    public final Realm realm;
    public final PrincipalName sname;
    public final EncryptedData encPart;

    public Ticket(byte[] encoding) throws Asn1Exception, IOException {
        this(new DerValue(encoding));
    }

    public Ticket(DerValue encoding) throws Asn1Exception, IOException {
        // A value without the [APPLICATION 1] tag is refused before any field is read.
        if (!encoding.isApplication(1))
            throw new Asn1Exception(906);
        // explicit() parses the SEQUENCE inside the application tag, and getData() steps through
        // its elements.
        DerInputStream in = encoding.explicit().getData();
        // The fields must be read in tag order 0 to 3, because required() looks only at the next
        // element. The version number is stored as read and is never checked.
        tkt_vno = in.required(0).getInteger();
        realm = new Realm(in.required(1));
        // The realm is decoded first because the server name is built with it.
        sname = new PrincipalName(in.required(2), realm);
        encPart = new EncryptedData(in.required(3));
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        return new DerOutputStream().putExplicit(0, new DerOutputStream().putInteger(tkt_vno))
                .putExplicit(1, realm.asn1Encode()).putExplicit(2, sname.asn1Encode())
                .putExplicit(3, encPart.asn1Encode()).application(1);
    }

    public PrincipalName getServer() {
        return sname;
    }

    public Realm getRealm() {
        return realm;
    }
}
