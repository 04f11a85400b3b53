/*
 * Models the authenticator a client encrypts into an AP-REQ, either assembled from fields or
 * decoded from its DER bytes. Decoding walks context tags 0 to 8 in order and maps absent optional
 * fields to null; encoding mirrors that order and omits every null optional field, so a decoded
 * authenticator re-encodes with the same set of fields.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** An authenticator ([APPLICATION 2]), sent encrypted in an AP-REQ. */
public class Authenticator {

    public final Realm crealm;
    public final PrincipalName cname;
    public final Checksum cksum;
    public final int cusec;
    public final KerberosTime ctime;
    public final EncryptionKey subKey;
    /**
     * Boxed so that an absent sequence number (null) stays distinct from zero; a null value is
     * left out of the encoding.
     */
    public final Integer seqNumber;
    public final AuthorizationData authorizationData;

    public Authenticator(Realm crealm, PrincipalName cname, Checksum cksum, int cusec, KerberosTime ctime,
            EncryptionKey subKey, Integer seqNumber, AuthorizationData authorizationData) {
        this.crealm = crealm;
        this.cname = cname;
        this.cksum = cksum;
        this.cusec = cusec;
        this.ctime = ctime;
        this.subKey = subKey;
        this.seqNumber = seqNumber;
        this.authorizationData = authorizationData;
    }

    public Authenticator(byte[] encoding) throws Asn1Exception, IOException {
        DerValue der = new DerValue(encoding);
        if (!der.isApplication(2))
            throw new Asn1Exception(906);
        DerInputStream in = der.explicit().getData();
        // Tag 0, the protocol version, must be present, but its value is not checked.
        in.required(0);
        crealm = new Realm(in.required(1));
        // The client name is parsed with the realm decoded just before it, so tag 1 must be read
        // ahead of tag 2.
        cname = new PrincipalName(in.required(2), crealm);
        DerValue v = in.optional(3);
        cksum = v == null ? null : new Checksum(v);
        cusec = in.required(4).getInteger();
        ctime = new KerberosTime(in.required(5));
        v = in.optional(6);
        subKey = v == null ? null : new EncryptionKey(v);
        v = in.optional(7);
        seqNumber = v == null ? null : v.getInteger();
        v = in.optional(8);
        authorizationData = v == null ? null : new AuthorizationData(v);
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream o = new DerOutputStream().putExplicit(0, new DerOutputStream().putInteger(5))
                .putExplicit(1, crealm.asn1Encode()).putExplicit(2, cname.asn1Encode());
        if (cksum != null)
            o.putExplicit(3, cksum.asn1Encode());
        // crealm, cname and ctime have no null check in this method, so they must be set before
        // encoding.
        o.putExplicit(4, new DerOutputStream().putInteger(cusec)).putExplicit(5, ctime.asn1Encode());
        if (subKey != null)
            o.putExplicit(6, subKey.asn1Encode());
        if (seqNumber != null)
            o.putExplicit(7, new DerOutputStream().putInteger(seqNumber));
        if (authorizationData != null)
            o.putExplicit(8, authorizationData.asn1Encode());
        return o.application(2);
    }
}
