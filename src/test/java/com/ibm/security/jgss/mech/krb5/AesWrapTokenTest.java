/*
 * Checks that a wrap token built by the initiator with a random AES key is read back by an
 * acceptor that holds the same key. send builds the token as sender with sequence number 77, and
 * receive parses it as receiver. roundTrip chains the two and checks that the payload, the
 * sequence number and the privacy flag come back unchanged. The last two tests flip one bit of a
 * token and expect unwrap to throw.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.EncryptionKey;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;

class AesWrapTokenTest {

    private static final byte[] MSG = "data to wrap".getBytes();

    private static EncryptionKey key(int eType) {
        // Key length follows the enctype: 17 gets 16 random bytes and every other value gets 32,
        // so only 17 and 18 fit here.
        byte[] b = new byte[eType == 17 ? 16 : 32];
        new SecureRandom().nextBytes(b);
        return new EncryptionKey(eType, b);
    }

    /** The token the initiator sends for MSG. */
    private static byte[] send(EncryptionKey key, boolean conf) throws GSSException {
        return new Krb5WrapToken2(1, MSG, 0, MSG.length, new MessageProp(conf), 77, true, key, null).wrap();
    }

    /** What the acceptor reads from the token. */
    private static Krb5WrapToken2 receive(byte[] token, EncryptionKey key) throws GSSException {
        return (Krb5WrapToken2) new Krb5WrapToken2(2, token, 0, token.length, new MessageProp(false), 0, false, key,
                null).unwrap();
    }

    private static void roundTrip(int eType, boolean conf) throws GSSException {
        EncryptionKey key = key(eType);
        byte[] token = send(key, conf);
        // ISO-8859-1 maps each byte to exactly one char, so contains finds MSG only when it
        // travels in clear. With conf false the plaintext must appear in the token; with conf true
        // it must not.
        assertEquals(!conf, new String(token, StandardCharsets.ISO_8859_1).contains(new String(MSG)));
        Krb5WrapToken2 got = receive(token, key);
        assertArrayEquals(MSG, got.getPlainData());
        assertEquals(77, got.sequenceNumber);
        assertEquals(conf, got.msgProp.getPrivacy());
    }

    @Test
    void sealedRoundTrip() throws GSSException {
        roundTrip(18, true);
    }

    @Test
    void signedRoundTrip() throws GSSException {
        roundTrip(17, false);
    }

    @Test
    void twinSignedRoundTrip() throws GSSException {
        EncryptionKey key = key(17);
        // The same exchange with Krb5WrapToken in place of Krb5WrapToken2, here with sequence
        // number 5.
        byte[] token = new Krb5WrapToken(1, MSG, 0, MSG.length, new MessageProp(false), 5, true, key, null).wrap();
        Krb5WrapToken got = (Krb5WrapToken) new Krb5WrapToken(2, token, 0, token.length, new MessageProp(false), 0,
                false, key, null).unwrap();
        assertArrayEquals(MSG, got.getPlainData());
        assertEquals(5, got.sequenceNumber);
    }

    @Test
    void changedChecksumRefused() throws GSSException {
        EncryptionKey key = key(18);
        byte[] token = send(key, false);
        // The last byte lies in the trailing checksum of the unsealed token, and unwrap must
        // report that as BAD_MIC.
        token[token.length - 1] ^= 1;
        assertEquals(GSSException.BAD_MIC, assertThrows(GSSException.class, () -> receive(token, key)).getMajor());
    }

    @Test
    void changedCiphertextRefused() throws GSSException {
        EncryptionKey key = key(17);
        byte[] token = send(key, true);
        // Offset 20 lies past the token header, inside the sealed data. Any GSSException passes;
        // no particular major code is required.
        token[20] ^= 1;
        assertThrows(GSSException.class, () -> receive(token, key));
    }
}
