package com.ibm.security.jgss.mech.krb5;

import com.ibm.crypto.provider.AESKeySpec;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * This class implements basic methods to manipulate tokens.
 * 
 */
abstract class TokenBase {

    static final byte[] deleteTokenId = new byte[] { (byte)0xFF, (byte)0xFF };

    static final byte flagNone = (byte)0;
    static final byte flagAll  = (byte)0xFF;

    // message header "initiator" flag bit
    /**
     * The message sender is the acceptor of the context.
     */
    protected static byte[] senderIsAcceptor = new byte[] { 1 };

    /**
     * The message is sealed; otherwise, signed.
     */
    protected static byte[] sealedFlag = new byte[] { 2 };

    /**
     * Acceptor's subkey is used.
     */
    protected static byte[] acceptorSubkeyFlag = new byte[] { 4 };

    static final int sealAlgDesMac = 0x0000;
    static final int sealAlgRc4Hmac = 0x0002;
    static final int sealAlgDes3 = 0x0004;
    static final int sealAlgAes = 0x0006;

    static final int modeMic  = 1;
    static final int modeWrap = 2;
    static final int modeData = 3;

    protected EncryptionKey key = null;

    // General constants
    static final int blockSize        = 8;
    static final int confounderSize   = 8;
    static final int checksumSize     = 8;
    static final int hashSize         = 16;

    protected static final int errBadSign = 15;
    protected static final int errOk = 0;
    protected static final int errBadMac = 13;
    protected static final int errNoError = 0;
    protected static final int errUnspecified = 0;
    protected static final int errBadSeq = 22;
    protected static final int errBadDirection = 23;
    protected static final int errExpired = 24;
    protected static final int errReplay = 25;
    
