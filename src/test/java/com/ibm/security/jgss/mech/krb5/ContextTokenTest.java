/*
 * Tests the context-establishment tokens of the Kerberos GSS mechanism. The first test builds an
 * AP-REQ token with Krb5Token2 as initiator and parses it as acceptor. It checks that the ticket,
 * the AP options, the 0x8003 authenticator checksum, the context flags, the delegated credentials
 * and the channel-binding hash all survive. A second test shows that KerberosTicketAction takes a
 * ticket only from the Subject bound to the access control context it is given. The last two feed
 * malformed input and expect DEFECTIVE_TOKEN.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.ccache.CredentialsCache;
import com.ibm.security.util.DerOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.PrivilegedAction;
import java.util.Date;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;

class ContextTokenTest {
    /**
     * USER is the client principal and HOST the service; both are in the test realm.
     */
    static final String USER = "user@EXAMPLE.TEST", HOST = "host/localhost@EXAMPLE.TEST";

    @Test
    void apReqTokenCarriesTicketOptionsAndChecksum() throws Exception {
        EncryptionKey session = new EncryptionKey(18, new byte[32]);
        PrincipalName client = new PrincipalName(USER), server = new PrincipalName(HOST);
        // The ticket is hand-built DER: explicit fields 0 to 3 (version 5, realm, server name,
        // encrypted part) inside APPLICATION 1. The encrypted part is never decrypted, so its
        // content does not matter.
        Ticket ticket = new Ticket(new DerOutputStream().putExplicit(0, new DerOutputStream().putInteger(5))
                .putExplicit(1, server.getRealm().asn1Encode()).putExplicit(2, server.asn1Encode())
                .putExplicit(3, new EncryptedData(new EncryptionKey(17, new byte[16]), new byte[9], 2)
                        .asn1Encode()).application(1));
        Credentials creds = new Credentials(ticket, client, server, session, null, null, null,
                new KerberosTime(true), null, null);
        APOptions options = new APOptions();
        // Bit 2 is mutual-required in RFC 4120's AP options; the parsed request must carry the
        // same bits.
        options.set(2, true);
        KRBCred deleg = new KRBCred(new Ticket[] { ticket }, new EncryptedData(session, new byte[5], 14));
        InetAddress ip = InetAddress.getByAddress(new byte[] { 10, 0, 0, 1 });
        byte[] app = { 7, 8 };
        // Sequence number 5 and context flags 0x3e go into the token, and the checks below expect
        // both back from the acceptor's side.
        byte[] tok = new Krb5Token2(1, options, creds, 5, new ChannelBindingData(new ChannelBinding(ip, null, app)),
                0x3e, deleg, null).getToken();

        // Mode 2 with raw bytes builds the acceptor's view; copyState returns the parsed token
        // whose AP-REQ is inspected below.
        Krb5Token2 got = (Krb5Token2) new Krb5Token2(2, tok, 0, tok.length).copyState();
        APReq req = got.getAPReq();
        assertArrayEquals(ticket.asn1Encode(), req.ticket.asn1Encode());
        assertArrayEquals(options.toBooleanArray(), req.apOptions.toBooleanArray());
        // Key usage 11 is RFC 4120's usage for the AP-REQ authenticator. It must match the usage
        // the initiator encrypted with, or decryption fails.
        Authenticator auth = new Authenticator(req.authenticator.decrypt(session, 11));
        assertEquals(0x8003, auth.cksum.getType());
        assertEquals(5, (int) auth.seqNumber);
        // parseChecksum decodes the 0x8003 checksum body and fills in the context flags, the
        // forwarded credentials and the channel-binding bytes that the next lines read.
        got.parseChecksum(auth.cksum.getBytes());
        assertEquals(0x3e, got.getContextFlags());
        assertArrayEquals(deleg.asn1Encode(), got.getForwardedCreds().asn1Encode());
        // RFC 1964 1.1.1: addrtype, length, address (initiator, then acceptor), length, application data
        ByteArrayOutputStream cb = new ByteArrayOutputStream();
        cb.writeBytes(new byte[] { 2, 0, 0, 0, 4, 0, 0, 0, 10, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 7, 8 });
        // The expected value is the MD5 digest of that layout, which is what the token must carry
        // as its channel-binding hash.
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(cb.toByteArray()), got.getChannelBindingBytes());
    }

    @Test
    void ticketComesFromTheCallersSubject() throws Exception {
        KerberosPrincipal user = new KerberosPrincipal(USER), other = new KerberosPrincipal("other@EXAMPLE.TEST");
        Subject subject = new Subject();
        // Neither ticket pairs client USER with server HOST, so the first lookup below finds
        // nothing.
        subject.getPrivateCredentials().add(ticket(user, other));
        subject.getPrivateCredentials().add(ticket(other, new KerberosPrincipal(HOST)));
        File f = File.createTempFile("ccache", null);
        f.deleteOnExit();
        // The holder is tied to USER through a cache in an empty temporary file, so a ticket can
        // only come from the Subject.
        Krb5CredentialHolder holder = new Krb5CredentialHolder(CredentialsCache.getCacheAt(new PrincipalName(USER), f.getPath()));
        PrincipalName server = new PrincipalName(HOST);
        assertNull(new KerberosTicketAction(holder, server, context(subject)).run());
        KerberosTicket host = ticket(user, new KerberosPrincipal(HOST));
        subject.getPrivateCredentials().add(host);
        // assertSame shows that the action returns the Subject's own ticket object, now that a
        // USER-to-HOST ticket is present.
        assertSame(host, new KerberosTicketAction(holder, server, context(subject)).run());
        // The current context has no Subject bound to it, so nothing is found even though the
        // Subject holds a matching ticket.
        assertNull(new KerberosTicketAction(holder, server, AccessController.getContext()).run());
    }

    static KerberosTicket ticket(KerberosPrincipal client, KerberosPrincipal server) {
        // The ticket is valid from now for one minute, with enctype 17 and a 16-byte key.
        Date now = new Date();
        return new KerberosTicket(new byte[] { 1 }, client, server, new byte[16], 17, null, now, now,
                new Date(now.getTime() + 60000), null, null);
    }

    @SuppressWarnings("removal")
    static AccessControlContext context(Subject s) {
        // Subject.doAs runs the action with the Subject bound, so the returned context carries it.
        // The suppression is needed because these APIs are deprecated for removal.
        return Subject.doAs(s, (PrivilegedAction<AccessControlContext>) AccessController::getContext);
    }

    @Test
    void unknownTokenIdIsDefective() throws Exception {
        // Four bytes whose token id Krb5Token2 does not recognise.
        byte[] tok = { 4, 0, 0x30, 0 };
        GSSException e = assertThrows(GSSException.class, () -> new Krb5Token2(2, tok, 0, 4).copyState());
        assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
    }

    @Test
    void checksumOfWrongLengthIsDefective() throws Exception {
        byte[] cksum = new byte[24];
        // The checksum's leading length field is set to 20, which does not match the 16-byte
        // channel-binding hash, so parsing must report a defective token.
        cksum[0] = 20;
        GSSException e = assertThrows(GSSException.class, () -> new Krb5Token2(2, cksum, 0, 24).parseChecksum(cksum));
        assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
    }
}
