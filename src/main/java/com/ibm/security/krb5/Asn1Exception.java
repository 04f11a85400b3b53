/*
 * A KrbException subtype, made from an error code alone, thrown when ASN.1 decoding meets an
 * unexpected encoding.
 */
package com.ibm.security.krb5;

/**
 * An encoding that is not the ASN.1 type that was expected.
 */
public class Asn1Exception extends KrbException {

    private static final long serialVersionUID = 1L;

    public Asn1Exception(int code) {
        super(code);
    }
}
