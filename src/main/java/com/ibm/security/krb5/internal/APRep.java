/*
 * Parses and builds an AP-REP whose only kept content is the encrypted part; encoding writes the
 * fixed version 5 and message type 15 ahead of it.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** An AP-REP ([APPLICATION 15]) carrying the encrypted part. */
public class APRep {

    public final EncryptedData encPart;

    public APRep(byte[] encoding) throws Asn1Exception, IOException {
        DerValue der = new DerValue(encoding);
        if (!der.isApplication(15))
            throw new Asn1Exception(906);
        DerInputStream in = der.explicit().getData();
        // Tags 0 and 1 (pvno and msg-type) must be present, but their values are discarded, so a
        // reply carrying another version is accepted.
        in.required(0);
        in.required(1);
        encPart = new EncryptedData(in.required(2));
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        return new DerOutputStream().putExplicit(0, new DerOutputStream().putInteger(5))
                .putExplicit(1, new DerOutputStream().putInteger(15)).putExplicit(2, encPart.asn1Encode())
                .application(15);
    }
}
