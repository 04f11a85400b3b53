package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

class DesChecksumToken {

  private byte[] message = null;
  private byte[] prefix = null;
  private int tokenType = 0;
  private EncryptionKey key;
  private boolean encrypted = false;
  private byte[] token = null;
  private Debug debug = new Debug();



  /**
   * Constructor. Initialize the token with input from the caller.
   * 
   * @param prefix
   *          the prefix for the message, 8 bytes long
   * @param message
   *          the message to protect
   * @param key
   *          symmetric key for encryption
   * @param tokenType
   *          checksum type, checked with Context.isSupportedType
   * @exception GSSException
   *              Failed to validate parameters.
   */
  DesChecksumToken(byte[] prefix, byte[] message, EncryptionKey key,
      int tokenType) throws GSSException {

    // validate input parameters -
    if (!Context.isSupportedType(tokenType)) {
      I18NException.throwGSSException(
          GSSException.BAD_QOP,
          0,
          lookupStrings[25],
          new Integer[] { new Integer(tokenType) }
      );
    }

    if (prefix.length != 8) {
      I18NException.throwGSSException(
          GSSException.BAD_STATUS,
          0,
          lookupStrings[24],
          new Integer[] {new Integer(8), 
              new Integer(prefix.length)} 
      );
    }

    this.message = message;
    this.prefix = prefix;
    this.key = key;
    this.tokenType = tokenType;
  }



  /**
   * Constructor. Initialize the token with input from the caller.
   * 
   * @param prefix
   *          the prefix for the message, 8 bytes long
   * @param message
   *          the message to protect
   * @param key
   *          symmetric key for encryption
   * @param tokenType
   *          checksum type, checked with Context.isSupportedType
   * @param encrypted
   *          true if encryption is to be done, otherwise false.
   * @exception GSSException
   *              Failed to validate parameters.
   */
  DesChecksumToken(byte[] prefix, byte[] message, EncryptionKey key,
      int tokenType, boolean encrypted) throws GSSException {

    this(prefix, message, key, tokenType);
    this.encrypted = encrypted;
  }



  /**
   * Constructor. Initialize the token with input from the caller.
   * 
   * @param prefix
   *          the prefix for the message, 8 bytes long
   * @param message
   *          the message to protect
   * @param key
   *          symmetric key for encryption
   * @param tokenType
   *          checksum type, checked with Context.isSupportedType
   * @param token
   *          previously computed token
   * @param encrypted
   *          true if encryption is to be done, otherwise false.
   * @exception GSSException
   *              Failed to validate parameters.
   */
  private DesChecksumToken(byte[] prefix, byte[] message, EncryptionKey key,
      int tokenType, byte[] token, boolean encrypted) throws GSSException {

    this(prefix, message, key, tokenType);
    this.token = token;
    this.encrypted = encrypted;
  }



  DesChecksumToken buildToken() throws GSSException {

    try {

      debug.out(6, lookupStrings[2] + Context.tokenTypeName(tokenType) );

      byte[] finalToken = null;

      switch (tokenType) {
      case 2:
        finalToken = md5Checksum();
        break;

      case 3:
        byte[] concatenation = new byte[prefix.length + message.length];
        System.arraycopy(prefix, 0, concatenation, 0, prefix.length);
        System.arraycopy(message, 0, concatenation, prefix.length,
            message.length);
        finalToken = encryptChecksum(concatenation, encrypted);
        break;

      case 1:
        finalToken = derivedChecksum();
        break;

      case 5:
        finalToken = krbChecksum();
        break;

      default:
        I18NException.throwGSSException(
            GSSException.BAD_QOP,
            0,
            lookupStrings[4],
            new Integer[] { new Integer(tokenType) }
        );
        break;
      }

      debug.out(6, lookupStrings[3] );

      debug.out(6, finalToken);

      return new DesChecksumToken(prefix, message, key, tokenType, finalToken,
          encrypted);

    } catch (GSSException ge) {

      throw ge;

    } catch (Exception e) {
      // wrap exception.
      I18NException.throwGSSException(
          GSSException.FAILURE,
          0,
          lookupStrings[1],
          new String[] { e.toString() }
      );
      return null;
    }
  }

