/*
 * Checks the krb5 crypto layer across enctypes. Encrypted data must survive a DER round trip and
 * decrypt with the same key usage, and a flipped bit must be refused. Keyed checksums must verify
 * only with the right usage and data. String-to-key must match published vectors.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class CryptoTest {

    /**
     * PLAIN is a DER SEQUENCE that wraps an octet string, so the decrypted and reset output can be
     * compared with it byte for byte.
     */
    private static final byte[] PLAIN = new DerOutputStream().putOctetString("the reply part".getBytes()).sequence();

    private static EncryptionKey key(int eType) throws KrbException {
        // The key comes from a password and a salt of realm followed by user name, the same salt
        // form the KDC reports in Asn1Test.
        return new EncryptionKey("user-pass-1".toCharArray(), "EXAMPLE.TESTuser", eType);
    }

    private static String hex(byte[] b) {
        // Signum 1 makes BigInteger read the bytes as unsigned, and the width of two digits per
        // byte keeps leading zeros: {0x00, 0x0f} gives "000f", not "f".
        return String.format("%0" + b.length * 2 + "x", new BigInteger(1, b));
    }

    @ParameterizedTest
    @ValueSource(ints = { 1, 3, 16, 17, 18, 23 })
    void encryptedDataRoundTripsAndRefusesChange(int eType) throws Exception {
        EncryptionKey key = key(eType);
        EncryptedData sent = new EncryptedData(key, PLAIN, 3);
        EncryptedData got = new EncryptedData(new DerValue(sent.asn1Encode()));
        assertEquals(eType, got.getEType());
        // Decryption uses usage 3, the same usage it was encrypted with; reset must then give back
        // exactly PLAIN.
        assertArrayEquals(PLAIN, got.reset(got.decrypt(key, 3), true));
        byte[] changed = got.getBytes().clone();
        // Flips one bit in the middle of the ciphertext, which the integrity check must catch.
        changed[changed.length / 2] ^= 1;
        KrbException e = assertThrows(KrbException.class,
                () -> new EncryptedData(eType, null, changed).decrypt(key, 3));
        // 31 is KRB_AP_ERR_BAD_INTEGRITY in RFC 4120.
        assertEquals(31, e.returnCode());
    }

    @ParameterizedTest
    @ValueSource(ints = { 16, 17, 18, 23 })
    void keyedChecksumVerifies(int eType) throws Exception {
        EncryptionKey key = key(eType);
        // keyedType maps the enctype to its keyed checksum type; the checksum is made with usage
        // 6.
        Checksum sent = new Checksum(Checksum.keyedType(eType), PLAIN, key, 6);
        Checksum got = new Checksum(new DerValue(sent.asn1Encode()));
        assertTrue(got.verify(PLAIN, key, 6));
        // The same key with usage 7 must fail, and so must data that differs in one letter.
        assertFalse(got.verify(PLAIN, key, 7));
        assertFalse(got.verify("the reply parT".getBytes(), key, 6));
    }

    @Test
    void stringToKey() throws Exception {
        // RFC 3961 A.4 des3 vector; rc4 ignores the salt (RFC 4757: MD4 of the UTF-16LE password)
        assertEquals("850bb51358548cd05e86768c313e3bfef7511937dcf72c3e",
                hex(new EncryptionKey("password".toCharArray(), "ATHENA.MIT.EDUraeburn", 16).getBytes()));
        assertEquals("8846f7eaee8fb117ad06bdd830b7586c",
                hex(new EncryptionKey("password".toCharArray(), "ATHENA.MIT.EDUraeburn", 23).getBytes()));
    }
}
