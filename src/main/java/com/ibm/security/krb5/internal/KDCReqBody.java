/*
 * Assembles the body of an AS or TGS request from its parts and encodes it as a SEQUENCE of
 * context tags 0 to 11. Null optional fields are skipped; the options, client realm, till time and
 * enctype list are always written, so they must be non-null.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/** The body of an AS or TGS request (RFC 4120 KDC-REQ-BODY). */
public class KDCReqBody {

    public final KDCOptions kdcOptions;
    public final PrincipalName cname;
    public final Realm crealm;
    public final PrincipalName sname;
    public final KerberosTime from;
    public final KerberosTime till;
    public final KerberosTime rtime;
    public final int nonce;
    /**
     * Encoded in array order as a SEQUENCE OF INTEGER; an empty array gives an empty SEQUENCE.
     */
    public final int[] eType;
    public final HostAddresses addresses;
    public final EncryptedData encAuthorizationData;
    public final Ticket[] additionalTickets;

    public KDCReqBody(KDCOptions options, PrincipalName cname, Realm crealm, PrincipalName sname,
            KerberosTime from, KerberosTime till, KerberosTime rtime, int nonce, int[] eTypes,
            HostAddresses addresses, EncryptedData encAuthorizationData, Ticket[] additionalTickets) {
        kdcOptions = options;
        this.cname = cname;
        this.crealm = crealm;
        this.sname = sname;
        this.from = from;
        this.till = till;
        this.rtime = rtime;
        this.nonce = nonce;
        // eTypes and additionalTickets are kept by reference, so changes the caller makes after
        // construction alter what asn1Encode writes.
        eType = eTypes;
        this.addresses = addresses;
        this.encAuthorizationData = encAuthorizationData;
        this.additionalTickets = additionalTickets;
    }

    public PrincipalName getClient() {
        return cname;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream o = new DerOutputStream().putExplicit(0, kdcOptions.asn1Encode());
        // A null cname leaves tag 1 out; RFC 4120 uses this field only in AS requests.
        if (cname != null)
            o.putExplicit(1, cname.asn1Encode());
        o.putExplicit(2, crealm.asn1Encode());
        if (sname != null)
            o.putExplicit(3, sname.asn1Encode());
        if (from != null)
            o.putExplicit(4, from.asn1Encode());
        o.putExplicit(5, till.asn1Encode());
        if (rtime != null)
            o.putExplicit(6, rtime.asn1Encode());
        o.putExplicit(7, new DerOutputStream().putInteger(nonce));
        DerOutputStream e = new DerOutputStream();
        // With eTypes {18, 17} this writes SEQUENCE { INTEGER 18, INTEGER 17 } under tag 8.
        for (int t : eType)
            e.putInteger(t);
        o.putExplicit(8, e.sequence());
        if (addresses != null)
            o.putExplicit(9, addresses.asn1Encode());
        if (encAuthorizationData != null)
            o.putExplicit(10, encAuthorizationData.asn1Encode());
        if (additionalTickets != null) {
            DerOutputStream t = new DerOutputStream();
            // Each ticket's full encoding becomes one element of the SEQUENCE under tag 11.
            for (Ticket k : additionalTickets)
                t.putDerValue(k.asn1Encode());
            o.putExplicit(11, t.sequence());
        }
        return o.sequence();
    }
}
