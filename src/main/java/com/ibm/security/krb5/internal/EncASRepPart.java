/*
 * Decodes the decrypted AS-REP part by handing the DER to EncKDCRepPart, which accepts tag 25 or
 * 26.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** The decrypted part of an AS-REP. */
public class EncASRepPart extends EncKDCRepPart {

    public EncASRepPart(DerValue encoding) throws Asn1Exception, IOException {
        super(encoding);
    }
}
