/*
 * Keeps an instant as epoch milliseconds plus microseconds within the second, created from a
 * millisecond count, the current clock, the epoch or a decoded GeneralizedTime, and encoded back
 * through a Date.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.time.Instant;
import java.util.Date;

/** A Kerberos time (GeneralizedTime to the second) with its microseconds. */
public class KerberosTime {

    private final long millis;
    private final int usec;

    private KerberosTime(Instant t) {
        millis = t.toEpochMilli();
        // From millis 1234 the instant has 234000000 nanos, so usec is 234000.
        usec = t.getNano() / 1000;
    }

    public KerberosTime(long millis) {
        this(Instant.ofEpochMilli(millis));
    }

    /** The current time when initToNow, else the epoch. */
    public KerberosTime(boolean initToNow) {
        // Passing false gives 0 milliseconds and 0 microseconds.
        this(initToNow ? Instant.now() : Instant.EPOCH);
    }

    public KerberosTime(DerValue encoding) throws IOException {
        this(encoding.getGeneralizedTime().getTime());
    }

    public long getTime() {
        return millis;
    }

    public Date toDate() {
        return new Date(millis);
    }

    /** Microseconds within the second. */
    public int getMicroSeconds() {
        return usec;
    }

    public byte[] asn1Encode() {
        return new DerOutputStream().putGeneralizedTime(toDate()).toByteArray();
    }
}
