package com.ibm.security.jgss.mech.krb5;

/** A received RFC 1964 token: its type, the 8 header octets the checksum covers, SND_SEQ and SGN_CKSUM. */
class ParsedHeader {

    private final int tokenType;
    private final byte[] checksum;
    private final byte[] sequenceBytes;
    private final byte[] data;

    ParsedHeader(int tokenType, byte[] checksum, byte[] sequenceBytes, byte[] data) {
        this.tokenType = tokenType;
        this.checksum = checksum;
        this.sequenceBytes = sequenceBytes;
        this.data = data;
    }

    int getTokenType() {
        return tokenType;
    }

    /** The header octets, prefix of the checksum. */
    byte[] getChecksum() {
        return checksum;
    }

    byte[] getSequenceBytes() {
        return sequenceBytes;
    }

    /** The received checksum. */
    byte[] getData() {
        return data;
    }
}
