/*
 * Computes a keyed checksum over an 8- or 16-byte prefix and a message with an AES Kerberos key,
 * and later compares a received checksum against it. A caller constructs an instance with the
 * prefix, message, key and optionally a key usage, then calls buildToken or generateToken.
 * buildToken picks the checksum routine from the key's encryption type and returns a new instance
 * that holds the result, which getToken and verify require. The instance the caller constructed is
 * never given a token itself.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;

import java.security.MessageDigest;

import org.ietf.jgss.GSSException;

class AesChecksumToken {

	private byte[] message = null;
	private byte[] prefix = null;
	private int tokenType = 0;
	private EncryptionKey key;
	private boolean encrypted = false;
	/**
	 * Set only through the private constructor that buildToken calls; it stays null on
	 * caller-built instances, so getToken and verify throw on those.
	 */
	private byte[] token = null;
	/**
	 * Passed to Checksum as the key usage number; it stays 0 when the three-argument constructor
	 * is used.
	 */
	private int keyUsage;
	private Debug debug = new Debug();

	AesChecksumToken(byte[] prefix, byte[] message, EncryptionKey key)
			throws GSSException {

		// Only 8- or 16-byte prefixes are accepted, and any other length is rejected before a
		// field is set.
		if (prefix.length != 8 && prefix.length != 16) {
			I18NException.throwGSSException(GSSException.BAD_STATUS, 0,
					lookupStrings[0], new Integer[] { new Integer(8),
							new Integer(prefix.length) });
		}
		this.message = message;
		this.prefix = prefix;
		this.key = key;
	}

	AesChecksumToken(byte[] prefix, byte[] message, EncryptionKey key,
			int keyUsage) throws GSSException {

		if (prefix.length != 8 && prefix.length != 16) {
			I18NException.throwGSSException(GSSException.BAD_STATUS, 0,
					lookupStrings[9], new Integer[] { new Integer(8),
							new Integer(prefix.length) });
		}
		this.message = message;
		this.prefix = prefix;
		this.key = key;
		this.keyUsage = keyUsage;
	}

	AesChecksumToken(byte[] prefix, byte[] message, EncryptionKey key,
			boolean encrypted, int keyUsage) throws GSSException {

		// Chains to the three-argument constructor for prefix validation, then sets the key usage
		// that constructor leaves at 0.
		this(prefix, message, key);
		this.encrypted = encrypted;
		this.keyUsage = keyUsage;
	}

	private AesChecksumToken(byte[] prefix, byte[] message, EncryptionKey key,
			byte[] token, boolean encrypted, int keyUsage) throws GSSException {

		this(prefix, message, key);
		this.token = token;
		this.encrypted = encrypted;
		this.keyUsage = keyUsage;
	}

	AesChecksumToken buildToken() throws GSSException {

		try {
			byte[] finalToken = null;

			// Encryption type 17 selects checksum128 and 18 selects checksum256; both yield 12
			// bytes, and any other type is refused as a bad QOP.
			switch (key.getEType()) {
			case 17:
				finalToken = checksum128();
				break;

			case 18:
				finalToken = checksum256();
				break;

			default:
				I18NException.throwGSSException(GSSException.BAD_QOP, 0,
						lookupStrings[3],
						new Integer[] { new Integer(tokenType) });
				break;
			}

			debug.out(6, lookupStrings[2]);
			debug.out(6, finalToken);

			// Returns a fresh instance rather than storing the result, so this object is left
			// unchanged and can build again.
			return new AesChecksumToken(prefix, message, key, finalToken,
					encrypted, keyUsage);

		} catch (GSSException ge) {

			// Rethrown as is so the generic handler below does not rewrap it as FAILURE.
			throw ge;

		} catch (Exception e) {
			// wrap exception.
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					lookupStrings[1],
					new String[] { e.toString() });
			return null;
		}
	}

	byte[] generateToken() throws GSSException {

		// Each call recomputes the checksum, and the built instance is dropped once its bytes are
		// taken.
		return buildToken().getToken();
	}

	boolean verify(byte[] compToken) throws GSSException {

		try {
			if (token == null) {
				I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
						lookupStrings[10]);
			}

		} catch (GSSException ge) {
			throw ge;
		}

		// A length mismatch, such as an 8-byte value against a 12-byte token, yields false.
		return MessageDigest.isEqual(compToken, token);
	}

	byte[] getToken() throws GSSException {

		try {
			if (token == null) {
				I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
						lookupStrings[5]);
			}
		} catch (GSSException ge) {
			throw ge;
		}

		return token;
	}

	/**
	 * Returns the input array itself when it is exactly 8 bytes and a copy of its first 8 bytes
	 * when longer (a 12-byte checksum keeps bytes 0 to 7); shorter input raises BAD_MIC.
	 */
	byte[] toEightBytes(byte[] inbuf) throws GSSException {

		if (inbuf.length == 8) {
			return inbuf;
		}

		if (inbuf.length > 8) {

			byte[] outbuf = new byte[8];
			System.arraycopy(inbuf, 0, outbuf, 0, 8);

			return outbuf;

		} else {

			I18NException.throwGSSException(GSSException.BAD_MIC, 0,
					lookupStrings[4],
					new Integer[] { new Integer(inbuf.length),
							new Integer(8) });
		}

		return null;
	}

	/**
	 * Copies bytes 8 through 15, so a 24-byte input gives its middle 8 bytes and drops the last 8;
	 * input under 16 bytes raises BAD_MIC.
	 */
	byte[] secondHalf(byte[] inbuf) throws GSSException {

		if (inbuf.length < 16) {

			I18NException.throwGSSException(GSSException.BAD_MIC, 0,
					lookupStrings[11],
					new Integer[] { new Integer(inbuf.length),
							new Integer(8) });
			return null;
		}

		byte[] outbuf = new byte[8];
		System.arraycopy(inbuf, 8, outbuf, 0,
				8);

		return outbuf;
	}

	private byte[] computeChecksum(int lengthChecksum, int rawChecksumType)
			throws GSSException {

		try {

			// The buffer holds the message first and the prefix after it, and swapping that order
			// changes every checksum produced.
			byte[] prefixAndMessage = new byte[prefix.length + message.length];
			System.arraycopy(message, 0, prefixAndMessage, 0, message.length);
			System.arraycopy(prefix, 0, prefixAndMessage, message.length,
					prefix.length);
			// The checksum is keyed with this token's key and keyUsage, so both sides need the
			// same usage value for verify to match.
			Checksum checksum = new Checksum(rawChecksumType,
					prefixAndMessage, key, keyUsage);
			byte[] checksumResult = checksum.getBytes();

			try {
				// A result whose length differs from lengthChecksum is rejected as FAILURE instead
				// of being returned.
				if (checksumResult.length != lengthChecksum) {
					I18NException.throwGSSException(
							GSSException.FAILURE,
							0,
							lookupStrings[8],
							new Integer[] {
									new Integer(checksumResult.length),
									new Integer(12) });
				}
			} catch (GSSException ge) {
				throw ge;
			}

			return checksumResult;

		} catch (GSSException ge) {

			throw ge;

		} catch (Exception e) {
			// wrap exception.
			I18NException.throwGSSException(
					GSSException.FAILURE,
					0,
					lookupStrings[7],
					new String[] { lookupStrings[6], e.toString() });
		}

		return null;
	}

	/**
	 * Differs from checksum256 only in the raw checksum type handed to computeChecksum; both
	 * expect 12 bytes.
	 */
	private byte[] checksum128() throws GSSException {

		int rawChecksumType = 15;
		int lengthChecksum = 12;

		return computeChecksum(lengthChecksum, rawChecksumType);
	}

	private byte[] checksum256() throws GSSException {

		int rawChecksumType = 16;
		int lengthChecksum = 12;

		return computeChecksum(lengthChecksum, rawChecksumType);
	}

	// lookup strings, stored XOR-masked and unmasked when the class is loaded
	private static final String[] lookupStrings;

	static {
		String[] masked = { "", "", "", "", "", "", "", "", "", "", "", "" };
		lookupStrings = new String[masked.length];
		for (int index = 0; index < masked.length; index++) {
			char[] chars = masked[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				// Each character is XORed with one of five values, chosen by its position modulo
				// 5, so the pattern repeats every five characters.
				switch (pos % 5) {
				case 0:
					mask = 76;
					break;
				case 1:
					mask = 97;
					break;
				case 2:
					mask = 3;
					break;
				case 3:
					mask = 65;
					break;
				default:
					mask = 89;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ mask);
			}
			// Interned so that equal entries share one String instance.
			lookupStrings[index] = new String(chars).intern();
		}
	}
};
