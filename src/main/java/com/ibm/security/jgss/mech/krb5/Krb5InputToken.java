/*
 * Reads fields at fixed offsets of a received RFC 4121 token. It keeps the caller's array rather
 * than a copy, so later changes to that array show through.
 */
package com.ibm.security.jgss.mech.krb5;

import java.util.Arrays;

/** The fields of a received RFC 4121 wrap token. */
class Krb5InputToken {

	private byte[] token;

	Krb5InputToken(byte[] token) {
		this.token = token;
	}

	byte[] getHeader() {
		return Arrays.copyOf(token, 16);
	}

	byte[] getFlagBytes() {
		return new byte[] { token[2] };
	}

	boolean isConfidential() {
		return (token[2] & Krb5Token3.PRIVACY_FLAG[0]) != 0;
	}

	int getChecksumLength() {
		// Bytes 4 and 5 read big-endian: 00 0c gives 12.
		return (token[4] & 0xFF) << 8 | token[5] & 0xFF;
	}

	byte[] getSequenceBytes() {
		return Arrays.copyOfRange(token, 8, 16);
	}

	/**
	 * Everything after the 16-byte header.
	 */
	byte[] getEncryptedData() {
		return Arrays.copyOfRange(token, 16, token.length);
	}
}
