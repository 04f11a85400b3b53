package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.HmacCrypto;

import java.util.Arrays;

import org.ietf.jgss.GSSException;

class SeqNumberChecksum {
	private boolean initiator;
	private byte[] seedBytes;
	private EncryptionKey key;
	private static final int DEFAULT_FLAG = 0x00;
	private Debug debug = new Debug();

	private static final String[] strings = {
			(
"\u2292\u14eb\ue9c9\u1b49\ub6f2\u0000"), 
			(
"\ub5b9\ubcb6\ue9c9\u1b49\ub6f2\u0000"), 
			(
"\u8f60\ucec2\ue9c9\u1b49\ub6f2\u0000"), 
			(
"\u641d\u33b8\ue9c9\u1b49\ub6f2\u0000"), 
			(
"\ucf2a\ucb7b\ue9c9\u1b49\ub6f2\u0000"), 
			(
"\u7b5e\u1269\ue9c9\u1b49\ub6f2\u0000"), 
			(
"\u85bb\ue1e2\ue9c9\u1b49\ub6f2\u0000"), 
			(
"\u41e7\u4f5d\ue9c9\u1b49\ub6f2\u0000"), 
			(
"\ua55c\u2c78\ue9c9\u1b49\ub6f2\u0000"), 
			(
"\u21f9\u2989\ue9c9\u1b49\ub6f2\u0000"), 
			(
"\u1f98\uf886\ue9c9\u1b49\ub6f2\u0000"), 
			(
"\u4e9f\u1261\ue9c9\u1b49\ub6f2"), 
};
	/**
	 *  Constructor.
	 *
	**/
	SeqNumberChecksum(boolean isInitiator, byte[] seedBytes, EncryptionKey key) {
		if (key == null)
			I18NException.throwIllegalArgumentException(strings[0]);
		if (seedBytes == null)
			I18NException.throwIllegalArgumentException(strings[1]);

		initiator = isInitiator;
		this.seedBytes = seedBytes;
		this.key = key;
	}

	/**
	 * Encrypts the given sequence number and the direction filler into 8 bytes.
	**/
	byte[] encryptSequenceNumber(int sequenceNumber) throws GSSException {
		try {
			// construct plain text
			byte[] plainText = new byte[8];
			TokenBase.writeIntBe(sequenceNumber, plainText);
			byte filler = (byte) (initiator ? 0x00 : 0xFF);
			Arrays.fill(plainText, 4, plainText.length, filler);
			debug.out(6, strings[11] + sequenceNumber
				+ strings[7] + initiator);
			debug.out(6, plainText);
			// encrypt the sequence number
			byte[] derivedKey = new DerivedKey(key, seedBytes, 0).getDerivedKey();
			byte[] encryptedSeqNumber = HmacCrypto.crypt(derivedKey, plainText, true);
			if (encryptedSeqNumber.length > 8) { // truncate
				byte[] tmp = new byte[8];
				System.arraycopy(encryptedSeqNumber, 0, tmp, 0, 8);
				encryptedSeqNumber = tmp;
			} else if (encryptedSeqNumber.length < 8) {
				I18NException.throwGSSException(GSSException.FAILURE,
					0,
					strings[9],
					new Integer[] { new Integer(encryptedSeqNumber.length), new Integer(8) });
			}
			debug.out(6, strings[8]);
			debug.out(6, encryptedSeqNumber);
			return encryptedSeqNumber;
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE,
				0,
				strings[10],
				new String[] { e.toString() });
		}
		return null;
	}

	/**
	 * Decrypts an encrypted sequence number and verifies its filler bytes.
	**/
	int decryptSequenceNumber(byte[] encryptedSeqNumber) throws GSSException {
		try {
			// decrypt the sequence number
			byte[] derivedKey = new DerivedKey(key, seedBytes, 0).getDerivedKey();
			byte[] seqNumberBytes = HmacCrypto.crypt(derivedKey, encryptedSeqNumber, false);
			if (seqNumberBytes.length > 8) { // truncate
				byte[] tmp = new byte[8];
				System.arraycopy(seqNumberBytes, 0, tmp, 0, 8);
				seqNumberBytes = tmp;
			} else if (seqNumberBytes.length < 8) {
				I18NException.throwGSSException(GSSException.FAILURE, 0, strings[5],
					new Integer[] { new Integer(seqNumberBytes.length), new Integer(8) });
			}
			debug.out(6, strings[4]);
			debug.out(6, seqNumberBytes);
			byte expectedValue = initiator ? (byte) 0xFF : (byte) 0x00;
			for (int i = 4; i < 7; i++) {
				if (seqNumberBytes[i] != expectedValue)
					I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[3]);
			}
			int sequenceNumber = TokenBase.readIntBe(seqNumberBytes);
			debug.out(10, strings[2] + sequenceNumber);
			return sequenceNumber;
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[6],
				new String[] { e.toString() });
		}
		return -1;
	}
}
