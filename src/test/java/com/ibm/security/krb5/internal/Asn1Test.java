/*
 * ASN.1 codec tests for krb5 internal messages. An AP-REQ is built, encoded, parsed again and must
 * re-encode byte for byte. A captured KRB-ERROR is parsed and its PA-DATA salt extracted. Ticket
 * flags are decoded from DER bits and matched against login options.
 */
package com.ibm.security.krb5.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class Asn1Test {

    /** A KRB-ERROR (25, pre-authentication required) as MIT krb5kdc 1.20 sent it. */
    static final String PREAUTH_REQUIRED = "7e81e83081e5a003020105a10302011ea411180f32303236313231353133333031345a"
            + "a5050203040383a603020119a70e1b0c4558414d504c452e54455354a811300fa003020101a10830061b0475736572"
            + "a90e1b0c4558414d504c452e54455354aa21301fa003020102a11830161b066b72627467741b0c4558414d504c452e"
            + "54455354ab101b0e4e45454445445f50524541555448ac520450304e300aa10402020088a20204003026a103020113"
            + "a21f041d301b3019a003020112a1121b104558414d504c452e54455354757365723009a103020102a2020400300da1"
            + "0402020085a20504034d4954";

    @Test
    void apReqRoundTrip() throws Exception {
        EncryptionKey session = new EncryptionKey(18, new byte[32]);
        PrincipalName server = new PrincipalName("host/localhost@EXAMPLE.TEST", 2);
        PrincipalName client = new PrincipalName("user@EXAMPLE.TEST");
        // The ticket is hand-built: explicit fields 0 to 3 inside APPLICATION 1, with an encrypted
        // part that is never decrypted.
        byte[] tkt = new DerOutputStream().putExplicit(0, new DerOutputStream().putInteger(5))
                .putExplicit(1, server.getRealm().asn1Encode()).putExplicit(2, server.asn1Encode())
                .putExplicit(3, new EncryptedData(18, 3, new byte[] {1, 2, 3}).asn1Encode()).application(1);
        KerberosTime now = new KerberosTime(true);
        // The authenticator carries a 0x8003 checksum, a subkey of enctype 17 and sequence number
        // 7, and has no authorization data; each is checked after the round trip.
        Authenticator auth = new Authenticator(client.getRealm(), client, new Checksum(new byte[24], 0x8003),
                now.getMicroSeconds(), now, new EncryptionKey(17, new byte[16]), 7, null);
        APOptions options = new APOptions();
        options.set(2, true);
        // The options must encode to exactly this DER BIT STRING.
        assertArrayEquals(new byte[] {3, 5, 0, 0x20, 0, 0, 0}, options.asn1Encode());
        byte[] token = new APReq(options, new Ticket(tkt), new EncryptedData(session, auth.asn1Encode(), 11))
                .asn1Encode();

        APReq ap = new APReq(token);
        // Parsing and re-encoding must reproduce the original token byte for byte.
        assertArrayEquals(token, ap.asn1Encode());
        assertTrue(ap.apOptions.get(2) && !ap.apOptions.get(1));
        assertArrayEquals(tkt, ap.ticket.asn1Encode());
        assertEquals(server, ap.ticket.getServer());
        Authenticator back = new Authenticator(ap.authenticator.decrypt(session, 11));
        assertEquals(client, back.cname);
        assertEquals(0x8003, back.cksum.getType());
        assertEquals(now.getMicroSeconds(), back.cusec);
        // Only whole seconds are compared, because ctime is encoded without sub-second precision
        // and the microseconds travel separately in cusec.
        assertEquals(now.getTime() / 1000, back.ctime.getTime() / 1000);
        assertEquals(17, back.subKey.getEType());
        assertEquals(7, back.seqNumber);
        assertNull(back.authorizationData);
    }

    @Test
    void kdcErrorGivesSaltAndIsNoReply() throws Exception {
        byte[] der = HexFormat.of().parseHex(PREAUTH_REQUIRED);
        // An error message must not parse as a TGS reply; the parser throws Asn1Exception.
        assertThrows(Asn1Exception.class, () -> new TGSRep(new DerValue(der)));
        KRBError e = new KRBError(der);
        assertEquals(25, e.errorCode);
        assertEquals("krbtgt/EXAMPLE.TEST@EXAMPLE.TEST", e.sname.toString());
        // Re-encoding the parsed error gives back the captured bytes exactly.
        assertArrayEquals(der, e.asn1Encode());
        PAData.ETypeInfo info = null;
        // PA type 19 is PA-ETYPE-INFO2; its first entry gives the enctype and salt to use.
        for (PAData p : PAData.parse(e.eData))
            if (p.getType() == 19)
                info = p.getETypeInfo()[0];
        assertEquals(18, info.etype);
        // The salt is the realm followed by the user name, the same form CryptoTest uses to derive
        // keys.
        assertEquals("EXAMPLE.TESTuser", info.salt);
    }

    @Test
    void ticketFlagsFromMitBits() throws Exception {
        // forwardable (1), renewable (8), initial (9), pre-authent (10)
        TicketFlags f = new TicketFlags(new DerValue(new byte[] {3, 5, 0, 0x40, (byte) 0xe0, 0, 0}));
        assertTrue(f.get(1) && f.get(8) && f.get(9) && f.get(10) && !f.get(0) && !f.get(11));
        LoginOptions o = new LoginOptions();
        o.set(1, true);
        // Asking only for forwardable matches, since the flags have it.
        assertTrue(f.match(o));
        // Adding bit 3 fails the match, because that flag is not set in the ticket.
        o.set(3, true);
        assertFalse(f.match(o));
    }
}
