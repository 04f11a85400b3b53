/*
 * Builds and opens Kerberos GSS wrap tokens, using tokenType to mark the role: type 1 wraps its
 * payload, type 2 holds received bytes to unwrap, and unwrapping yields a type 3 token whose plain
 * bytes come from getPlainData. wrap lays out a 16-byte header (the superclass header followed by
 * encrypted sequence bytes), then either encrypts the payload with a copy of that header or
 * appends a keyed checksum. unwrapToken reverses whichever path the sender took and recovers the
 * sequence number. Given flag bytes, the privacy bit in the first flag byte is written into the
 * caller's MessageProp, and that setting decides confidentiality.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.Decryptor;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapToken2 extends Krb5Token3 {

	private Debug debug=new Debug();

	/**
	 * After the public constructor the offset is always 0 and this array spans exactly the
	 * payload; when the caller's array already was exactly that, it is shared rather than copied.
	 */
	private byte payloadBuffer[];
	private int payloadOffset;
	private int payloadLength;
	private byte plainData[]; // only needed if this is an input token
	private boolean confidential = false;

	Krb5WrapToken2(
		int      type,
		byte         payload[],
		int      poffset,
		int      plen,
		MessageProp mp,
		int      sequenceNum,
		boolean      initiator,
		EncryptionKey key,
		byte[]	flags
	)
		throws GSSException {
		super(type, flags, mp, sequenceNum, initiator, key);
		if (payload == null)
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[16]);
		this.payloadBuffer = payload;
		this.payloadOffset = poffset;
		this.payloadLength = plen;
		// Example: a 20-byte array with poffset 4 and plen 10 gives 16 bytes past the offset, more
		// than 10, so bytes 4 to 13 are copied into a new 10-byte array.
		if (poffset != 0 || payload.length - poffset != plen) {
			if (payload.length - poffset < plen)
				I18NException.throwGSSException(GSSException.FAILURE, 0, messages[17], new Integer[]{new Integer(payload.length), new Integer(poffset), new Integer(plen)});
			this.payloadBuffer = new byte[plen];
			System.arraycopy(payload, poffset, this.payloadBuffer, 0, plen);
			this.payloadOffset = 0;
		}

		// A type 3 token keeps its own copy so getPlainData hands out an array separate from
		// payloadBuffer.
		if(type == 3)
		{
			plainData = new byte[payloadLength];
			System.arraycopy(payloadBuffer, payloadOffset, plainData, 0,
				payloadLength);
		}
		// Flag bytes override the caller's privacy choice and change the passed MessageProp as a
		// side effect.
		if(flags != null)
		{
			flagBytes = flags;
			if((flagBytes[0] & PRIVACY_FLAG[0]) == PRIVACY_FLAG[0])
				mp.setPrivacy(true);
			else
				mp.setPrivacy(false);
		}
		confidential = mp.getPrivacy();
	}


	protected Krb5WrapToken2(int type, byte flags[], MessageProp mp, int seqNum, boolean initiator, EncryptionKey key)
		throws GSSException
	{
		super(type, flags, mp, seqNum, initiator, key);
		if(flags != null)
		{
			flagBytes = flags;
			if((flagBytes[0] & PRIVACY_FLAG[0]) == PRIVACY_FLAG[0])
				mp.setPrivacy(true);
			else
				mp.setPrivacy(false);
		}
		confidential = mp.getPrivacy();
	}

	@Override
	byte[] getPlainData()
		throws GSSException {
		if (tokenType == 3)
			return plainData;
		else
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[35], new Integer[]{new Integer(tokenType)});
		return null;
	}

	@Override
	byte[] wrap()
		throws GSSException {
		if(tokenType != 1)
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[5], new Integer[]{new Integer(tokenType)});
		try {
		if(debug.on(6)) {
			debug.out(6, messages[11]+payloadLength+messages[14]+payloadOffset+messages[2]);

			debug.out(6, payloadBuffer);
		}
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		byte header[] = buildHeader();
		byte seqBytes[] = (new SeqNumberCipher()).buildSequenceBytes(sequenceNumber, initiator, sessionKey);

		debug.out(10, messages[6]);
		debug.out(10, seqBytes);

		byte wrapHeader[];
		wrapHeader = new byte[16];
		System.arraycopy(header, 0, wrapHeader, 0, header.length);
		int offset = header.length;
		System.arraycopy(seqBytes, 0, wrapHeader, offset, seqBytes.length);
		// The receiver in unwrapToken picks the opposite mapping, so sender and receiver derive
		// the same key usage.
		int keyUsage = initiator ? 24 : 22;
		byte fullEncrypted[] = null;
		byte checksum[] = null;
		// The checksum is computed while header bytes 4 and 5 are still unset, which is why the
		// receiver clears them before checking.
		if(!confidential)
		{
			if(debug.on(6))
				debug.out(6, messages[9]);
			checksum = computeChecksum(wrapHeader, payloadBuffer, payloadOffset, payloadLength, keyUsage, sessionKey);
			// Bytes 4 and 5 carry the checksum length, big-endian.
			wrapHeader[4] = (byte)(checksum.length >>> 8);
			wrapHeader[5] = (byte)checksum.length;
		}
		if(confidential)
		{
			if(debug.on(6))
				debug.out(6, messages[3]);
			// Example: a 10-byte payload gives 26 bytes to encrypt, the payload followed by the
			// 16-byte header; the receiver drops those trailing 16 bytes after decrypting.
			byte toEncrypt[] = new byte[payloadLength + wrapHeader.length];
			System.arraycopy(payloadBuffer, payloadOffset, toEncrypt, 0, payloadLength);
			System.arraycopy(wrapHeader, 0, toEncrypt, payloadLength, wrapHeader.length);
			fullEncrypted = (new EncryptedData(sessionKey, toEncrypt, null, keyUsage)).getBytes();
		}
		ostream.write(wrapHeader);
		if(fullEncrypted != null)
			ostream.write(fullEncrypted);
		else
		{
			// The whole buffer is written because it holds exactly the payload, so the output is
			// header, payload, checksum.
			ostream.write(payloadBuffer);
			ostream.write(checksum);
		}
		if(debug.on(6))
		{
			debug.out(6, messages[4]);
			debug.out(6, wrapHeader);
			debug.out(6, messages[12]);
			debug.out(6, checksum);
			debug.out(6, messages[10]);
			debug.out(6, fullEncrypted != null ? fullEncrypted : payloadBuffer);
			debug.out(6, messages[13]);
			debug.out(6, messages[15]+keyUsage);
		}
		return ostream.toByteArray();
		} catch(GSSException gsse)
		{
			// Rethrown unchanged so the generic handler below does not wrap it a second time.
			throw gsse;
		}
		catch(KrbException ke)
		{
			// The Kerberos return code becomes the minor status of the GSSException.
			I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(), messages[8], new String[]{ke.toString()});
		}
		catch(Exception ke)
		{
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[7], new String[]{ke.toString()});
		}
		return null;
	}

	@Override
	TokenBase unwrap()
		throws GSSException {
		if(tokenType != 2)
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new Integer[]{new Integer(tokenType)});
		if(debug.on(10))
		{
			debug.out(10, messages[0]);
			debug.out(10, payloadBuffer);
		}
		return unwrapToken(payloadBuffer);
	}

	protected TokenBase unwrapToken(byte token[])
		throws GSSException {
		try {
		Krb5InputToken input = parseToken(token);
		if(debug.on(10))
			debug.out(10, messages[31]);
		byte plainData[] = null;
		byte inputFlags[] = input.getFlagBytes();
		byte encryptedData[] = input.getEncryptedData();
		// Mirrors the usage chosen in wrap for the peer's role.
		int keyUsage = initiator ? 22 : 24;
		confidential = input.isConfidential();
		if(!confidential)
		{
			if(debug.on(10))
				debug.out(10, messages[23]);
			// The last 12 bytes are taken as the checksum; for example, 22 bytes yield 10 data
			// bytes and a 12-byte checksum.
			int dataLen = encryptedData.length - 12;
			plainData = new byte[dataLen];
			System.arraycopy(encryptedData, 0, plainData, 0, dataLen);
			byte checksum[] = new byte[12];
			System.arraycopy(encryptedData, dataLen, checksum, 0, 12);
			byte header[] = input.getHeader();
			header[4] = header[5] = 0; // EC as the sender had it
			byte computedChecksum[] = computeChecksum(header, plainData, 0, dataLen, keyUsage, sessionKey);
			if(debug.on(10))
			{
				debug.out(10, messages[21]+Thread.currentThread().getName()+messages[32]);
				debug.out(10, messages[33]);
				debug.out(10, input.getHeader());
				debug.out(10, messages[26]);
				debug.out(10, plainData);
				debug.out(10, messages[24]);
				debug.out(10, computedChecksum);
				debug.out(10, messages[29]+payloadOffset+messages[34]+payloadLength);
				debug.out(10, messages[25]);
				debug.out(10, messages[20]+keyUsage);
			}
			// A checksum length announced in the token that differs from the computed one is
			// rejected before any byte comparison.
			if(input.getChecksumLength() != computedChecksum.length)
				I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[27]);
			if(!MessageDigest.isEqual(computedChecksum, checksum))
			{
				if(debug.on(10))
				{
					debug.out(10, messages[30]);
					debug.out(10, checksum);
					debug.out(10, computedChecksum);
				}
				I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[28]);
			}
		} else
		{
			if(debug.on(10))
				debug.out(10, messages[19]);
			Decryptor decryptor = new Decryptor();
			decryptor.decrypt(encryptedData, sessionKey.getBytes(), null, keyUsage);
			byte decData[] = decryptor.decryptedData(null);
			// The decrypted block ends with the 16-byte header copy that wrap appended, so it is
			// cut off; 26 decrypted bytes give 10 plain bytes.
			plainData = new byte[decData.length - 16];
			System.arraycopy(decData, 0, plainData, 0, plainData.length);
		}
		if(debug.on())
			debug.out(10, messages[22]);
		// The sequence bytes are decrypted with the same direction flag and session key that built
		// them.
		int sequenceNum = (new SeqNumberCipher()).parseSequenceNumber(input.getSequenceBytes(), initiator, sessionKey);
		MessageProp retMsgProp = new MessageProp(confidential);
		// The result is a new type 3 token carrying the recovered flags, so its privacy matches
		// the received token.
		Krb5WrapToken2 token2 = new Krb5WrapToken2(3, plainData, 0, plainData.length, retMsgProp, sequenceNum, initiator, sessionKey, inputFlags);
		return token2;
		} catch(GSSException gsse)
		{
			throw gsse;
		}
		catch(Exception e)
		{
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[18], new String[]{e.toString()});
		}
		return null;
	}

	/**
	 * Every diagnostic and error text in this class is taken from this array by index.
	 */
	private static final String messages[];

	// the message texts are stored XOR-masked and unmasked once when the class is loaded
	static
	{
		String encoded[] = {
			"", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", ""
		};
		String decoded[] = new String[encoded.length];
		for(int index = 0; index < encoded.length; index++)
			decoded[index] = decode(encoded[index]);
		messages = decoded;
	}

	private static String decode(String text)
	{
		char chars[] = text.toCharArray();
		for(int pos = 0; pos < chars.length; pos++)
		{
			int mask;
			// The mask repeats every five characters, so a character's mask depends only on its
			// position modulo 5.
			switch(pos % 5)
			{
			case 0:
				mask = 19;
				break;
			case 1:
				mask = 75;
				break;
			case 2:
				mask = 98;
				break;
			case 3:
				mask = 96;
				break;
			default:
				mask = 24;
				break;
			}
			chars[pos] = (char)(chars[pos] ^ mask);
		}
		// Interning makes each unmasked text share a single instance with equal strings elsewhere.
		return (new String(chars)).intern();
	}
}
