/*
 * Builds DER encodings by appending tag-length-value triples to a byte buffer. Each put method
 * returns this, so fields are chained and then closed with sequence() or application(n). Nested
 * structures come from a separate inner stream or from another type's encoding and are wrapped
 * with putExplicit.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Writes DER values one after another.
 */
public class DerOutputStream extends ByteArrayOutputStream {

    public DerOutputStream write(byte tag, byte[] contents) {
        // DerValue.toByteArray adds the tag and the DER length in front of the contents.
        writeBytes(new DerValue(tag, contents).toByteArray());
        return this;
    }

    public DerOutputStream putInteger(int i) {
        // toByteArray gives the shortest two's-complement form: 127 is 7F, 128 is 00 80 and -1 is
        // FF.
        return write(DerValue.tag_Integer, BigInteger.valueOf(i).toByteArray());
    }

    public DerOutputStream putOctetString(byte[] b) {
        return write(DerValue.tag_OctetString, b);
    }

    /** A BIT STRING with no unused bits. */
    public DerOutputStream putBitString(byte[] bits) {
        // The zero first byte of b is the unused-bits count that a BIT STRING needs.
        byte[] b = new byte[bits.length + 1];
        System.arraycopy(bits, 0, b, 1, bits.length);
        return write(DerValue.tag_BitString, b);
    }

    public DerOutputStream putGeneralString(String s) {
        return write(DerValue.tag_GeneralString, s.getBytes(StandardCharsets.UTF_8));
    }

    public DerOutputStream putGeneralizedTime(Date d) {
        // The pattern has no fraction, so any milliseconds of d are dropped.
        return write(DerValue.tag_GeneralizedTime, DerValue.format().format(d).getBytes(StandardCharsets.US_ASCII));
    }

    /** Writes an already encoded value, such as another type's asn1Encode(). */
    public DerOutputStream putDerValue(byte[] encoded) {
        writeBytes(encoded);
        return this;
    }

    /** Writes the explicit tag [n] around an encoded value. */
    public DerOutputStream putExplicit(int n, byte[] encoded) {
        // 0xa0 marks a context-specific constructed tag, and n takes the low five bits, so [3]
        // becomes 0xA3.
        return write((byte) (0xa0 | n), encoded);
    }

    /** Writes the explicit tag [n] around the values written to inner. */
    public DerOutputStream putExplicit(int n, DerOutputStream inner) {
        return putExplicit(n, inner.toByteArray());
    }

    /** The values written so far wrapped as a SEQUENCE. */
    public byte[] sequence() {
        // The buffer is not cleared, so a second call returns the same bytes plus anything written
        // since.
        return new DerValue(DerValue.tag_Sequence, toByteArray()).toByteArray();
    }

    /** The values written so far wrapped as a SEQUENCE inside [APPLICATION n]. */
    public byte[] application(int n) {
        // 0x60 marks an application constructed tag, so [APPLICATION 1] wraps the SEQUENCE as
        // 0x61.
        return new DerValue((byte) (0x60 | n), sequence()).toByteArray();
    }
}
