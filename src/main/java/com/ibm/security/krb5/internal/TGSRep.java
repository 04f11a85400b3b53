/*
 * Decodes a TGS reply by handing the DER value to KDCRep, which checks it against application tag
 * 13.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** A TGS-REP ([APPLICATION 13] KDC-REP). */
public class TGSRep extends KDCRep {

    public TGSRep(DerValue encoding) throws Asn1Exception, IOException {
        super(encoding, 13);
    }
}
