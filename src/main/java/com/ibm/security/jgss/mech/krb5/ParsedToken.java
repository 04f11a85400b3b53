/*
 * Holds the parts a token parser split out, by reference rather than copied, set only in the
 * constructor. For RFC 4757 tokens BaseToken.parse fills it with seal algorithm 7 for RC4 or 9 for
 * none and leaves flags null.
 */
package com.ibm.security.jgss.mech.krb5;

/** The parts of a received per-message token (RFC 4757 or RFC 4121). */
class ParsedToken {

    private int sealAlgorithm;
    private byte[] header;
    private byte[] encryptedSequenceNumber;
    private byte[] checksum;
    private byte[] flags;
    private byte[] data;

    ParsedToken(int sealAlgorithm, byte[] header, byte[] encryptedSequenceNumber, byte[] checksum,
            byte[] flags, byte[] data) {
        this.sealAlgorithm = sealAlgorithm;
        this.header = header;
        this.encryptedSequenceNumber = encryptedSequenceNumber;
        this.checksum = checksum;
        this.flags = flags;
        this.data = data;
    }

    /**
     * Rc4WrapToken.parseToken treats 7 as encrypted data, 9 as plain data and any other value as a
     * bad QOP.
     */
    int getSealAlgorithm() {
        return sealAlgorithm;
    }

    byte[] getHeader() {
        return header;
    }

    byte[] getEncryptedSequenceNumber() {
        return encryptedSequenceNumber;
    }

    byte[] getChecksum() {
        return checksum;
    }

    byte[] getFlags() {
        return flags;
    }

    byte[] getData() {
        return data;
    }
}
