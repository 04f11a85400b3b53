/*
 * Decodes a KDC reply's outer, unencrypted fields: it checks the application tag the subclass
 * expects, then reads context tags 0 to 6 in order. The enc-part stays in its encrypted form.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** A KDC reply (RFC 4120 KDC-REP), received as AS-REP (11) or TGS-REP (13). */
public class KDCRep {

    public final int pvno;
    public final int msgType;
    public final PAData[] pAData;
    public final Realm crealm;
    public final PrincipalName cname;
    public final Ticket ticket;
    public final EncryptedData encPart;
    /** The decrypted enc-part, set by whoever decrypts it. */
    public EncKDCRepPart encKDCRepPart;

    KDCRep(DerValue encoding, int msgType) throws Asn1Exception, IOException {
        if (!encoding.isApplication(msgType))
            throw new Asn1Exception(906);
        DerInputStream in = encoding.explicit().getData();
        pvno = in.required(0).getInteger();
        // pvno and msgType are stored as received, with no check beyond the application tag.
        this.msgType = in.required(1).getInteger();
        DerValue p = in.optional(2);
        // The padata field is re-serialized to bytes and decoded by PAData.parse as a METHOD-DATA
        // sequence; absent padata stays null, not an empty array.
        pAData = p == null ? null : PAData.parse(p.toByteArray());
        crealm = new Realm(in.required(3));
        cname = new PrincipalName(in.required(4), crealm);
        ticket = new Ticket(in.required(5));
        encPart = new EncryptedData(in.required(6));
    }
}
