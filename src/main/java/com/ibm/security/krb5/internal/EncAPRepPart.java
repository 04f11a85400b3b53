package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** The decrypted part of an AP-REP ([APPLICATION 27]). */
public class EncAPRepPart {

    public final KerberosTime ctime;
    public final int cusec;
    public final EncryptionKey subKey;
    public final Integer seqNumber;

    public EncAPRepPart(KerberosTime ctime, int cusec, EncryptionKey subKey, Integer seqNumber) {
        this.ctime = ctime;
        this.cusec = cusec;
        this.subKey = subKey;
        this.seqNumber = seqNumber;
    }

    public EncAPRepPart(byte[] encoding) throws Asn1Exception, IOException {
        DerValue der = new DerValue(encoding);
        if (!der.isApplication(27))
            throw new Asn1Exception(906);
        DerInputStream in = der.explicit().getData();
        ctime = new KerberosTime(in.required(0));
        cusec = in.required(1).getInteger();
        DerValue v = in.optional(2);
        subKey = v == null ? null : new EncryptionKey(v);
        v = in.optional(3);
        seqNumber = v == null ? null : v.getInteger();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream o = new DerOutputStream().putExplicit(0, ctime.asn1Encode())
                .putExplicit(1, new DerOutputStream().putInteger(cusec));
        if (subKey != null)
            o.putExplicit(2, subKey.asn1Encode());
        if (seqNumber != null)
            o.putExplicit(3, new DerOutputStream().putInteger(seqNumber));
        return o.application(27);
    }
}
