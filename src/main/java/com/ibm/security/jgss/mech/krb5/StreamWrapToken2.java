/*
 * Lets a received wrap token be read from an input stream rather than from a byte array. The
 * constructor keeps the stream and skips the byte-slice parsing of the superclass. copyState then
 * reads one raw token from the stream and passes its bytes to the inherited decrypt. That call
 * yields a state-3 token, whose checksum is then checked through feed.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamWrapToken2 extends WrapToken3 {

    private InputStream stream;
    private static final String[] STREAM_MESSAGES = {
	decodeMessage(""), decodeMessage("")
    };

    // Restores a string stored XOR-scrambled with a repeating five-value key.
    private static String decodeMessage(String s) {
	char[] cs = s.toCharArray();
	for (int i = 0; i < cs.length; i++) {
	    int k;
	    switch (i % 5) {
	    case 0:
		k = 41;
		break;
	    case 1:
		k = 102;
		break;
	    case 2:
		k = 34;
		break;
	    case 3:
		k = 124;
		break;
	    default:
		k = 38;
		break;
	    }
	    cs[i] = (char) (cs[i] ^ k);
	}
	// Interning makes equal decoded messages share one String instance.
	return new String(cs).intern();
    }

    protected StreamWrapToken2(int tokenType,
			       InputStream is,
			       MessageProp msgProp,
			       int seqNumber,
			       boolean initiator,
			       EncryptionKey key,
			       byte[] flags)
	throws GSSException {

	// Uses the superclass constructor that parses no bytes, so the inherited data, offset, length
	// and payload stay unset for this object.
	super(tokenType, msgProp, seqNumber, initiator, key, flags);

	if (is != null) {
	    stream = is;
	} else {
	    I18NException.throwGSSException(GSSException.FAILURE, 0, STREAM_MESSAGES[0]);
	}
    }

    @Override
    TokenBase copyState() throws GSSException {
	// Only a state-2 token may read from the stream, and any other state fails before any bytes
	// are consumed.
	if (tokenType != 2) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0,
		STREAM_MESSAGES[1],
		new Integer[] { new Integer(tokenType) });
	}
        return decrypt(readRawToken(stream));
    }

}