  byte[] generateToken() throws GSSException {

    return buildToken().getToken();
  }

  boolean verify(byte[] compToken) throws GSSException {

    try {
      if (token == null) {
        I18NException.throwGSSException(
            GSSException.UNAVAILABLE,
            0,
            lookupStrings[26] );
      }
    } catch (GSSException ge) {
      throw ge;
    }

    return MessageDigest.isEqual(compToken, token);
  }

  byte[] getToken() throws GSSException {

    try {
      if (token == null) {
        I18NException.throwGSSException(
            GSSException.UNAVAILABLE,
            0,
            lookupStrings[19] );
      }
    } catch (GSSException ge) {
      throw ge;
    }

    return token;
  }

  byte[] toEightBytes(byte[] inbuf) throws GSSException {

    if (inbuf.length == 8) {
      return inbuf;
    }

    if (inbuf.length > 8) {

      byte[] outbuf = new byte[8];
      System.arraycopy(inbuf, 0, outbuf, 0, 8);

      return outbuf;

    } else {

      I18NException.throwGSSException(
          GSSException.BAD_MIC,
          0,
          lookupStrings[20],
          new Integer[] { new Integer(inbuf.length), 
              new Integer(8) }
      );
    }

    return null;
  }

  byte[] secondHalf(byte[] inbuf) throws GSSException {

    if (inbuf.length < 16) {

      I18NException.throwGSSException(
          GSSException.BAD_MIC,
          0,
          lookupStrings[0],
          new Integer[] { new Integer(inbuf.length), 
              new Integer(8) }
      );
      return null;
    }

    byte[] outbuf = new byte[8];
    System.arraycopy(inbuf, 8, outbuf, 0,
        8);

    return outbuf;
  }



  /**
   * Generate an MD5 checksum
   * 
   * @exception GSSException
   *              message integrity check failed
   */
  private byte[] md5Checksum() throws GSSException {

    try {

      MessageDigest md = MessageDigest.getInstance( lookupStrings[12] );
      md.update(prefix);
      md.update(message);

      byte[] checksum = md.digest();

      try {
        if (checksum.length != 16)
          I18NException.throwGSSException(
              GSSException.FAILURE,
              0,
              lookupStrings[11],
              new Integer[] { new Integer(checksum.length), 
                  new Integer(16) }
          );
      } catch (GSSException ge) {
        throw ge;
      }

      return encryptChecksum(checksum, false);

    } catch (GSSException ge) {

      throw ge;

    } catch (Exception e) {
      // wrap exception.
      I18NException.throwGSSException(
          GSSException.FAILURE,
          0,
          lookupStrings[10],
          new String[] { lookupStrings[9], e.toString() }
      );
    }

    return null;
  }



  /**
   * Encrypt a checksum
   * 
   * @param checksum
   *          the checksum to encrypt.
   * @param encrypted
   *          true if encryption is to be done, otherwise false.
   */
  private byte[] encryptChecksum(byte[] checksum, boolean encrypted)
      throws GSSException {

    try {

      byte[] encryptedChecksum = secondHalf(encryptWithKey(checksum, encrypted));

      debug.out(6, lookupStrings[13] );

      debug.out(6, encryptedChecksum);

      return encryptedChecksum;

    } catch (GSSException ge) {

      throw ge;

    } catch (Exception e) {
      // wrap exception.
      I18NException.throwGSSException(
          GSSException.FAILURE,
          0,
          lookupStrings[15],
          new String[] { lookupStrings[14], e.toString() }
      );
    }

    return null;
  }


  /**
   * Encrypt with key
   */
  private byte[] encryptWithKey(byte[] buf, boolean encrypted)
      throws GSSException {

    return cipherEncrypt(buf, encrypted, key.getBytes());
  }



