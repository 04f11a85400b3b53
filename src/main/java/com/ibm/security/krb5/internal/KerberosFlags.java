/*
 * Stores 32 flags as a boolean array and converts them to and from a 4-byte BIT STRING; get and
 * set index the array directly, so indexes outside 0 to 31 throw.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** A 32-bit KerberosFlags BIT STRING; bit 0 is the high bit of the first byte. */
public class KerberosFlags {

    protected final boolean[] bits = new boolean[32];

    public KerberosFlags() {
    }

    public KerberosFlags(boolean[] flags) {
        System.arraycopy(flags, 0, bits, 0, Math.min(flags.length, 32));
    }

    public KerberosFlags(DerValue encoding) throws IOException {
        byte[] b = encoding.getBitString();
        // A short BIT STRING leaves the later flags false: 2 bytes fill only flags 0 to 15. For i
        // = 9 the mask is 0x80 >>> 1 = 0x40 on b[1].
        for (int i = 0; i < 32 && i < b.length * 8; i++)
            bits[i] = (b[i >> 3] & (0x80 >>> (i & 7))) != 0;
    }

    public boolean get(int i) {
        return bits[i];
    }

    public void set(int i, boolean value) {
        bits[i] = value;
    }

    public boolean[] toBooleanArray() {
        // Returns a copy, so changing it does not touch these flags.
        return bits.clone();
    }

    public byte[] asn1Encode() {
        byte[] b = new byte[4];
        for (int i = 0; i < 32; i++)
            if (bits[i])
                b[i >> 3] |= 0x80 >>> (i & 7);
        return new DerOutputStream().putBitString(b).toByteArray();
    }
}
