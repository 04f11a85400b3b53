/*
 * Reads an RC4 wrap token from an input stream and parses it through the inherited Rc4WrapToken
 * logic. The constructor passes the token settings to the superclass and keeps the stream,
 * reporting a GSSException failure when the stream is null. unwrap accepts only token type 2,
 * reads the mechanism token bytes from the kept stream with readMechToken and returns what
 * parseToken builds from them. The texts of both failure messages come from the strings array,
 * which the static initializer fills when the class loads.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Rc4WrapTokenStream extends Rc4WrapToken {

    private InputStream stream;

    protected Rc4WrapTokenStream(int tokenType, InputStream inputStream, MessageProp prop, int sequenceNumber, boolean initiator, EncryptionKey key,
            Context context) throws GSSException {
        super(tokenType, prop, sequenceNumber, initiator, key, context);

        if (inputStream != null)
            stream = inputStream;
        else
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0]);
    }

    @Override
    TokenBase unwrap() throws GSSException {
        // Only token type 2 is unwrapped here; any other type is reported as a failure, with the
        // type number passed as the message argument.
        if (tokenType != 2)
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    strings[1], new Integer[] {
                        new Integer(tokenType)
                    });

        byte[] tokenBytes = readMechToken(stream);
         return parseToken(tokenBytes);
    }

    /**
     * Message texts, index 0 for the null-stream failure and index 1 for the wrong-type failure,
     * set once in the static initializer.
     */
    private static final String[] strings = new String[2];

    // Strings are stored XOR-masked with a repeating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 98;
                    break;
                case 1:
                    mask = 107;
                    break;
                case 2:
                    mask = 70;
                    break;
                case 3:
                    mask = 54;
                    break;
                default:
                    mask = 52;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    static {
        strings[0] = decode("");
        strings[1] = decode("");
    }
}
