/*
 * Tests RFC 4121 MIC tokens from WrapToken2 with AES128 and AES256 keys (enctypes 17 and 18). Each
 * token is made on one side and read on the other, from a byte array or from a stream. The message
 * is then fed to the received token to check its checksum. A changed message, a changed checksum,
 * or a token read as if the other side had sent it must each give BAD_MIC.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class AesMicTokenTest {

    private static final byte[] MSG = "a message to sign".getBytes();

    private static EncryptionKey key(int eType) {
        // AES128 needs 16 key bytes and AES256 needs 32. The key is random, so each run differs,
        // but both sides share the same key.
        byte[] b = new byte[eType == 17 ? 16 : 32];
        new SecureRandom().nextBytes(b);
        return new EncryptionKey(eType, b);
    }

    /** The MIC token that one side sends for MSG. */
    private static byte[] send(EncryptionKey key, boolean initiator, int seq) throws GSSException {
        // The MessageProp has QOP 0 and no privacy.
        return WrapToken2.create(1, MSG, 0, MSG.length, new MessageProp(0, false), seq, initiator, key,
                new byte[] { (byte) (initiator ? 0 : 1) }).getToken();
    }

    /** The received token, read from a byte array or a stream. */
    private static WrapToken2 receive(byte[] token, EncryptionKey key, boolean initiator, boolean stream)
            throws GSSException {
        MessageProp prop = new MessageProp(false);
        WrapToken2 t = stream
                ? WrapToken2.create(2, new ByteArrayInputStream(token), prop, 0, initiator, key, null)
                : WrapToken2.create(2, token, 0, token.length, prop, 0, initiator, key, null);
        // The later checks run on the object that copyState returns, not on t.
        return (WrapToken2) t.copyState();
    }

    @ParameterizedTest
    @ValueSource(ints = { 17, 18 })
    void receiverAcceptsSendersTokenBothWays(int eType) throws Exception {
        EncryptionKey key = key(eType);
        byte[] token = send(key, true, 0x01020304);
        // RFC 4121: 04 04, flags, five ff, SND_SEQ as 8 big-endian octets, then the checksum
        assertArrayEquals(new byte[] { 4, 4, 0, -1, -1, -1, -1, -1, 0, 0, 0, 0, 1, 2, 3, 4 },
                Arrays.copyOf(token, 16));
        // 28 bytes: the 16-byte header plus a 12-byte checksum, the truncated HMAC-SHA1 size used
        // by the RFC 3962 enctypes.
        assertEquals(28, token.length);
        // The token is read by the acceptor, the side opposite the sender.
        WrapToken2 got = receive(token, key, false, false);
        assertEquals(0x01020304, got.getSequenceNumber());
        // feed checks the checksum over MSG and throws if it does not match, so reaching the next
        // line is the test.
        got.feed(MSG, 0, MSG.length);

        // The reverse direction, from acceptor to initiator, read through the stream path.
        got = receive(send(key, false, 77), key, true, true);
        assertEquals(77, got.getSequenceNumber());
        got.feed(MSG, 0, MSG.length);
    }

    @ParameterizedTest
    @ValueSource(ints = { 17, 18 })
    void changedMessageChecksumOrDirectionIsRefused(int eType) throws Exception {
        EncryptionKey key = key(eType);
        byte[] token = send(key, true, 5);
        byte[] other = MSG.clone();
        // Flipping one bit in the message, and then one bit in the last checksum byte, must each
        // make the check fail.
        other[0] ^= 1;
        assertBadMic(receive(token, key, false, false), other);
        byte[] changed = token.clone();
        changed[changed.length - 1] ^= 1;
        assertBadMic(receive(changed, key, false, false), MSG);
        // the initiator's own token is not one the acceptor sent
        assertBadMic(receive(token, key, true, false), MSG);
    }

    private static void assertBadMic(WrapToken2 got, byte[] msg) {
        // Only a GSSException with major code BAD_MIC passes; any other outcome fails the test.
        GSSException e = assertThrows(GSSException.class, () -> got.feed(msg, 0, msg.length));
        assertEquals(GSSException.BAD_MIC, e.getMajor());
    }
}