    /**
     * Strings to be used in NLS calls, stored XOR-masked and unmasked
     * when the class is loaded.
     */
    private static final String[] strings;

    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "" };
        char[] mask = { 65, 84, 80, 27, 122 };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] ^= mask[k % 5];
            }
            strings[n] = new String(chars).intern();
        }
    }


    /**
     * Gets generated DER-encoding of the krb5 token.
     *
     * @return byte array - the encoded token.
     */
    abstract byte[] getToken() throws GSSException;


    /**
     * Creates a copy of this token.
     *
     * @return a copy of <b>this</b>
     */
    abstract TokenBase copyState() throws GSSException;


    /**
     * Wraps tokens with Krb5 OID
     *
     * @param data byte array - the encoded token.
     * @return byte array - the encoded token with Krb5 OID in the header.
     * @exception GSSException
     */
    byte[] wrapMechToken(byte[] data) throws GSSException {
	TokenHeader header = new TokenHeader
	    (GSSManagerImpl.MECH_TYPE_KRB5, data);
	return header.asn1Encode();
    }


    /**
     * Extracts krb5 token out of the encoded krb5 token
     *
     * @param data byte array - the encoded token.
     * @param off offset from which token begins.
     * @param len length of the token.
     * @return byte array - the unwrapped encoded token without the Krb5 OID in the header.
     * @exception GSSException
     */
    static byte[] extractMechToken(byte[] data, int off, int len)
	throws GSSException {
        try {
	    byte[] pTok = new byte[len];
	    System.arraycopy(data, off, pTok, 0, len);

	    // Now unwrap the token..
	    TokenHeader tokenHeader = new TokenHeader(pTok, true);
	    Oid        pOid = tokenHeader.getMechanism();
	        // Check if OIDs match
	        try {
	            if (!pOid.equals(GSSManagerImpl.MECH_TYPE_KRB5)) {
        	        I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
        	                                        strings[10], 
        	                                        new String[] { pOid.toString(), GSSManagerImpl.MECH_TYPE_KRB5.toString()});
	            }
            } catch (GSSException ge) {
                    throw ge;
	    }
	    return tokenHeader.getMechToken();
        
        }
        catch (GSSException ge) {
                throw ge;
        }
	catch (Exception e){
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                                                strings[11], 
                                                new String[] { e.toString() });          
	}
	return null;
    }


    /**
     * Reads a token wrapped with the Krb5 OID and returns the mechanism token.
     *
     * @param in InputStream from which decoded token is obtained.
     * @return byte array - the mechanism token without the Krb5 OID header.
     * @exception GSSException
     */
    static byte[] readMechToken (InputStream in)
        throws GSSException {
        try {
	TokenHeader pTokenHeader = new TokenHeader(in, true);
	Oid pOID = pTokenHeader.getMechanism();
	// Check if OIDs match
	try {
	    if (!pOID.equals(GSSManagerImpl.MECH_TYPE_KRB5))
                I18NException.throwGSSException(
            				GSSException.DEFECTIVE_TOKEN, 0, strings[6],
            				new String[] { pOID.toString(), GSSManagerImpl.MECH_TYPE_KRB5.toString() });
	}   catch (GSSException ge) {
	    throw ge;
	}

	return pTokenHeader.getMechToken();
	}
	catch (GSSException ge) {
		throw ge;
	}
	catch (Exception e) {
            I18NException.throwGSSException(
                                            GSSException.FAILURE, 0,strings[7], 
                                            new String[] { e.toString() });
	}
	return null;
    }

    /**
     * Converts an integer to a little endian byte array of nbytes bytes
     * (at most 4).
     */
    static byte[] intToBytes(int value, int nbytes) {
	    if(nbytes > 4 || nbytes < 0)
	        nbytes = 4;
	    if(nbytes == 0)
	        return null;
	        
        byte tmp[] = new byte[nbytes];
        for (int i = 0; i < nbytes; i++) {
	    tmp[i] = (byte)(value & 0xff);
	    value >>>= 8;
        }
        return tmp;
    }


    /**
     * Converts an integer to a 4-byte little endian byte array.
     */
    static byte[] intToBytes(int value) {
        return intToBytes(value, 4);
    }

    /**
     * Converts integer to zero-padded little endian
     * integer (LOCAL: sender makes it right)
     */
    static void writeIntLe(int i, byte[] data, int offset) {
        for (int j = 0; j < 4; j++) {
	    data[j + offset]= (byte)(i & 0xff);
	    i >>>= 8;
        }
    }

    /**
     * Reads a 4-byte little endian integer.
     */
    static int readIntLe(byte[] data) {
        int result = 0;
        for (int i = 4; --i >= 0; ) {
	  result <<= 8;
	  result |= (data[i]&0xFF);
        }
        return result;
    }

    /**
     * Reads a little endian integer of nbytes bytes (at most 4).
     */
    static int readIntLeN(byte[] data, int nbytes) {
        int result = 0;
        if(nbytes > 4) nbytes = 4;
        else if(nbytes < 0) return 0;
        for (int i = nbytes; --i >= 0; ) {
	  result <<= 8;
	  result |= (data[i]&0xFF);
        }
        return result;
    }

    
    /**
     * Create DES key out of the key bits.
     * 
     * @param key key bits of the des key.
     * @exception GSSException
     */
    
    static SecretKey makeDesKey(byte [] key) throws GSSException {

        try {
            return SecretKeyFactory.getInstance(strings[8]).generateSecret(new DESKeySpec(key));
        } catch (Exception ex) { 
            I18NException.throwGSSException(
                                            GSSException.FAILURE, 0,strings[9], new String[] { ex.toString() });
        }
        return null;
    }
    
    
    /**
     * Create AES key out of the key bits.
     * 
     * @param key key bits of the aes key.
     * @exception GSSException
     */
    static SecretKey makeAesKey(byte [] key) throws GSSException {


        try {
            return SecretKeyFactory.getInstance(strings[5]).generateSecret(new AESKeySpec(key));
        } catch (Exception ex) { 
            I18NException.throwGSSException(
                                            GSSException.FAILURE, 0,strings[4], new String[] { ex.toString() });
        }
        return null;
    }

    
    /**
     * Writes an int to the beginning of a byte array in big-endian ordering.
     *
     * @param value the int to convert
     * @param buffer the buffer to convert to
     * @exception IllegalArgumentException if buffer is less than 4 bytes long
     */
    static void writeIntBe(int value, byte[] buffer) {
        if (buffer == null)
            I18NException.throwIllegalArgumentException(strings[2]);
        if (buffer.length < 4)
            I18NException.throwIllegalArgumentException(strings[3], new Integer[] { new Integer(4) });

        buffer[0] = (byte) (0xff & (value >>> 24));
        buffer[1] = (byte) (0xff & (value >>> 16));
        buffer[2] = (byte) (0xff & (value >>> 8));
        buffer[3] = (byte) (0xff & (value >>> 0));
    }


    /**
     * Converts the first four bytes of a byte array into a 32-bit int.
     * Interpretation is big endian.
     * @param buffer the byte array to be changed into an int
     * @return int
     * @exception IllegalArgumentException if buffer is less than 4 bytes long
     */
    static int readIntBe(byte[] buffer) {
        if (buffer == null)
            I18NException.throwIllegalArgumentException(strings[0]);
        if (buffer.length < 4)
            I18NException.throwIllegalArgumentException(strings[1], new Integer[] { new Integer(4) });

        return (buffer[0] & 0xff) << 24 | (buffer[1] & 0xff) << 16 | (buffer[2] & 0xff) << 8 | (buffer[3] & 0xff) << 0;
    }


    protected static Debug debug = new Debug();

}
