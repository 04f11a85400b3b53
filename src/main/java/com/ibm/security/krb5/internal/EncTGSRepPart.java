/*
 * Decodes the decrypted TGS-REP part through EncKDCRepPart, which accepts either tag 25 or 26.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** The decrypted part of a TGS-REP. */
public class EncTGSRepPart extends EncKDCRepPart {

    public EncTGSRepPart(DerValue encoding) throws Asn1Exception, IOException {
        super(encoding);
    }
}
