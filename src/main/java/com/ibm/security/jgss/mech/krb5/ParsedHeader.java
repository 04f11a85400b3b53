/*
 * Holds the parts of a received RFC 1964 token: the algorithm type, the 8 header octets the
 * checksum covers, SND_SEQ and SGN_CKSUM. The fields are final and set only in the constructor,
 * which stores the arrays it is given rather than copies, so a caller that changes them changes
 * this header too.
 */
package com.ibm.security.jgss.mech.krb5;

/** A received RFC 1964 token: its algorithm type, the 8 header octets the checksum covers, SND_SEQ and SGN_CKSUM. */
class ParsedHeader {

    private final int algorithmType;
    private final byte[] header;
    private final byte[] encryptedSequenceNumber;
    private final byte[] checksum;

    ParsedHeader(int algorithmType, byte[] header, byte[] encryptedSequenceNumber, byte[] checksum) {
        this.algorithmType = algorithmType;
        this.header = header;
        this.encryptedSequenceNumber = encryptedSequenceNumber;
        this.checksum = checksum;
    }

    int getAlgorithmType() {
        return algorithmType;
    }

    /** The header octets, prefix of the checksum. */
    byte[] getHeader() {
        return header;
    }

    byte[] getEncryptedSequenceNumber() {
        return encryptedSequenceNumber;
    }

    /** The received checksum. */
    byte[] getChecksum() {
        return checksum;
    }
}
