/*
 * Builds and checks checksum-protected wrap tokens through three numbered states held in
 * tokenType. In state 1, getToken emits a header followed by a keyed checksum over the stored
 * data. In state 2 the object holds received bytes, and copyState passes them to decrypt, which
 * recovers the sequence number and returns a new state-3 token. In state 3 the object keeps those
 * bytes as payload, feed verifies a checksum over bytes the caller supplies, and finish returns
 * the payload. Each of these four methods rejects every other state with a GSSException, so
 * callers must go through the states in this order.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken3 extends WrapToken2 {

  /**
   * After parse, offset is always 0, because any slice that does not cover the whole array is
   * first copied into a new array.
   */
  private byte[] data;
  private int offset;
  private int length;
  /**
   * Set only when tokenType is 3, and returned as is by finish.
   */
  private byte[] payload;
  private static final String[] MESSAGES = {
    decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode("")
  };

  // Restores a string stored XOR-scrambled with a repeating five-value key.
  private static String decode(String s) {
    char[] cs = s.toCharArray();
    for (int i = 0; i < cs.length; i++) {
      int k;
      switch (i % 5) {
      case 0:
	k = 118;
	break;
      case 1:
	k = 23;
	break;
      case 2:
	k = 18;
	break;
      case 3:
	k = 19;
	break;
      default:
	k = 32;
	break;
      }
      cs[i] = (char) (cs[i] ^ k);
    }
    return new String(cs).intern();
  }

  /**
   * Parses the given slice at once, and non-null flags replace those given to the superclass.
   */
  protected WrapToken3(int tokenType,
		       byte[] data,
		       int offset,
		       int length,
		       MessageProp msgProp,
		       int seqNumber,
		       boolean initiator,
		       EncryptionKey key,
		       byte[] flags)
    throws GSSException {
    
    super(tokenType, msgProp, seqNumber, initiator, key, flags);
    parse(data, offset, length, flags);
  }

  /**
   * Leaves data, offset, length and payload unset, as StreamWrapToken2 needs because it takes its
   * bytes from a stream.
   */
  protected WrapToken3(int tokenType,
		       MessageProp prop, 
		       int seqNumber,
		       boolean initiator,
		       EncryptionKey key,
		       byte[] flags) 
    throws GSSException {

    super(tokenType, prop, seqNumber, initiator, key, flags);
  }

  /**
   * Called only by decrypt, to carry the checksum, header and flags taken from the received token
   * into a state-3 token.
   */
  private WrapToken3(int tokenType,
		     byte[] data, 
		     int offset,
		     int length,
		     MessageProp msgProp, 
		     int seqNumber,
		     boolean initiator,
		     EncryptionKey key,
		     byte[] checksum,
		     byte[] header, 
		     byte[] flags)
    throws GSSException {

    super(tokenType, msgProp, seqNumber, initiator, key, checksum, header, flags);
    parse(data, offset, length, flags);
  }

  private void parse(byte[] data,
		     int offset,
		     int length,
		     byte[] flags)
    throws GSSException {

    if (data == null) {
      I18NException.throwGSSException(GSSException.FAILURE, 0,
				 MESSAGES[0]);
    }
    
    // Example: with data.length 10, offset 2 and length 5, 8 bytes remain, which is at least 5, so
    // bytes 2 to 6 are copied into a new 5-byte array. With offset 0 and length 10, the caller's
    // array itself is kept.
    if ((offset != 0) || (data.length - offset != length)) {
      // check to make sure that the token is of the right length
      if ((data.length - offset) < length) {
	I18NException.throwGSSException(GSSException.FAILURE, 0,
				   MESSAGES[1], 
				   new Integer[] {
	  new Integer(data.length),
	  new Integer(offset),
	  new Integer(length) });
      }
      // extract the portion of the token that corresponds to this token
      byte[] tmp = new byte[length];
      System.arraycopy(data, offset, tmp, 0, length);
      data = tmp;
      offset = 0;
    }

    this.data = data;
    this.offset = offset;
    this.length = length;

    // Use the given flags if provided
    if (flags != null) {
      // A null flags argument keeps the flags already set by the superclass constructor.
      this.flags = flags;
    }

    // in state 3 keep a copy of the payload
    if (tokenType == 3) {
      // Copies the bytes, so later changes to the caller's array do not alter what finish returns.
      payload = new byte[length];
      System.arraycopy(data, offset, payload, 0, length);
    }
  }

  @Override
  byte[] getToken() throws GSSException {
    if (tokenType != 1) {
      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
				 MESSAGES[2],
				 new Integer[] { new Integer(tokenType) });
    }

    try {
      if (debug.on(6)) {
	debug.out(6, MESSAGES[5]+length+
		  MESSAGES[6]+offset+
		  MESSAGES[4]);
	debug.out(6, data);
      }

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] header = buildHeader();
      // The output holds only the header and the checksum, and the data enters only as input to
      // the checksum.
      bos.write(header);     

      byte[] checksum_input = data;
      // An initiator uses 25 and an acceptor 23, and feed uses the opposite mapping, so each side
      // checks the other side's checksum with the key usage the sender used.
      int keyUsage = initiator ? 25 : 23;
      byte[] token_checksum = computeChecksum(header, 
					      checksum_input, 
					      key,
					      keyUsage,
					      true);
      bos.write(token_checksum);

      return bos.toByteArray();
    } catch (GSSException e) {
      // GSSExceptions pass through unchanged, and any other exception is wrapped as FAILURE
      // carrying its text.
      throw e;
    } catch (Exception e) {
      I18NException.throwGSSException(GSSException.FAILURE, 0,
				 MESSAGES[3],
				 new String[] {
	e.toString() });
    }

    // we should never reach this point
    return null;
  }

  @Override
  TokenBase copyState() throws GSSException {
    if (tokenType != 2) {
      I18NException.throwGSSException(GSSException.FAILURE, 0,
				 MESSAGES[18],
				 new Integer[] { new Integer(tokenType) });
    }

    if (debug.on(10)) {
      debug.out(10, MESSAGES[19]);
      debug.out(10, data);
    }

    return decrypt(data);
  }
    
  protected TokenBase decrypt(byte[] token)
    throws GSSException {
    
    try {
      ParsedToken parsedToken = parseToken(token);

      // Recover the unencrypted sequence number
      byte[] data = parsedToken.getEncryptedSequenceNumber();
      SeqNumberCipher snc = new SeqNumberCipher();
      // The sequence number is decoded with this side's initiator role and key.
      int seqNumber = snc.parseSequenceNumber(data, initiator, key);
    
      // The resulting MessageProp is built with privacy set to false.
      MessageProp msgProp = new MessageProp(false);

      // The whole token is passed with offset 0 and its full length, so parse copies nothing apart
      // from the payload.
      return new WrapToken3(3,
				     token, 0, token.length,
				     msgProp,
				     seqNumber,
				     initiator,
				     key,
				     parsedToken.getChecksum(),
				     parsedToken.getHeader(),
				     parsedToken.getFlags());
    } catch (GSSException e) {
      throw e;
    } catch (Exception e) {
      I18NException.throwGSSException(GSSException.FAILURE, 0,
				 MESSAGES[7],
				 new String[] { e.toString() });
    }

    // we should never reach this point
    return null;
  }

  @Override
  void feed(byte[] copy, int start, int len) throws GSSException {
    if (tokenType != 3) {
      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
				 MESSAGES[17],
				 new Integer[] { new Integer(tokenType) });
    }

    // Copies exactly len bytes starting at start, so that only this slice is covered by the
    // checksum.
    byte[] mergedData = new byte[len];
    System.arraycopy(copy, start, mergedData, 0, len);
    int keyUsage = initiator ? 23 : 25;
    byte[] checksum2 = computeChecksum(header, mergedData, key, keyUsage, true);

    if (debug.on(10)) {
      debug.out(10, 
		MESSAGES[14]+
		Thread.currentThread().getName()+
		MESSAGES[15]);
      debug.out(10, 
		MESSAGES[16]);
      debug.out(10, checksum2);
      debug.out(10, 
		MESSAGES[13]);
      debug.out(10, mergedData);
      debug.out(10, 
		MESSAGES[10]);
      debug.out(10, 
		MESSAGES[9]+keyUsage);
    }

    // compare the checksums
    if (!MessageDigest.isEqual(checksum2, checksum)) {
      if (debug.on(10)) {
	debug.out(10, 
		  MESSAGES[11]);
	debug.out(10, checksum);
	debug.out(10, checksum2);
      }
      // A mismatch is reported as BAD_MIC, and arrays of different lengths also count as unequal
      // here.
      I18NException.throwGSSException(GSSException.BAD_MIC, 0,
				 MESSAGES[12]);
    }
  }

  @Override
  byte[] finish() throws GSSException {
    if (tokenType == 3) {
      // Returns the stored array itself, not a new copy, on every call.
      return payload;
    } 

    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
			       MESSAGES[8],
			       new Integer[] { new Integer(tokenType) });
    
    // we should never reach this point
    return null;
  }

}
