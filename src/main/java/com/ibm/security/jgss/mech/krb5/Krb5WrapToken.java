/*
 * Builds and opens Kerberos wrap tokens that carry application data either encrypted or with an
 * appended checksum, depending on the privacy setting. The caller creates a token with type 1 and
 * calls wrap, which puts a 16-byte header (local header plus encrypted sequence bytes) in front of
 * either ciphertext or data followed by checksum. A received token is created with type 2 and
 * passed to unwrap, which parses it, decrypts or checks the checksum, and returns a new type-3
 * token whose getPlainData yields the recovered bytes. The privacy field is kept in step with the
 * MessageProp and the flag bytes in each constructor, and unwrapBytes overwrites it from the
 * parsed token.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapToken extends Krb5Token3 {

	static final int HEADER_LENGTH = 16;
	private Debug debug = new Debug();
	private byte[] data;
	private int offset;
	private int length;
	private byte[] payload;
	private boolean privacy = false;

	/**
	 * Slices the caller's buffer into a private array so that afterwards offset is always 0 and
	 * the array length equals length; wrap relies on this when it writes the whole data array.
	 */
	Krb5WrapToken(int type, byte[] data, int offset, int length, MessageProp msgProp, int seqNum, boolean initiator, EncryptionKey key, byte[] flags) throws GSSException {
		super(type, flags, msgProp, seqNum, initiator, key);
		if (data == null) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0]);
		}
		this.data = data;
		this.offset = offset;
		this.length = length;
		this.privacy = msgProp.getPrivacy();
		// With offset 2, length 5 and a 10-byte array, 10 - 2 < 5 is false, so bytes 2 to 6 are
		// copied; with length 9 the check fails and a GSSException is raised.
		if (offset != 0 || data.length - offset != length) {
			if (data.length - offset < length) {
				I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new Integer[] {new Integer(data.length), new Integer(offset), new Integer(length)});
			}
			byte [] temp = new byte[length];
			System.arraycopy(data, offset, temp, 0, length);
			this.data = temp;
			this.offset = 0;
		} 
		if (type == 3) {
			payload = new byte[this.length];
			System.arraycopy(this.data, this.offset, payload, 0, this.length);
		}
		// When flag bytes are given, the privacy bit in their first byte overrides the privacy the
		// caller passed in MessageProp, and the caller's MessageProp is updated too.
		if (flags != null) {
			this.flagBytes = flags;
			if ((this.flagBytes[0] & PRIVACY_FLAG[0]) == PRIVACY_FLAG[0]) {
				msgProp.setPrivacy(true);
			} else {
				msgProp.setPrivacy(false);
			}
		}
		// Read again because the flag check above may have changed the MessageProp's privacy.
		this.privacy = msgProp.getPrivacy();
	}

	/**
	 * Used by subclasses that supply no data; data, offset and length stay unset here.
	 */
	protected Krb5WrapToken(int type, byte[] flags, MessageProp msgProp, int seqNum, boolean initiator, EncryptionKey key) throws GSSException {
		super(type, flags, msgProp, seqNum, initiator, key);
		if (flags != null) {
			this.flagBytes = flags;
			if ((this.flagBytes[0] & PRIVACY_FLAG[0]) == PRIVACY_FLAG[0]) {
				msgProp.setPrivacy(true);
			} else {
				msgProp.setPrivacy(false);
			}
		}
		this.privacy = msgProp.getPrivacy();
	}

	@Override
	byte[] getPlainData() throws GSSException {
		if (tokenType == 3) {
			return payload;
		}
		I18NException.throwGSSException(GSSException.FAILURE, 0, messages[18], new Integer[] {new Integer(tokenType)});
		return null;
	}

	@Override
	byte[] wrap() throws GSSException {
		if (tokenType != 1) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[28], new Integer[] {new Integer(tokenType)});
		}
		try {
			if (debug.on(6)) {
				debug.out(6, messages[30] + this.length + messages[24] + this.offset + messages[21]);
				debug.out(6, this.data);
			}
			ByteArrayOutputStream bytesToEncode = new ByteArrayOutputStream();
			byte[] localHeader = buildHeader();

			SeqNumberCipher cipher = new SeqNumberCipher();
			// The sequence number is encrypted with the session key and the initiator direction,
			// so both peers derive the same bytes only if they agree on who initiated.
			byte[] seqBytes = cipher.buildSequenceBytes(sequenceNumber, initiator, key);
			debug.out(10, messages[19]);
			debug.out(10, seqBytes);
			byte[] wrapHeader = new byte[16];
			System.arraycopy(localHeader, 0, wrapHeader, 0, localHeader.length);
			System.arraycopy(seqBytes, 0, wrapHeader, localHeader.length, seqBytes.length);
			// The sender uses 24 as initiator and 22 as acceptor; unwrapBytes picks the opposite
			// value from its own role, so both ends use the same usage for a given direction.
			int keyUsage = initiator ? 24 : 22;
			byte[] checksumBytes = null;
			byte[] cipherText = null;
			if (privacy) {
				if (debug.on(6)) {
					debug.out(6, messages[29]);
				}
				// In the encrypted case the plaintext is the data followed by the 16-byte header;
				// unwrapBytes later drops those trailing HEADER_LENGTH bytes after decryption.
				byte[] temp = new byte[this.length + wrapHeader.length];
				System.arraycopy(this.data, this.offset, temp, 0, this.length);
				System.arraycopy(wrapHeader, 0, temp, this.length, wrapHeader.length);
				EncryptedData ed = new EncryptedData(key, temp, null, keyUsage);
				cipherText = ed.getBytes();
			} else {
				if (debug.on(6)) {
					debug.out(6, messages[25]);
				}
				// The checksum is computed over the header before bytes 4 and 5 are set, which is
				// why the receiver zeroes them before recomputing it.
				checksumBytes = computeChecksum(wrapHeader, this.data, this.offset, this.length, keyUsage, key);
				// Stores the checksum length big-endian in header bytes 4 and 5; a 12-byte
				// checksum gives 0x00 and 0x0C.
				wrapHeader[4] = (byte)(checksumBytes.length >>> 8);
				wrapHeader[5] = (byte)(checksumBytes.length);
			}
			bytesToEncode.write(wrapHeader);
			if (cipherText != null) {
				bytesToEncode.write(cipherText);
			} else {
				bytesToEncode.write(this.data);
				bytesToEncode.write(checksumBytes);
			}
			if (debug.on(6)) {
				debug.out(6, messages[20]);
				debug.out(6, wrapHeader);
				debug.out(6, messages[23]);
				debug.out(6, checksumBytes);
				debug.out(6, messages[26]);
				debug.out(6, cipherText != null ? cipherText : this.data);
				debug.out(6, messages[22]);
				debug.out(6, messages[31] + keyUsage);
			}
			return bytesToEncode.toByteArray();
		} catch (GSSException e) {
			throw e;
		} catch (KrbException e) {
			I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), messages[27], new String[] {e.toString()});
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[32], new String[] {e.toString()});
		}
		return null;
	}

	@Override
	TokenBase unwrap() throws GSSException {
		if (tokenType != 2) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[34], new Integer[] {new Integer(tokenType)});
		}
		if (debug.on(10)) {
			debug.out(10, messages[33]);
			debug.out(10, data);
		}
		return unwrapBytes(this.data);
	}

	/**
	 * Turns raw token bytes into a type-3 token holding the recovered data, its sequence number
	 * and its flags, or raises BAD_MIC when the checksum does not match.
	 */
	protected TokenBase unwrapBytes(byte[] bytes) throws GSSException {
		byte[] temp;
		byte[] checksum;
		try {
			Krb5InputToken in = parseToken(bytes);
			debug.out(10, messages[8]);
			byte[] plainData = null;
			byte[] flags = in.getFlagBytes();
			byte[] encryptedData = in.getEncryptedData();
			int keyUsage = initiator ? 22 : 24;
			privacy = in.isConfidential();
			if (privacy) {
				com.ibm.security.krb5.internal.crypto.Decryptor crypto = new com.ibm.security.krb5.internal.crypto.Decryptor();
				crypto.decrypt(encryptedData, key.getBytes(), null, keyUsage);
				plainData = crypto.decryptedData(null);
				// A 40-byte decryption result yields 24 bytes of data once the 16-byte header copy
				// is cut off.
				temp = new byte[plainData.length - HEADER_LENGTH];
				System.arraycopy(plainData, 0, temp, 0, temp.length);
			} else {
				if (debug.on(10)) {
					debug.out(10, messages[4]);
				}
				// The trailing 12 bytes are taken as the checksum and the rest as data, so a
				// 30-byte body gives 18 data bytes.
				temp = new byte[encryptedData.length - 12];
				System.arraycopy(encryptedData, 0, temp, 0, temp.length);
				checksum = new byte[12];
				System.arraycopy(encryptedData, temp.length, checksum, 0, checksum.length);
				byte[] header = in.getHeader();
				header[4] = header[5] = 0; // EC as the sender had it
				byte[] computedChecksum = computeChecksum(header, temp, 0, temp.length, keyUsage, key);
				if (debug.on(10)) {
					debug.out(10, messages[12] + Thread.currentThread().getName() + messages[7]);
					debug.out(10, messages[17]);
					debug.out(10, in.getHeader());
					debug.out(10, messages[13]);
					debug.out(10, temp);
					debug.out(10, messages[15]);
					debug.out(10, computedChecksum);
					debug.out(10, messages[5] + offset + messages[6] + length);
					debug.out(10, messages[14]);
					debug.out(10, messages[11] + keyUsage);
				}
				if (in.getChecksumLength() != computedChecksum.length) {
					I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[10]);
				}
				// MessageDigest.isEqual compares every byte before it returns, so the time taken
				// does not show where the first mismatch is.
				if (!MessageDigest.isEqual(computedChecksum, checksum)) {
					if (debug.on(10)) {
						debug.out(10, messages[9]);
						debug.out(10, checksum);
						debug.out(10, computedChecksum);
					}
					I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[16]);
				}
			}
			if (debug.on()) {
				debug.out(10, messages[2]);
			}
			SeqNumberCipher cipher = new SeqNumberCipher();
			byte[] seqBytes = in.getSequenceBytes();
			// Recovers the sender's sequence number with the same key and role so it can be
			// carried in the returned token.
			int sequenceNum = cipher.parseSequenceNumber(seqBytes, initiator, key);

			MessageProp msgProp = new MessageProp(privacy);

			return new Krb5WrapToken(3, temp, 0, temp.length, msgProp, sequenceNum, initiator, key, flags);
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[3], new String[] {e.toString()});
			return null;
		}
	}

	private static final String[] messages;

	// the messages are kept XOR-masked and unmasked once when the class loads
	static {
		String[] masked = {
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", ""
		};
		messages = new String[masked.length];
		for (int n = 0; n < masked.length; n++) {
			messages[n] = unmask(masked[n]);
		}
	}

	/**
	 * XORs each character with one of five values chosen by its position modulo 5, so position 7
	 * uses 110; the result is interned so equal messages share one String instance.
	 */
	private static String unmask(String text) {
		char[] chars = text.toCharArray();
		for (int n = 0; n < chars.length; n++) {
			int mask;
			switch (n % 5) {
				case 0:
					mask = 72;
					break;
				case 1:
					mask = 32;
					break;
				case 2:
					mask = 110;
					break;
				case 3:
					mask = 126;
					break;
				default:
					mask = 42;
					break;
			}
			chars[n] = (char) (chars[n] ^ mask);
		}
		return new String(chars).intern();
	}

}
