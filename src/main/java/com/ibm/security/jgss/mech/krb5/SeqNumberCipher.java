package com.ibm.security.jgss.mech.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

class SeqNumberCipher {
	private Debug debug = new Debug();
	private HexDumpEncoder hexEncoder = new HexDumpEncoder();

	private static final String[] strings = {
			(
"\ua8a9\u9988\uab05\u068a\u654a\u0000"), 
			(
"\u59b8\u67c7\uab05\u068a\u654a\u0000"), 
			(
"\ucb4b\u6541\uab05\u068a\u654a\u0000"), 
			(
"\u166b\u24d7\uab05\u068a\u654a\u0000"), 
			(
"\u7f9a\u4927\uab05\u068a\u654a\u0000"), 
			(
"\ud9f3\ud973\uab05\u068a\u654a\u0000"), 
			(
"\u8ef1\uf6a1\uab05\u068a\u654a\u0000"), 
			(
"\u4f96\u2a89\uab05\u068a\u654a\u0000"), 
			(
"\ud6ae\ucf12\uab05\u068a\u654a\u0000"), 
			(
"\u2dfc\u364c\uab05\u068a\u654a\u0000"), 
			(
"\u11a9\u8665\uab05\u068a\u654a\u0000"), 
			(
"\uf90d\u8f38\uab05\u068a\u654a\u0000"), 
			(
"\u15c3\u38db\uab05\u068a\u654a\u0000"), 
			(
"\u0198\ue7d1\uab05\u068a\u654a\u0000"), 
			(
"\ud604\ud542\uab05\u068a\u654a\u0000"), 
			(
"\ufdb5\u87f4\uab05\u068a\u654a\u0000"), 
			(
"\ua518\u2c18\uab05\u068a\u654a"), 
};
	/**
	 * Build the 8-byte sequence number field, encrypted with the session key
	 * except for AES keys
	**/
	byte[] encryptSequence(int seqNum, boolean isInitiator, byte[] checksum,
		EncryptionKey key) throws GSSException {
		byte[] rawSeqNum;
		int filler;
		try {
			rawSeqNum = new byte[8];
			TokenBase.writeIntLe(seqNum, rawSeqNum, 0);
			filler = isInitiator ? 0x00 : 0xFF;
			for (int i = 4; i < 8; i++)
				rawSeqNum[i] = (byte) filler;
			debug.out(6, strings[1] + seqNum);
			debug.out(6, rawSeqNum);
			byte[] encryptedSeqNum = null;
			if (key.getEType() == 16) {
				encryptedSeqNum = des3Crypt(rawSeqNum,
					key.getBytes(),
					checksum,
					1);
			} else if (key.getEType() == 17 ||
					key.getEType() == 18) {
				encryptedSeqNum = rawSeqNum;
			} else {
				Cipher cipher = Cipher.getInstance(strings[4]);
				IvParameterSpec parmSpec = new IvParameterSpec(checksum, 0, 8);
				cipher.init(Cipher.ENCRYPT_MODE, TokenBase.makeDesKey(key.getBytes()), parmSpec, new SecureRandom());
				encryptedSeqNum = cipher.doFinal(rawSeqNum);
			}
			if (encryptedSeqNum.length != 8) {
				I18NException.throwGSSException(GSSException.FAILURE,
					0,
					strings[3],
					new Integer[] { new Integer(encryptedSeqNum.length),
						new Integer(8) });
			}
			debug.out(6, strings[0] + hexEncoder.encode(encryptedSeqNum));
			return encryptedSeqNum;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE,
				0,
				strings[2],
				new String[] { e.toString() });
		}
		return null;
	}

	/**
	 * Build the plain 8-byte sequence number field
	**/
	byte[] buildSequenceBytes(int seqNum, boolean isInitiator, EncryptionKey key) throws GSSException {
		byte[] rawSeqNum;

		rawSeqNum = new byte[8];
		java.nio.ByteBuffer.wrap(rawSeqNum).putInt(4, seqNum);

		if (key.getEType() == 17 || key.getEType() == 18) {
			debug.out(6, strings[10] + hexEncoder.encode(rawSeqNum));
		}
		return rawSeqNum;
	}

	/**
	 * Decrypt a quantity representing a sequence #
	**/
	int decryptSequence(byte[] encryptedSeqNum, boolean isInitiator, byte[] checksum, EncryptionKey key) throws GSSException {
		try {
			byte[] tmp = new byte[encryptedSeqNum.length];
			System.arraycopy(encryptedSeqNum, 0, tmp, 0, encryptedSeqNum.length);
			byte[] seqBytes = null;
			if (key.getEType() == 16) {
				seqBytes = des3Crypt(tmp,
					key.getBytes(),
					checksum,
					2);
			} else if (key.getEType() == 17 ||
					key.getEType() == 18) {
				seqBytes = tmp;
			} else {
				Cipher cipher = Cipher.getInstance(strings[16]);
				IvParameterSpec parmSpec = new IvParameterSpec(checksum, 0, 8);
				cipher.init(Cipher.DECRYPT_MODE, TokenBase.makeDesKey(key.getBytes()), parmSpec, new SecureRandom());
				seqBytes = cipher.doFinal(tmp);
			}
			if (seqBytes.length != 8) {
				I18NException.throwGSSException(GSSException.FAILURE, 0, strings[13],
					new Integer[] { new Integer(seqBytes.length), new Integer(8) });
			}
			debug.out(10, strings[15] + hexEncoder.encode(seqBytes));
			byte expectedValue = isInitiator ? (byte) 0xFF : (byte) 0x00;
			for (int i = 4; i < 7; i++) {
				if (seqBytes[i] != expectedValue)
					I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[11]);
			}
			int seqNum = TokenBase.readIntLe(seqBytes);
			debug.out(10, strings[12] + seqNum);
			return seqNum;
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[14],
				new String[] { e.toString() });
		}
		return -1;
	}

	/**
	 * Obtain the plain sequence # of an AES key's sequence number field
	**/
	int parseSequenceNumber(byte[] seqField, boolean isInitiator, EncryptionKey key) throws GSSException {
		try {
			byte[] tmp = new byte[seqField.length];
			System.arraycopy(seqField, 0, tmp, 0, seqField.length);
			byte[] seqBytes = null;
			if (key.getEType() == 17 ||
					key.getEType() == 18) {
				seqBytes = tmp;
			}
			if (seqBytes.length != 8) {
				I18NException.throwGSSException(GSSException.FAILURE, 0, strings[8],
					new Integer[] { new Integer(seqBytes.length), new Integer(8) });
			}
			debug.out(10, strings[5] + hexEncoder.encode(seqBytes));
			int seqNum = java.nio.ByteBuffer.wrap(seqBytes).getInt(4);
			debug.out(10, strings[7] + seqNum);
			return seqNum;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[6],
				new String[] { e.toString() });
		}
		return -1;
	}

	/**
	 * Triple-DES operation on the given data, using the first 8 bytes of
	 * initialVector as IV
	 **/
	private byte[] des3Crypt(byte[] data, byte[] keyBytes, byte[] initialVector, int mode)
			throws Exception {
		if (initialVector.length < 8) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[9],
				new Integer[] { new Integer(initialVector.length), new Integer(8) });
		}
		byte[] tmp = new byte[8];
		System.arraycopy(initialVector, 0, tmp, 0, 8);
		return Des3EType.des3encrypt(data, tmp, keyBytes, mode);
	}
}
