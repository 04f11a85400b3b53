/*
 * Shared part of the RC4-HMAC per-message tokens: it builds the 8-byte header from the privacy
 * setting, splits a received token into its fixed-size parts and maps the generic token calls onto
 * wrap and unwrap. Subclasses supply wrap, which builds the outgoing bytes, and unwrap, which
 * parses received bytes and returns a new token holding the data. The constructor copies type,
 * direction and key into fields so subclasses can reach them.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/** Base of the RC4-HMAC (RFC 4757) wrap tokens: their header and its parsing. */
abstract class BaseToken extends Krb5MessageToken {

    protected int tokenType;
    protected boolean initiator;
    protected EncryptionKey sessionKey;

    protected BaseToken(int tokenType, MessageProp prop, int sequenceNumber, boolean initiator,
            EncryptionKey key, Context context) throws GSSException {
        super(tokenType, prop, sequenceNumber, initiator, key, context);
        this.tokenType = tokenType;
        this.initiator = initiator;
        this.sessionKey = key;
    }

    abstract byte[] wrap() throws GSSException;

    abstract TokenBase unwrap() throws GSSException;

    /**
     * getToken and getEncoded both produce wrapped bytes and copyState parses, so which call is
     * valid depends on the token's type.
     */
    byte[] getToken() throws GSSException {
        return wrap();
    }

    TokenBase copyState() throws GSSException {
        return unwrap();
    }

    byte[] getEncoded() throws GSSException {
        return wrap();
    }

    /**
     * Copies length bytes from the start of getData into buf at offset; buf must have room for
     * them.
     */
    void decrypt(byte[] buf, int offset, int length) throws GSSException {
        System.arraycopy(getData(), 0, buf, offset, length);
    }

    /**
     * TOK_ID 02 01, SGN_ALG 11 00 (HMAC), SEAL_ALG 10 00 (RC4) or ff ff (none), filler ff ff.
     */
    byte[] getHeader() {
        // With privacy the seal bytes are 10 00, otherwise ff ff.
        byte seal = messageProp.getPrivacy() ? 0 : (byte) 0xff;
        return new byte[] { 2, 1, 0x11, 0, seal == 0 ? 0x10 : seal, seal, (byte) 0xff, (byte) 0xff };
    }

    /**
     * Splits a token into header, encrypted sequence number, checksum and data;
     * SEAL_ALG 10 00 is given as 7 (RC4), ff ff as 9 (none).
     */
    static ParsedToken parse(byte[] token) {
        // SEAL_ALG is read little-endian from bytes 4 and 5, so 10 00 gives 0x10.
        int seal = (token[4] & 0xff) | (token[5] & 0xff) << 8;
        // Fixed offsets: header 0 to 7, encrypted sequence number 8 to 15, checksum 16 to 23, the
        // rest data; RC4 tokens carry no flags, so that part is null.
        return new ParsedToken(seal == 0x10 ? 7 : seal == 0xffff ? 9 : seal, Arrays.copyOf(token, 8),
                Arrays.copyOfRange(token, 8, 16), Arrays.copyOfRange(token, 16, 24), null,
                Arrays.copyOfRange(token, 24, token.length));
    }

    /** The context of a received token: the key's token type with the seal algorithm read. */
    static Context createContext(int sealAlgorithm, EncryptionKey key) throws GSSException {
        // The type comes from selectAlgorithm for the key with 0 as first argument; the seal
        // algorithm is the value parse reported.
        return new Context(selectAlgorithm(0, key).getType(), sealAlgorithm);
    }
}
