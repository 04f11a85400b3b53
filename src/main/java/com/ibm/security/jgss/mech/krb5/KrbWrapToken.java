/*
 * Implements a wrap token with three roles chosen by tokenType. A type-1 token builds an outgoing
 * header and checksum over its stored data in getToken. A type-2 token holds raw received bytes
 * that copyState passes to decryptToken. decryptToken returns a new type-3 token that carries the
 * parsed header, checksum, flags and a payload copy. On a type-3 token, feed recomputes the
 * checksum over a slice of caller bytes and compares it with the stored one, and finish returns
 * the payload. A call that does not match the token's type raises a GSSException.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class KrbWrapToken extends WrapToken2 {

  /**
   * Message texts and debug fragments, picked by index at each throw or debug site and built once
   * at class load through decode.
   */
  private static final String[] messages3 = {
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode("")
  };

  /** Reverses the XOR masking applied to the stored message strings. */
  private static String decode(String s) {
    // Each char is XORed with one of five fixed values chosen by its index mod 5, so the same
    // routine both masks and unmasks.
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 92;
          break;
        case 1:
          mask = 58;
          break;
        case 2:
          mask = 20;
          break;
        case 3:
          mask = 72;
          break;
        default:
          mask = 28;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  /**
   * Token bytes stored by parse: either the caller's array, or an exact-length copy read from
   * offset for length bytes.
   */
  private byte[] data;
    
  private int offset;
  
  private int length;
  
  /**
   * Separate copy of the stored bytes, made only for type-3 tokens and returned by finish; it
   * stays null for other types.
   */
  private byte[] payload;
  

  /** Reconstruct a token from its encoded form. */
  protected KrbWrapToken(int tokenType, byte[] data, int offset, int length, 
			 MessageProp prop, 
			 int expectedSeqNum,
			 boolean initiator,
			 EncryptionKey key,
			 byte[] flags)
    throws GSSException {

    super(tokenType, prop, expectedSeqNum, initiator, key, flags);

    /* Store our extra data */
    parse(data, offset, length, flags);
  }


  /** Construct a new instance of KrbWrapToken. */
  protected KrbWrapToken(int tokenType, 
			 MessageProp prop,
			 int seqNumber,
			 boolean initiator,
                         EncryptionKey key,
			 byte[] flags)
    throws GSSException {
    
    super(tokenType, prop, seqNumber, initiator, key, flags);
  }

  
  private KrbWrapToken(int tokenType, byte[] data, int offset, int size,
		       MessageProp prop, int seqNum, boolean initiator,
                       EncryptionKey key,
		       byte[] checksum,
		       byte[] header, byte[] flags)
    throws GSSException {
      
    super(tokenType, prop, seqNum, initiator, key, checksum, 
	  header, flags);

    /* Store our extra data */
    parse(data, offset, size, flags);
  }

  /**
   * Stores the region and replaces flags only when non-null. Example: a 10-byte array with offset
   * 2 and length 8 is not the whole array, so 8 bytes are copied from index 2 and offset becomes
   * 0. A length greater than the bytes left after offset is reported before any copy is made.
   */
  private void parse(byte[] data,
		     int offset,
		     int length,
		     byte[] flags)
    throws GSSException {
    
    // Check precondition of data.
    if (data == null) {
        I18NException.throwGSSException
            (GSSException.FAILURE, 0, messages3[16]);
    } else if (offset != 0 || (data.length - offset) != length) {
	// Check precondition of array indices.
	if (data.length - offset < length)
      try { I18NException.throwGSSException (GSSException.FAILURE, 0, messages3[15], new Integer[] { new Integer (data.length), new Integer (offset), new Integer (length)}); }
      catch (GSSException e) { throw e; };
      
      // Copy over to a new array with exact length.
      byte[] copy = new byte[length];
      System.arraycopy (data, offset, copy, 0, length);
      
      this.data = copy;
            this.offset = 0;
    } else {
      // With offset 0 and a length equal to the array size, the caller's array is kept as is, not
      // copied.
      this.data = data;
      this.offset = offset;
    }
    this.length = length;
    
    // Copy over extra state
    if (flags != null) {
      this.flags = flags;
    }

    // Copy over payload
    if (this.tokenType == 3) {
      payload = new byte[this.length];
      System.arraycopy(this.data, this.offset, payload, 0, this.length);
    }
  }
    

  /** Make the header and signature blocks. */
  @Override
  byte[] getToken() throws GSSException {

    // Only a type-1 token can be emitted; any other type is reported as UNAVAILABLE with the type
    // number.
    if (this.tokenType != 1) {
    I18NException.throwGSSException
        (GSSException.UNAVAILABLE, 0, messages3[8],
         new Integer[] { new Integer(this.tokenType)});
    }

    try {

      if (debug.on(6)) {
	debug.out(6, messages3[9] + this.length + messages3[12] +
		  this.offset + messages3[11]);

	debug.out(6, data);
      }

      // The result is the header followed by a checksum over the header and data, with key usage
      // 25 when initiating and 23 otherwise; the data bytes themselves are not part of the output.
      ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
      
      // Append the header
      byte[] header = this.buildHeader();
      bytesOut.write(header);
      
      // Compute the checksum on the data
      byte[] cksum = computeChecksum(header, data, this.key, 
				     initiator ? 25 : 23,
				     true);
      // Append the checksum
      bytesOut.write(cksum);
      
      return bytesOut.toByteArray();

    } catch (GSSException e) {
      throw e;
    } catch (Exception e) {
      I18NException.throwGSSException
	(GSSException.FAILURE, 0, messages3[10],new String[] { e.toString() });
    }

    // Java needs a return here because it does not treat the helper call as ending the method.
    return null;
  }


  @Override
  TokenBase copyState() throws GSSException {
    
    if (this.tokenType != 2) {
    I18NException.throwGSSException
        (GSSException.FAILURE, 0, messages3[17],
         new Integer[] { new Integer(this.tokenType)});
    }
    
    if (debug.on(10)) {
      debug.out(10, messages3[18]);
      debug.out(10, data);
    }
    
    // Used here on the stored bytes and by the stream subclass on bytes read from its stream.
    return decryptToken(data);
  }

  
  /**
   * Helper method for copyState().
   */
  protected TokenBase decryptToken(byte[] token) throws GSSException {

    try {

      // Splits the raw token into header, checksum, flags and the encrypted sequence number; the
      // number is then decrypted with the key and the initiator flag.
      ParsedToken pair = this.parseToken(token);
      
      // Extract the sequence number
      SeqNumberCipher seqNumCipher = new SeqNumberCipher();
      int seqNum = seqNumCipher.parseSequenceNumber(pair.getEncryptedSequenceNumber(), initiator, key);

      MessageProp prop = new MessageProp(false);

      // The whole token array is passed with offset 0 and full length, so parse keeps it uncopied
      // and, since the type is 3, also copies it as the payload; the MessageProp starts with
      // privacy off.
      TokenBase newToken = new KrbWrapToken(3, token, 0, 
          token.length, prop, seqNum, initiator, key, pair.getChecksum(), pair.getHeader(), pair.getFlags());

      return newToken;
      
    } catch (GSSException e) {
      throw e;
    } catch (Exception e) {
      I18NException.throwGSSException
        (GSSException.FAILURE, 0, messages3[14], new String[] { e.toString() });
    }

    return null;
  }  


  @Override
  void feed(byte[] bytesIn, int curtmp, int sendtmp) throws GSSException {

    if (this.tokenType != 3) {
    I18NException.throwGSSException
        (GSSException.UNAVAILABLE, 0, messages3[0],
         new Integer[] { new Integer(this.tokenType)});
    }
    
    // Need to construct a subarray of bytesIn from cur to cur + send
    byte[] subArray = new byte[sendtmp];
    // Checks only bytesIn from curtmp for sendtmp bytes: curtmp 4 and sendtmp 10 cover indexes 4
    // to 13. A range past the array end makes arraycopy throw IndexOutOfBoundsException.
    System.arraycopy(bytesIn, curtmp, subArray, 0, sendtmp);

    // This is the reverse of getToken's choice, so a sender that initiates with usage 25 is
    // verified by a non-initiating receiver that also picks 25.
    int keyUsage = initiator ? 23 : 25;

    byte[] cksum = computeChecksum(this.header, subArray, this.key,
				   keyUsage,
				   true);
            
    if (debug.on(10)) {
      debug.out(10, messages3[6] + Thread.currentThread().getName()
          + messages3[3]);
      debug.out(10, messages3[7]);
      debug.out(10, cksum);
      debug.out(10, messages3[5]);
      debug.out(10, subArray);
      debug.out(10, messages3[4]);
      debug.out(10, messages3[2] + keyUsage);
    }

    // isEqual compares whole arrays, so a length difference also fails as BAD_MIC; a match returns
    // silently, and each fed slice is checked against the one stored checksum.
    if (!MessageDigest.isEqual(cksum, this.checksum)) {
    I18NException.throwGSSException
        (GSSException.BAD_MIC, 0, messages3[1]);
    }
    
  }
  
  @Override
  byte[] finish() throws GSSException {
    // The stored payload array itself is returned, not a fresh copy; any other token type is
    // reported as UNAVAILABLE.
    if (this.tokenType == 3) {
      return this.payload;
    }
    I18NException.throwGSSException
        (GSSException.UNAVAILABLE, 0, messages3[13],
         new Integer[] { new Integer(this.tokenType)});
  
    return null;
  }
}
