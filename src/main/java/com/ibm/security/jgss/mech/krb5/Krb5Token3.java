/*
 * Common state for RFC 4121 tokens. It builds the 8 leading header bytes from direction and
 * privacy, computes the keyed checksum through AesChecksumToken and hands received bytes to
 * Krb5InputToken. getToken and copyState route to the subclass's wrap and unwrap, so the token's
 * type decides which of them a caller may use.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/** Base of the RFC 4121 wrap tokens (token id 05 04). */
abstract class Krb5Token3 extends TokenBase {

	/**
	 * Alias of TokenBase.sealedFlag; its first byte is the privacy bit that Krb5InputToken tests.
	 */
	static final byte[] PRIVACY_FLAG = sealedFlag;

	protected int tokenType;
	protected byte[] flagBytes;
	protected MessageProp msgProp;
	protected int sequenceNumber;
	protected boolean initiator;
	protected EncryptionKey sessionKey;

	Krb5Token3(int type, byte[] flags, MessageProp mp, int seqNum, boolean initiator, EncryptionKey key) {
		tokenType = type;
		msgProp = mp;
		sequenceNumber = seqNum;
		this.initiator = initiator;
		sessionKey = key;
		// Also sets TokenBase's key field, so inherited code sees the same key as sessionKey.
		this.key = key;
	}

	abstract byte[] getPlainData() throws GSSException;

	abstract byte[] wrap() throws GSSException;

	abstract TokenBase unwrap() throws GSSException;

	@Override
	byte[] getToken() throws GSSException {
		return wrap();
	}

	@Override
	TokenBase copyState() throws GSSException {
		return unwrap();
	}

	// token id, flags, filler, EC and RRC (both 0)
	byte[] buildHeader() {
		// A token from the acceptor sets senderIsAcceptor's bit and a private one adds the privacy
		// bit, so an acceptor's sealed token has both in byte 2; Krb5InputToken reads the sequence
		// number after these 8 bytes.
		return new byte[] { 5, 4, (byte)((initiator ? 0 : senderIsAcceptor[0]) | (msgProp.getPrivacy() ? PRIVACY_FLAG[0] : 0)), (byte)0xFF, 0, 0, 0, 0 };
	}

	// the keyed checksum of len bytes of data from off followed by the header
	byte[] computeChecksum(byte[] header, byte[] data, int off, int len, int usage, EncryptionKey key) throws GSSException {
		// Only the len bytes from off are copied, so data may be a larger buffer.
		return new AesChecksumToken(header, Arrays.copyOfRange(data, off, off + len), key, usage).generateToken();
	}

	Krb5InputToken parseToken(byte[] token) {
		return new Krb5InputToken(token);
	}
}
