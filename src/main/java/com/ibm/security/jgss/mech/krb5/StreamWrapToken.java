/*
 * Reads a wrapped token from an input stream instead of a byte array, then hands it to the
 * byte-array parsing inherited from WrapToken. The constructor stores the stream and leaves the
 * buffer unset. copyState, which runs only in wrap mode, reads the mechanism token, rebuilds the
 * complete framed bytes as the buffer, and then parses them into a data-mode token.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamWrapToken
        extends WrapToken
{
    /** Messages, stored XOR-encoded. */
    static private final String[] messages2;

    static
    {
        String[] encoded = {"", ""};
        messages2 = new String[encoded.length];
        for(int i = 0; i < encoded.length; i++)
            messages2[i] = decode(encoded[i]);
    }

    /** Reverse the XOR encoding of a message. */
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch(i % 5)
            {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /** Stream the token is read from. */
    private InputStream input;


    /**
     * Build a wrap token that reads its data from a stream. */
    protected StreamWrapToken(int mode, InputStream in, MessageProp prop, int seqNumber,
            boolean initiator, EncryptionKey key, Context context) throws GSSException
    {
        // Uses the deferred constructor, so no buffer exists until copyState supplies one.
        super(mode, prop, seqNumber, initiator, key, context);

        if(in == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages2[1]);
        input = in;
    }


    /** Parse an InputStream into tokens and build a new copy of this token. */
    @Override
    TokenBase copyState() throws GSSException
    {
        if(mode != modeWrap)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages2[0], new Integer[]
            {new Integer(mode)});
        }
        byte[] token = readMechToken(input);
        // Re-framing the mechanism token that was read recreates the full token bytes, which
        // setBuffer then stores. parseToken builds its result from this buffer, so the buffer must
        // be set before that call.
        byte[] received = wrapMechToken(token);
        setBuffer(received, 0, received.length);
        return parseToken(token);
    }
}
