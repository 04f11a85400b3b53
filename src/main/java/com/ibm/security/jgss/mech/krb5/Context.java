/*
 * Pairs a token type, which indexes the SGN_ALG and name tables, with a seal algorithm, and maps
 * SGN_ALG fields to types and back. Index 0 has no name and stands for no known algorithm.
 */
package com.ibm.security.jgss.mech.krb5;

/** The algorithms of an RFC 1964 message token: its type (the checksum type, DesChecksumToken's) and seal algorithm. */
class Context {

    // first SGN_ALG byte and name of each type
    private static final byte[] sgnAlg = { -1, 0x01, 0x00, 0x02, 0x11, 0x04 };
    private static final String[] names = { null, "MD2.5", "DES MAC MD5", "DES MAC", "HMAC MD5 ARCFOUR", "HMAC SHA1 DES3-KD" };

    private final int type;
    private final int sealAlg;

    Context(int type, int sealAlg) {
        this.type = type;
        this.sealAlg = sealAlg;
    }

    int getType() {
        return type;
    }

    /** The SGN_ALG field. */
    byte[] getEncoded() {
        return new byte[] { sgnAlg[type], 0 };
    }

    /** The type that an SGN_ALG field names, 0 if none. */
    static int readAlgorithm(byte[] tag) {
        // Searches from the highest type down to 1 and needs the second byte to be 0, so 11 00
        // gives 4 and an unknown field gives 0.
        for (int t = sgnAlg.length; --t > 0; )
            if (tag[0] == sgnAlg[t] && tag[1] == 0)
                return t;
        return 0;
    }

    /**
     * Valid types run from 1 to 5; 0 and anything past the table are unsupported.
     */
    static boolean isSupportedType(int type) {
        return type > 0 && type < sgnAlg.length;
    }

    static String tokenTypeName(int type) {
        return names[type];
    }

    public String toString() {
        return names[type] + " " + sealAlg;
    }
}
