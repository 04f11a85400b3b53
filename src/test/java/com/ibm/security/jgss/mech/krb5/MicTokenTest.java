/*
 * Exercises DES3 MIC tokens made by Krb5MessageToken. send builds the initiator's token for MSG
 * with a given sequence number. receive rebuilds the token as acceptor from a byte array or a
 * stream, copies its state and verifies it against a message. Both sides share one random key in
 * KEY. The tests check the fixed header octets, recovery of the sequence number, and that a
 * changed message, checksum or sequence number yields BAD_MIC.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class MicTokenTest {

    private static final byte[] MSG = "a message to sign".getBytes();
    /**
     * One key serves the whole class, so every token that send builds can be verified by receive.
     */
    private static final EncryptionKey KEY = key();

    private static EncryptionKey key() {
        // 24 bytes is the key size of enctype 16, the DES3 type this class tests.
        byte[] b = new byte[24];
        new SecureRandom().nextBytes(b);
        return new EncryptionKey(16, b);
    }

    /** The DES3 MIC token that the initiator sends for MSG. */
    private static byte[] send(int seq) throws GSSException {
        return Krb5MessageToken.createWrapToken(1, MSG, 0, MSG.length, new MessageProp(0, false), seq, true, KEY)
                .getToken();
    }

    /** The acceptor's token built from what it received, checked against msg. */
    private static Krb5MessageToken receive(byte[] token, byte[] msg, boolean stream) throws GSSException {
        MessageProp prop = new MessageProp(0, false);
        Krb5MessageToken t = stream
                ? Krb5MessageToken.createWrapToken(2, new ByteArrayInputStream(token), prop, 0, false, KEY)
                : Krb5MessageToken.createWrapToken(2, token, 0, token.length, prop, 0, false, KEY);
        // The factory picks the class from its input: a stream gives StreamWrapToken and an array
        // gives WrapToken.
        assertEquals(stream ? StreamWrapToken.class : WrapToken.class, t.getClass());
        Krb5MessageToken got = (Krb5MessageToken) t.copyState();
        // decrypt checks the token's checksum over msg and throws when it does not match, so
        // callers pass the message they expect was signed.
        got.decrypt(msg, 0, msg.length);
        return got;
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void receiverAcceptsSendersToken(boolean stream) throws Exception {
        byte[] token = send(0x01020304);
        // RFC 2743 framing around 01 01, SGN_ALG 04 00, ff ff ff ff, SND_SEQ (8) and SGN_CKSUM (20)
        assertEquals(13 + 36, token.length);
        assertArrayEquals(new byte[] { 1, 1, 4, 0, -1, -1, -1, -1 }, Arrays.copyOfRange(token, 13, 21));
        assertEquals(0x01020304, receive(token, MSG, stream).getSequenceNumber());
    }

    @Test
    void changedMessageChecksumOrSequenceIsRefused() throws Exception {
        byte[] token = send(5);
        byte[] msg = MSG.clone();
        // Only the message changes; the token is left intact and must still be refused.
        msg[3] ^= 1;
        assertBadMic(token, msg);
        // the last checksum octet, and one octet of the encrypted SND_SEQ
        for (int at : new int[] { token.length - 1, 21 + 2 }) {
            byte[] t = token.clone();
            t[at] ^= 1;
            assertBadMic(t, MSG);
        }
    }

    private static void assertBadMic(byte[] token, byte[] msg) {
        // Refusals are always checked through the stream path.
        GSSException e = assertThrows(GSSException.class, () -> receive(token, msg, true));
        assertEquals(GSSException.BAD_MIC, e.getMajor());
    }
}
