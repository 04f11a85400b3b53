package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * This abstract class is a parent of any
 * krb5 message token created by various wrap calls.
 * Senders should use static "create.." methods to create new tokens.
 */
abstract class Krb5MessageToken extends TokenBase {

    // message fields
    protected static final byte[] wrapTokenId = { 0x01, 0x01 };
    protected static final byte[] filler      = { (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF };

    // Local state
    protected int                 sequenceNumber;
    protected Context             algorithm;
    protected MessageProp         messageProp;
    protected boolean             initiator = true;

    protected byte[] data                = null;
    protected byte[] checksum            = null;

    /** 
     * Mode can be either modeMic, modeWrap or modeData. 
     */ 
    protected int                 mode;

    /**
     * Creates a WrapToken or a Rc4WrapToken depending on the algorithm
     * selected from the QOP of the MessageProp object and the key.
     *
     * @param mode modeWrap 
     * @param data byte array - the data to be wrapped.
     * @param offset int - the offset in the data array of the first octet
     * to sign.
     * @param len int - the length that should be signed.
     * @param msgProp MessageProp
     * @param seqNumber int - the initial sequence 
     * number that the receiver should expect to see.
     * @param initiator true on the side that initiated the context
     * @param key the session key.
     * @return Krb5MessageToken
     */
    static Krb5MessageToken createWrapToken
	(int mode, byte[] data, int offset, int len,
	 MessageProp msgProp, int seqNumber,
	 boolean initiator,
	 EncryptionKey key)
	throws GSSException {
	// select and create proper representation of the krb5 alg.
	Context context;
	context = selectAlgorithm(msgProp, key);
	
	switch (context.getType()) {
	  case 2:
	  case 5:
		return	new WrapToken
		(mode, data, offset, len, msgProp,
		 seqNumber, initiator, key,
		 context);
	  case 4:
		return	new Rc4WrapToken
		(mode, data, offset, len, msgProp,
		 seqNumber, initiator, key,
		 context);
	}
	I18NException.throwGSSException(GSSException.BAD_QOP, 0,
            strings2[4], new Integer[] { new Integer(context.getType()) });
	return null;
    }


    /**
     * Creates a Krb5MessageToken to wrap data read from a stream.
     * 
     * Wraps data based on the QOP and the session key passed in.
     *
     * @param mode modeWrap 
     * @param msgProp properties for protection and processing
     * @param in the input stream that contains data to be wrapped
     * @param seqNumber the initial sequence number to send
     * @param initiator true on the side that initiated the context
     * @param key the session key.
     * @exception GSSException
     */
    static Krb5MessageToken createWrapToken
	(int mode, InputStream in,
	 MessageProp msgProp, int seqNumber,
	 boolean initiator, EncryptionKey key)
	throws GSSException {
	// select and create proper representation of the krb5 alg.
	Context context;
	context = selectAlgorithm(msgProp, key);
	
	switch (context.getType()) {
          case 2:
          case 5:
		return	new StreamWrapToken
		    (mode, in, msgProp,
		     seqNumber,
		     initiator, key,
		     context);
          case 4:
		return	new Rc4WrapTokenStream
		    (mode, in, msgProp,
		     seqNumber,
		     initiator, key,
		     context);
	}
	I18NException.throwGSSException(GSSException.BAD_QOP, 0,
            strings2[2], new Integer[] { new Integer(context.getType()) });
	return null;
    }


    /**
     * Selects the algorithm context for a QOP. For QOP 0 the
     * algorithm is chosen from the type of the given key,
     * otherwise from the QOP alone.
     *
     * @param qop quality of protection
     * @param key encryption key
     * @return a context object to be used by algorithm
     * @exception GSSException
     */
    static Context selectAlgorithm(int qop, EncryptionKey key)
	throws GSSException {
	Context context = null;
	int alg = 0;	// no crypt algorithm by default
	if(qop == 0) {
	    if(key == null) {
              I18NException.throwGSSException(
            				GSSException.FAILURE, 0, strings2[5]);
	    }
            int keyType = key.getEType();
            if (keyType == 16) { 
                context = new Context(5, 8);
            }
            else if(EncryptedData.isRc4HMacEncType(keyType))
            {
                context = new Context(4, 7);
            }
            else {
                context = new Context(2, 6);
            }           
            debug2.out(6, strings2[7]
                          + context + strings2[9] + keyType);  
            return context;
	}
	if (qop == 5) {
            alg = 8;
	}
        else if(qop == 2) {
            alg = 6;
        } else if(qop == 4) {
            alg = 7;
        }
	else {
            I18NException.throwGSSException(
            				GSSException.BAD_QOP, 0, strings2[6], new Integer[] { new Integer(qop) });
	}
	context = new Context(qop, alg);
	debug2.out(6, strings2[8] + context);
	return context;
    }

    /**
     * Selects the algorithm context for the QOP of the given
     * MessageProp and the key.
     *
     * @param msgProp contains input/output properties for operation
     * @param key encryption key
     * @return a context object to be used by algorithm
     * @exception GSSException
     */
    private static Context selectAlgorithm
	(MessageProp msgProp, EncryptionKey key)
	throws GSSException {
	int qop;
	if(msgProp == null) {
	    I18NException.throwGSSException(GSSException.BAD_QOP, 0, 
                                            strings2[16]);
	}
	qop = msgProp.getQOP();
	return selectAlgorithm(qop, key);
    }


    /**
     * Constructor used by the subclasses' constructors.
     *
     * @param mode
     * @param msgProp
     * @param seqNumber
     * @param key
     * @param context
     */
    protected Krb5MessageToken
	(int mode, MessageProp msgProp,
	 int seqNumber, boolean initiator,
	 EncryptionKey key, Context context)
	throws GSSException {

	// Mode is either modeMic, modeWrap or modeData
	switch(mode) {
	case modeMic:
	case modeWrap:
	case modeData:
	    this.mode = mode;
	    break;
	default:
            I18NException.throwGSSException(
            				GSSException.FAILURE, 0,
            				strings2[14], new Integer[] { new Integer(mode) });
	}

	if (key == null) {
            I18NException.throwGSSException(
            				GSSException.FAILURE, 0, strings2[13]);
	}

	// initialize
	if (msgProp == null) {
            I18NException.throwGSSException(
                                		GSSException.BAD_QOP, 0, strings2[11]);
	}
	if (context == null) {
            I18NException.throwGSSException(
            				GSSException.BAD_QOP, 0, strings2[12]);
	}
	this.messageProp      = msgProp;
	this.algorithm        = context;
	this.sequenceNumber   = seqNumber;
	this.initiator        = initiator;
	this.key              = key;
    }


    /**
     * Constructor used by the subclasses' constructors.
     *
     * @param mode
     * @param msgProp
     * @param seqNumber
     * @param key
     * @param data
     * @param checksum
     * @param context
     */
    protected Krb5MessageToken
	(int mode, MessageProp msgProp,
	 int seqNumber, boolean initiator, EncryptionKey key,
	 byte[] data, byte[] checksum, Context context)
	throws GSSException {

	this(mode, msgProp, seqNumber, initiator, key, context);
	this.data         = data;
	this.checksum     = checksum;
    }


    /**
     * Builds the header - same header is used by wrap/getMIC tokens
     *
     * @return byte array - the krb5 message header.
     */
    protected byte[] buildHeader() throws GSSException {
	byte[] algTagEncoded = algorithm.getEncoded();
	byte[] result =
	    new byte[wrapTokenId.length +
		     algTagEncoded.length +
		     filler.length];

	int offset = 0;
	System.arraycopy
	    (wrapTokenId, 0, result, offset, wrapTokenId.length);
	offset += wrapTokenId.length;
	System.arraycopy
	    (algTagEncoded,0, result, offset, algTagEncoded.length);
	offset += algTagEncoded.length;
	System.arraycopy
	    (filler, 0, result, offset, filler.length);
	return result;
    }


    /**
     * Write the token in an output stream.
     *
     * @param out ByteArrayOutputStream
     */
    protected void writeTo(ByteArrayOutputStream out)
	throws GSSException {
        if (out == null) 
           I18NException.throwIllegalArgumentException(strings2[3]);
	byte[] header = buildHeader();
	out.write(header, 0, header.length);
    }


    /**
     * Parsing function for the header - taken out into common code.
     *
     * @param octets byte array - the krb5 token. 
     * @return ParsedHeader
     */
    protected ParsedHeader parseHeader(byte[] octets) throws Exception {

	// consumed header info params in its arguments:
	byte[] algTag;
	byte[] encSeq;
	byte[] checksum;
	int idx;

	byte[] the8Octets = new byte[8];
	System.arraycopy(octets, 0,
			 the8Octets, 0, 8);
	idx = 0;

	byte[] myTokenId = new byte[wrapTokenId.length];
	try {
	    System.arraycopy(octets, idx,
			     myTokenId, 0, wrapTokenId.length);
	    if (!Arrays.equals(myTokenId, wrapTokenId)) {
                I18NException.throwGSSException(
                						GSSException.DEFECTIVE_TOKEN, 0, strings2[1]);
	    }
	} catch (Exception e) {
	    throw e;
	}
	idx += wrapTokenId.length;

	algTag = new byte[2];
	System.arraycopy(octets, idx, algTag, 0, 2);
	idx += 2;
	int algType = Context.readAlgorithm(algTag);
	
	// skip the filler
	idx += filler.length;

	encSeq = new byte[8];
	System.arraycopy(octets, idx, encSeq, 0, 8);
	idx += 8;
	// Checksum length depends on the algorithm tag
	int cbChecksumLength = 8;
	if(algType == 5) {
		cbChecksumLength = 20;
	}
	if(idx + cbChecksumLength <= octets.length) {
            checksum = new byte[cbChecksumLength];
            System.arraycopy(octets, idx, checksum, 0, cbChecksumLength);
            idx += cbChecksumLength;
	}
	else {
		checksum = null;
            I18NException.throwGSSException(
            				GSSException.FAILURE, 0, strings2[0]);		
	}
	
	return new ParsedHeader(algType, the8Octets, encSeq, checksum);
    }


    /**
     * Get data from the token.
     *
     * @return byte array - the data in the token.
     */
    byte[] getData()  throws GSSException {
	if(mode != modeData)
            I18NException.throwGSSException(
                                                 GSSException.UNAVAILABLE,
                                                 0,
                                                 strings2[15], new Integer[] { new Integer(mode) });
	return data;
    }


    /**
     * Get sequence number from the token.
     *
     * @return int - the sequence number in the token.
     */
    int  getSequenceNumber() {
	return sequenceNumber;
    }

    /**
     * Get message properties from the token.
     *
     * @return MessageProp.
     */
    MessageProp  getMessageProp() {
	return messageProp;
    }

    /**
     * Get checksum from the token.
     *
     * @return byte array - checksum
     */
    byte[] getChecksum()  throws GSSException {
	if(mode != modeData)
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                                 0,
                                                 strings2[17], new Integer[] { new Integer(mode) });
	return checksum;
    }


    /**
     * Get the algorithm type from the token.
     *
     * @return int - the algorithm type
     */
    int getAlgorithmType()  throws GSSException {
	if(mode != modeData) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                                 0,
                                                 strings2[10], new Integer[] { new Integer(mode) });
            return -1;
	}
	return algorithm.getType();
    }
    

    /**
     * Decrypts the data portion of the token into the buffer
     * passed in the parameter.
     *
     * @param buf byte array - buffer to hold the decrypted data.
     * @param offset int - offset of the buf the data should be placed.
     * @param length int - length of the buffer space available.
     */
    abstract void decrypt(byte[] buf, int offset, int length) throws GSSException;


    /**
     * Return the DER encoding of the token.
     *
     * @return byte array - the ASN1 encoded krb5 token.
     */
    abstract byte[] getEncoded() throws GSSException;

    /**
     * Strings to be used in NLS calls, stored XOR-masked and unmasked
     * when the class is loaded.
     */
    private static final String[] strings2;

    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "",
                             "", "", "", "", "", "", "", "" };
        char[] mask = { 79, 86, 38, 71, 68 };
        strings2 = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] ^= mask[k % 5];
            }
            strings2[n] = new String(chars).intern();
        }
    }


    private static Debug debug2 = new Debug();
}