  private byte[] cipherEncrypt(byte[] buf, boolean encrypted, byte[] keybytes)
      throws GSSException {

    try {

      byte[] iv = new byte[8];
      IvParameterSpec pspec = new IvParameterSpec(iv);

      // create a secret key from the key bytes -
      SecretKey skey = TokenBase.makeDesKey(keybytes);

      // the initial vector is all zeros
      String cipherAlgorithm;
      if (encrypted)
        cipherAlgorithm = lookupStrings[6];
      else
        cipherAlgorithm = lookupStrings[7];

      Cipher cipher = Cipher.getInstance(cipherAlgorithm);
      cipher.init(Cipher.ENCRYPT_MODE, skey, pspec, new SecureRandom());

      return cipher.doFinal(buf);

    } catch (GSSException ge) {

      throw ge;

    } catch (Exception e) {
      // wrap error
      I18NException.throwGSSException(
          GSSException.FAILURE,
          0,
          lookupStrings[5],
          new String[] { lookupStrings[8], e.toString() }
      );
    }

    return null;
  }



  /**
   * Derived checksum.
   * 
   * @exception GSSException
   *              message integrity check failed
   */
  private byte[] derivedChecksum() throws GSSException {
    
    if (derivedKey == null) {
      byte[] keybuf = key.getBytes();
      derivedKey = new byte[keybuf.length];
      
      int offset = 0;
      int i = keybuf.length-1;
      while ( i >= 0 ) {
        derivedKey[offset++] = keybuf[i--];
      }
    }

    try {

      byte[] intermediate = cipherEncrypt(zeroBlock, false, derivedKey);
      MessageDigest md = MessageDigest.getInstance( lookupStrings[22] );
      md.update(intermediate);
      md.update(prefix);
      md.update(message);
      byte[] checksum = md.digest();

      return toEightBytes(checksum);

    } catch (GSSException ge) {

      throw ge;

    } catch (Exception e) {
      // wrap exception.
      I18NException.throwGSSException(
          GSSException.FAILURE,
          0,
          lookupStrings[23],
          new String[] { lookupStrings[21], e.toString() }
      );
    }

    return null;
  }

  // 16 bytes of zeroes.
  private static final byte[] zeroBlock = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0 };

  // the key bytes in reverse order, used as DES key to encrypt the
  // zero block
  private byte[] derivedKey = null;



  /**
   * Krb5-based checksum over the prefix followed by the message.
   * 
   * @exception GSSException
   *              checksum failure
   */
  private byte[] krbChecksum() throws GSSException {

    try {

      byte[] prefixAndMessage = new byte[prefix.length + message.length];
      System.arraycopy(prefix, 0, prefixAndMessage, 0, prefix.length);
      System.arraycopy(message, 0, prefixAndMessage, prefix.length,
          message.length);

      int rawChecksumType = 0xc;
      int keyUsage = 23;
      Checksum checksum = new Checksum(rawChecksumType, prefixAndMessage, key,
          keyUsage);
      byte[] checksumResult = checksum.getBytes();

      try {
        if (checksumResult.length != 20)
          I18NException.throwGSSException(
              GSSException.FAILURE,
              0,
              lookupStrings[18],
              new Integer[] { new Integer(checksumResult.length), 
                  new Integer(20) }
          );
      } catch (GSSException ge) {
        throw ge;
      }

      return checksumResult;

    } catch (GSSException ge) {

      throw ge;

    } catch (Exception e) {
      // wrap exception.
      I18NException.throwGSSException(
          GSSException.FAILURE,
          0,
          lookupStrings[17],
          new String[] { lookupStrings[16], e.toString() }
      );
    }
    return null;
  }

  // lookup strings, stored XOR-masked and unmasked when the class is loaded
  private static final String[] lookupStrings;

  static {
    String[] masked = { "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "" };
    lookupStrings = new String[masked.length];
    for (int index = 0; index < masked.length; index++) {
      char[] chars = masked[index].toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int mask;
        switch (pos % 5) {
        case 0:
          mask = 72;
          break;
        case 1:
          mask = 86;
          break;
        case 2:
          mask = 92;
          break;
        case 3:
          mask = 35;
          break;
        default:
          mask = 72;
          break;
        }
        chars[pos] = (char) (chars[pos] ^ mask);
      }
      lookupStrings[index] = new String(chars).intern();
    }
  }
};
