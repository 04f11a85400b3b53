/*
 * Decodes a KRB-ERROR from DER and can re-encode it. Fields follow context tags 0 to 12 in order;
 * absent optional ones become null, and encoding skips exactly the null ones, so a decoded error
 * re-encodes with the same tags present.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** A KRB-ERROR ([APPLICATION 30]). */
public class KRBError {

    public final int pvno;
    public final int msgType;
    public final KerberosTime ctime;
    /**
     * Boxed so that an absent cusec (null) differs from zero, while susec is a required plain int.
     */
    public final Integer cusec;
    public final KerberosTime stime;
    public final int susec;
    public final int errorCode;
    public final Realm crealm;
    public final PrincipalName cname;
    public final Realm realm;
    public final PrincipalName sname;
    public final String eText;
    public final byte[] eData;

    public KRBError(byte[] encoding) throws Asn1Exception, IOException {
        this(new DerValue(encoding));
    }

    public KRBError(DerValue encoding) throws Asn1Exception, IOException {
        if (!encoding.isApplication(30))
            throw new Asn1Exception(906);
        DerInputStream in = encoding.explicit().getData();
        // Unlike the other decoders here, pvno and msgType are kept rather than discarded, and
        // asn1Encode writes them back.
        pvno = in.required(0).getInteger();
        msgType = in.required(1).getInteger();
        DerValue v = in.optional(2);
        ctime = v == null ? null : new KerberosTime(v);
        v = in.optional(3);
        cusec = v == null ? null : v.getInteger();
        stime = new KerberosTime(in.required(4));
        susec = in.required(5).getInteger();
        errorCode = in.required(6).getInteger();
        v = in.optional(7);
        crealm = v == null ? null : new Realm(v);
        v = in.optional(8);
        // The client name is decoded against crealm, which is null when tag 7 is absent.
        cname = v == null ? null : new PrincipalName(v, crealm);
        realm = new Realm(in.required(9));
        // The server name always uses the required realm at tag 9.
        sname = new PrincipalName(in.required(10), realm);
        v = in.optional(11);
        // eText is read as a GeneralString and written back the same way at tag 11.
        eText = v == null ? null : v.getGeneralString();
        v = in.optional(12);
        // eData keeps the raw octets; PAData.parse can decode them when they hold a METHOD-DATA.
        eData = v == null ? null : v.getOctetString();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream o = new DerOutputStream().putExplicit(0, new DerOutputStream().putInteger(pvno))
                .putExplicit(1, new DerOutputStream().putInteger(msgType));
        if (ctime != null)
            o.putExplicit(2, ctime.asn1Encode());
        if (cusec != null)
            o.putExplicit(3, new DerOutputStream().putInteger(cusec));
        o.putExplicit(4, stime.asn1Encode()).putExplicit(5, new DerOutputStream().putInteger(susec))
                .putExplicit(6, new DerOutputStream().putInteger(errorCode));
        if (crealm != null)
            o.putExplicit(7, crealm.asn1Encode());
        if (cname != null)
            o.putExplicit(8, cname.asn1Encode());
        o.putExplicit(9, realm.asn1Encode()).putExplicit(10, sname.asn1Encode());
        if (eText != null)
            o.putExplicit(11, new DerOutputStream().putGeneralString(eText));
        if (eData != null)
            o.putExplicit(12, new DerOutputStream().putOctetString(eData));
        return o.application(30);
    }
}
