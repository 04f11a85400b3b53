package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.HmacCrypto;
import com.ibm.security.krb5.internal.crypto.HmacKeyDerivation;

import java.util.Arrays;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;

/**
 * DerivedKey: key derivation for the Kerberos (GSS) mechanism implementation
 **/
class DerivedKey {
	byte[] derivedKey;
	int keyType;

	private static final String[] strings = {
			(
"\u19de\u1873\ufb48\u1270\uab50\u0000"), 
			(
"\u040b\u1464\ufb48\u1270\uab50\u0000"), 
			(
"\uba8d\u7c35\ufb48\u1270\uab50"), 
};
	/**
	 * Constructor.
	 *
	 * @param	key		session key
	 * @param	checksum	key derivation material as octets
	 * @param	keyUsage	key usage number
	 **/
	DerivedKey(EncryptionKey key, byte[] checksum, int keyUsage)	throws GSSException {
		if (key == null)
			I18NException.throwIllegalArgumentException(strings[2]);
		byte[] keyBytes = key.getBytes();
		keyType = key.getKeyType();
		try {
			Mac keyedHash = Mac.getInstance(strings[0]);
			byte[] k1;
			if (keyType == 24) {
				k1 = HmacKeyDerivation.deriveKey(keyedHash, keyBytes, keyUsage, true);
			} else {
				k1 = HmacCrypto.deriveKey(keyedHash, keyBytes, keyUsage);
			}
			derivedKey = HmacCrypto.computeMac(keyedHash, k1, checksum);
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[1], 
				new String[]{e.toString()});
		}
	}

	byte[] getDerivedKey() {
		return derivedKey;
	}

	int getKeyType() {
		return keyType;
	}

	void clear() {
		if (derivedKey != null)
			Arrays.fill(derivedKey, (byte)0);
	}
}
