/*
 * Encodes the current time as a PA-ENC-TS-ENC SEQUENCE, with the time in [0] and its microseconds
 * in [1].
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

/** PA-ENC-TS-ENC: the current time, for encrypted-timestamp pre-authentication. */
public class PAEncTSEnc {

    /**
     * The time is taken once, when the object is built, so every call to asn1Encode encodes that
     * same instant.
     */
    private final KerberosTime time = new KerberosTime(true);

    public byte[] asn1Encode() {
        return new DerOutputStream().putExplicit(0, time.asn1Encode())
                .putExplicit(1, new DerOutputStream().putInteger(time.getMicroSeconds())).sequence();
    }
}
