/*
 * Decodes the decrypted body of a KDC reply into the session key, nonce, ticket flags, times,
 * server name and addresses, reading context tags 0 to 11 in order. Absent optional fields become
 * null.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** The decrypted part of a KDC reply; MIT tags an AS reply's [APPLICATION 26] too, so both tags are read. */
public class EncKDCRepPart {

    public final EncryptionKey key;
    public final int nonce;
    public final KerberosTime keyExpiration;
    public final TicketFlags flags;
    public final KerberosTime authtime;
    public final KerberosTime starttime;
    public final KerberosTime endtime;
    public final KerberosTime renewTill;
    public final Realm srealm;
    public final PrincipalName sname;
    public final HostAddresses caddr;

    /**
     * Package-private, so code outside this package decodes through EncASRepPart or EncTGSRepPart.
     */
    EncKDCRepPart(DerValue encoding) throws Asn1Exception, IOException {
        // Either tag is accepted for both AS and TGS replies, so the subclass does not record
        // which tag arrived.
        if (!encoding.isApplication(25) && !encoding.isApplication(26))
            throw new Asn1Exception(906);
        DerInputStream in = encoding.explicit().getData();
        key = new EncryptionKey(in.required(0));
        in.required(1); // last-req, unused
        nonce = in.required(2).getInteger();
        DerValue v = in.optional(3);
        keyExpiration = v == null ? null : new KerberosTime(v);
        flags = new TicketFlags(in.required(4));
        authtime = new KerberosTime(in.required(5));
        v = in.optional(6);
        starttime = v == null ? null : new KerberosTime(v);
        endtime = new KerberosTime(in.required(7));
        v = in.optional(8);
        renewTill = v == null ? null : new KerberosTime(v);
        srealm = new Realm(in.required(9));
        // The server name takes the realm from tag 9, so that tag must be decoded first.
        sname = new PrincipalName(in.required(10), srealm);
        v = in.optional(11);
        caddr = v == null ? null : new HostAddresses(v);
    }
}
