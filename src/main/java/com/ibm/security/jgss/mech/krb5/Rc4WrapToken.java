/*
 * Builds and reads RC4-HMAC wrap tokens. For a type-1 token, wrap puts a random confounder before
 * the caller's data and one padding byte after it. It computes an HMAC checksum over key usage,
 * header and that plaintext and encrypts the sequence number. It encrypts the plaintext when
 * privacy is on and frames the result. A type-2 token holds received bytes; unwrap reverses those
 * steps, checks the checksum and returns a new type-3 token whose payload is the recovered
 * message.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Confounder;
import com.ibm.security.krb5.internal.crypto.CryptoUtil;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Rc4WrapToken extends BaseToken {
 
    /**
     * Single byte appended after the data; with the 8-byte confounder it makes 9 bytes of overhead
     * that unwrap strips by length.
     */
    private static final byte PADDING = 0x01;
    private static final int MAJOR_VERSION = 0x01;
    /**
     * Checksums are cut to this many bytes; header, encrypted sequence number and checksum are
     * each 8 bytes, the offsets BaseToken.parse expects.
     */
    private static final int CHECKSUM_LENGTH = 8;
    /**
     * XORed into each session key byte to form the key from which the data key is derived.
     */
    private static final byte KEY_MASK = (byte) 0xf0;
    /**
     * Bytes of key usage 13, the first part of every checksum input; assigned in the static block.
     */
    private static final byte[] KEY_USAGE;
    /**
     * For type 1 the data to wrap, for type 2 the received token; offset is always 0 once the
     * buffer constructor has run.
     */
    private byte[] data;
    private int offset;
    private int length;
    /**
     * Only set for type 3: the recovered message, copied from data.
     */
    private byte[] payload;
    private Debug debug = new Debug();

    @Override
    byte[] getData() throws GSSException {
        // Only an unwrapped (type 3) token has a payload; any other type is a failure.
        if (this.tokenType == 3) {
            return payload;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    strings[18], new Integer[] {
                        new Integer(this.tokenType)
                    });

            // Never reached, since throwGSSException always throws; the compiler still needs a
            // return.
            return null;
        }
    }

    protected Rc4WrapToken(int tokenType, byte[] buffer, int offset, int length,
            MessageProp prop, int sequenceNumber, boolean initiator, EncryptionKey key,
            Context context) throws GSSException {

        super(tokenType, prop, sequenceNumber, initiator, key, context);

        if (buffer == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    strings[8]);

        // A buffer that is exactly the token is kept without a copy, so later changes by the
        // caller show in this token; any other range is checked and copied, making offset 0.
        if (offset == 0 && (buffer.length - offset == length)) {
            this.data = buffer;
            this.offset = offset;
            this.length = length;
        } else {
            // Rejects a range that runs past the end: a 10-byte buffer at offset 4 allows at most
            // 6 bytes.
            if (buffer.length - offset < length) {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                        strings[7], new Integer[] {
                            new Integer(buffer.length),
                            new Integer(offset),
                            new Integer(length)
                        });
            }
            byte[] copy = new byte[length];
            System.arraycopy(buffer, offset, copy, 0, length);
            this.data = copy;
            this.offset = 0;
            this.length = length;
        }

        // A type-3 token keeps its own copy of the message as payload.
        if (tokenType == 3) {
            this.payload = new byte[this.length];
            System.arraycopy(this.data, this.offset, this.payload, 0, this.length);
        }
    }

    /**
     * For tokens made without a buffer: data stays null, and since wrap reads data, wrapping needs
     * the buffer constructor.
     */
    protected Rc4WrapToken(int tokenType, MessageProp prop, int sequenceNumber, boolean initiator, EncryptionKey key,
            Context context) throws GSSException {
        super(tokenType, prop, sequenceNumber, initiator, key, context);
    }

    @Override
    byte[] wrap() throws GSSException {
        // Only a type-1 token may be wrapped.
        if (this.tokenType != 1) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    strings[14], new Integer[] {
                        new Integer(this.tokenType)
                    });
            return null;
        }

        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            // Level 6 debug shows the range and the raw data before wrapping.
            if (this.debug.on(6)) {
                this.debug.out(6, strings[16] + this.length
                        + strings[13] + this.offset + strings[17]);

                this.debug.out(6, this.data);
            }

            byte[] header = getHeader();
            // Checksum input layout: key usage, 8-byte header, 8-byte random confounder, the data,
            // one padding byte; 26 data bytes give KEY_USAGE.length + 43 bytes.
            byte[] checksumInput = new byte[KEY_USAGE.length + header.length + 8 + this.data.length + 1];
            System.arraycopy(KEY_USAGE, 0, checksumInput, 0, KEY_USAGE.length);
            int  pos = KEY_USAGE.length;
            System.arraycopy(header, 0, checksumInput, pos, header.length);
            pos += header.length;
            System.arraycopy(Confounder.bytes(8), 0, checksumInput, pos, 8);
            pos += 8;
            System.arraycopy(this.data, this.offset, checksumInput, pos, this.length);
            checksumInput[pos + this.length] = PADDING;
            // The sequence number is encrypted with the checksum just computed, so the checksum
            // has to exist first; parseToken decrypts it with the received checksum.
            byte[] checksum = hmacChecksum(this.sessionKey, checksumInput);
            SeqNumberChecksum seqNumberChecksum = new SeqNumberChecksum(this.initiator, checksum, this.sessionKey);
            byte[] encryptedSeqNumber = seqNumberChecksum.encryptSequenceNumber(this.sequenceNumber);
            byte[] encryptedData = null;

            // By default the data key comes from the plain sequence number written big-endian, so
            // 7 gives 00 00 00 07; with is2478Behavior the encrypted sequence number is used
            // instead. parseToken makes the same choice, so both sides need the same setting.
            if (!GSSUtil.is2478Behavior()) {
                byte[] seqNumberBytes = new byte[4];
                TokenBase.writeIntBe(this.sequenceNumber, seqNumberBytes);
                encryptedData = encryptData(this.sessionKey, seqNumberBytes, checksumInput, this.messageProp.getPrivacy());
            } else {
                encryptedData = encryptData(this.sessionKey, encryptedSeqNumber, checksumInput, this.messageProp.getPrivacy());
            }

            // encryptData drops the first 12 bytes of the checksum input, leaving confounder, data
            // and padding: 8 + n + 1 bytes, 35 for 26 data bytes. Any other length, as when key
            // usage and header do not total 12 bytes, fails here.
            int  expectedLength = 8 + this.data.length + 1;

            if (encryptedData.length != expectedLength)
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                        strings[15], new Integer[] {
                            new Integer(encryptedData.length),
                            new Integer(expectedLength)
                        });

            // Token body: header, encrypted sequence number, checksum, then the encrypted or plain
            // remainder; 24 + 35 = 59 bytes for 26 data bytes before wrapMechToken frames them.
            outputStream.write(header);
            outputStream.write(encryptedSeqNumber);
            outputStream.write(checksum);
            outputStream.write(encryptedData);

             return wrapMechToken(outputStream.toByteArray());

        } catch (GSSException e) {
            // GSSExceptions pass through so their major code survives; anything else becomes a
            // FAILURE carrying the exception's text.
            throw e;
        } catch (Exception exception) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    strings[12],
                    new String[] {
                        exception.toString()
                    });
        }
        return null;
    }

    @Override
    TokenBase unwrap() throws GSSException {
        // Only a received (type 2) token may be unwrapped.
        if (this.tokenType != 2)
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    strings[4], new Integer[] {
                        new Integer(this.tokenType)
                    });

        // Level 10 debug dumps the received bytes, so level 6 shows wrap output but not this.
        if (this.debug.on(10)) {
            this.debug.out(10, strings[3] + this.length + strings[6] + this.offset
                    + strings[5]);

            this.debug.out(10, this.data);
        }

         // extractMechToken removes the outer framing that wrap added, so the fixed offsets of
         // BaseToken.parse line up.
         return parseToken(extractMechToken(this.data, this.offset, this.length));

    }

    protected TokenBase parseToken(byte[] tokenBytes) throws GSSException {
        try {
            ParsedToken parsedToken = parse(tokenBytes);
            // The sequence number is recovered first, with the received checksum, because the
            // default data key is derived from it.
            SeqNumberChecksum seqNumberChecksum = new SeqNumberChecksum(this.initiator, parsedToken.getChecksum(), this.sessionKey);
            int  seqNumber = seqNumberChecksum.decryptSequenceNumber(parsedToken.getEncryptedSequenceNumber());

            boolean privacy = true;
            byte[] plainData = null;

            int sealAlgorithm = parsedToken.getSealAlgorithm();

            // Seal algorithm 7 means encrypted data, decrypted with a key chosen as in wrap; 9
            // means plain data, which must still hold the confounder and padding byte.
            if (sealAlgorithm == 7) {

                privacy = true;
                if (!GSSUtil.is2478Behavior()) {
                    byte[] seqNumberBytes = new byte[4];
                    TokenBase.writeIntBe(seqNumber, seqNumberBytes);
                    plainData = decryptData(this.sessionKey, seqNumberBytes, parsedToken.getData());
                } else {
                    plainData = decryptData(this.sessionKey, parsedToken.getEncryptedSequenceNumber(), parsedToken.getData());
                }
            } else if (sealAlgorithm == 9) {
                plainData = parsedToken.getData();
                privacy = false;

                if (plainData == null || plainData.length < 9)
                    I18NException.throwGSSException(GSSException.FAILURE, 0,
                            strings[19], new Integer[] {
                                new Integer(plainData == null ? 0 : plainData.length),
                                new Integer(9)
                            });
            } else {
                // Any other seal value is reported as BAD_QOP.
                I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                        strings[10], new Integer[] {
                            new Integer(sealAlgorithm)
                        });
            }

            // Strips the confounder and the trailing padding byte: 35 bytes give a 26-byte
            // message, and the 9-byte minimum gives an empty one.
            byte[] message = new byte[plainData.length - 8 - 1];
            System.arraycopy(plainData, 8, message, 0, message.length);
            byte[] header = parsedToken.getHeader();
            // Rebuilds the checksum input as wrap did, with key usage and header followed by the
            // whole plaintext including confounder and padding; a checksum that differs from the
            // received one is BAD_MIC.
            byte[] checksumInput = new byte[KEY_USAGE.length + header.length + plainData.length];
            System.arraycopy(KEY_USAGE, 0, checksumInput, 0, KEY_USAGE.length);
            int pos = KEY_USAGE.length;
            System.arraycopy(header, 0, checksumInput, pos, header.length);
            System.arraycopy(plainData, 0, checksumInput, pos += header.length, plainData.length);
            byte[] computedChecksum = hmacChecksum(this.sessionKey, checksumInput);

            if (!MessageDigest.isEqual(computedChecksum, parsedToken.getChecksum()))
                I18NException.throwGSSException(GSSException.BAD_MIC, 0,
                        strings[9]);

            // Privacy on the result follows the seal algorithm found in the token, not the
            // MessageProp this token was made with.
            MessageProp prop = new MessageProp(false);
            prop.setPrivacy(privacy);

             // The result is a new type-3 token carrying the message, the decrypted sequence
             // number and a context built from the seal algorithm.
             return new Rc4WrapToken(3, message, 0, message.length, prop, seqNumber, this.initiator, this.sessionKey,
                    createContext(sealAlgorithm, this.sessionKey));

        } catch (GSSException e) {
            throw e;
        } catch (Exception exception) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    strings[11],
                    new String[] {
                        exception.toString()
                    });
        }
        return null;
    }


    /**
     * Drops the 12-byte prefix of key usage and header, which the checksum covers but the token
     * does not carry encrypted; without privacy the rest goes out as it is.
     */
    private byte[] encryptData(EncryptionKey key, byte[] keyInput, byte[] input, boolean privacy) throws Exception {

        byte[] body = new byte[input.length - 12];

        System.arraycopy(input, 12, body, 0, body.length);

        if (!privacy)
            return body;
        byte[] derivedKey = deriveEncryptionKey(key, keyInput);

        byte[] result = CryptoUtil.crypt(derivedKey, body, 0, body.length, true);

        return result;
    }

    private byte[] decryptData(EncryptionKey key, byte[] keyInput, byte[] input) throws Exception {


        byte[] result = CryptoUtil.crypt(deriveEncryptionKey(key, keyInput), input, 0, input.length, false);


        // Fewer than 9 bytes cannot hold the confounder and padding byte, and the message length
        // in parseToken would be negative.
        if (result.length < 9)
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    strings[19], new Integer[] {
                        new Integer(result.length),
                        new Integer(9)
                    });

        return result;
    }


    /**
     * Each key byte is XORed with 0xf0, so 0x12 becomes 0xe2; the masked key keeps the type and
     * version number, and DerivedKey combines it with keyInput.
     */
    private byte[] deriveEncryptionKey(EncryptionKey key, byte[] keyInput) throws Exception {
        byte[] keyBytes = key.getBytes();
        byte[] maskedBytes = new byte[keyBytes.length];

        for (int i = 0; i < keyBytes.length; i++)
            maskedBytes[i] = (byte) ((keyBytes[i] ^ KEY_MASK) & 0xff);


        EncryptionKey maskedKey = new EncryptionKey(maskedBytes, key.getKeyType(), key.getKeyVersionNumber());

        byte[] result = new DerivedKey(maskedKey, keyInput, 0).getDerivedKey();
        
        return result;
    }


    private byte[] hmacChecksum(EncryptionKey key, byte[] input) throws Exception {
        // The input is first hashed with the digest named in strings[1]; the Mac named in
        // strings[0] then serves both nested hmac calls, the inner one on the session key bytes
        // and SIGNING_CONSTANT, the outer one on its result and the digest.
        byte[] digest = MessageDigest.getInstance(strings[1]).digest(input);
        Mac mac = Mac.getInstance(strings[0]);
        byte[] checksum = CryptoUtil.hmac(mac, CryptoUtil.hmac(mac, key.getBytes(), CryptoUtil.SIGNING_CONSTANT), digest);

        // Longer results keep their first 8 bytes, so a 16-byte HMAC is cut in half; a shorter one
        // is a failure.
        if (checksum.length > CHECKSUM_LENGTH) {
            byte[] truncated = new byte[CHECKSUM_LENGTH];
            System.arraycopy(checksum, 0, truncated, 0, CHECKSUM_LENGTH);
            checksum = truncated;
        } else if (checksum.length != CHECKSUM_LENGTH)
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    strings[2], new Integer[] {
                        new Integer(checksum.length),
                        new Integer(CHECKSUM_LENGTH)
                    });

        return checksum;
    }


    /**
     * Message texts and algorithm names used throughout; the array is created before the static
     * block below fills it, because static initializers run in textual order.
     */
    private static final String[] strings = new String[20];

    // Strings are stored XOR-masked with a repeating five-value key
    private static String decode(String s) {
        // XOR is its own inverse, so masking each char again with the mask for its position modulo
        // 5 restores it; intern lets equal results share one String.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 57;
                    break;
                case 1:
                    mask = 102;
                    break;
                case 2:
                    mask = 17;
                    break;
                case 3:
                    mask = 59;
                    break;
                default:
                    mask = 100;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    static {
        // Every entry is filled during class initialization, before any token can use it.
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
        strings[8] = decode("");
        strings[9] = decode("");
        strings[10] = decode("");
        strings[11] = decode("");
        strings[12] = decode("");
        strings[13] = decode("");
        strings[14] = decode("");
        strings[15] = decode("");
        strings[16] = decode("");
        strings[17] = decode("");
        strings[18] = decode("");
        strings[19] = decode("");
        // KEY_USAGE is final, and this is its only assignment.
        KEY_USAGE = CryptoUtil.usageBytes(13);
    }
}
