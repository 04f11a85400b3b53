/*
 * Holds a wrap token whose raw bytes come from an InputStream given at construction instead of
 * from an array. When copyState is called on a type-2 token, it reads the whole token from that
 * stream and hands the bytes to the inherited decryptToken, which returns a new type-3 token. A
 * null stream is rejected in the constructor, so copyState can read without checking.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class KrbStreamWrapToken extends KrbWrapToken {

  private static final String[] errorMessages = {
    decode(""),
    decode("")
  };

  /** Reverses the XOR masking applied to the stored message strings. */
  private static String decode(String s) {
    // Each char is XORed with one of five fixed values chosen by its index mod 5; because XOR
    // undoes itself, applying the routine twice gives back the input.
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 103;
          break;
        case 1:
          mask = 80;
          break;
        case 2:
          mask = 127;
          break;
        case 3:
          mask = 113;
          break;
        default:
          mask = 12;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  private InputStream stream;

  protected KrbStreamWrapToken(int tokenType, 
			       InputStream in, 
			       MessageProp props,
			       int seqNum,
			       boolean initiator,
			       EncryptionKey key, 
			       byte[] flags)
    throws GSSException {

    super(tokenType, props, seqNum, initiator, key, flags);

    // The stream is kept only when non-null; a null stream is reported as FAILURE before the
    // object can be used.
    if (in != null) {
      this.stream = in;
    } else {
      I18NException.throwGSSException
	(GSSException.FAILURE, 0, errorMessages[1]);
    }
  }


  @Override
  TokenBase copyState() throws GSSException {
    
    // Only a type-2 token can be copied; any other type is reported as FAILURE with its type
    // number as the message argument.
    if (tokenType != 2) {
    I18NException.throwGSSException
        (GSSException.FAILURE, 0, errorMessages[0],
         new Integer[] { new Integer(this.tokenType)});
    }

    byte[] envelope = readRawToken(this.stream);
    return decryptToken(envelope);
  }
}
