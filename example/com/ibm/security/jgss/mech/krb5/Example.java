/*
 * Exercises the Kerberos GSS token classes end to end against a credentials cache named on the
 * command line. main lists the cache, gets a service ticket, stores it, builds an AP-REQ token
 * from it and decodes that token again with the session key. It then round-trips per-message
 * tokens for DES3, RC4-HMAC and AES keys. Each of those steps runs inside show, so a failing token
 * type is printed and the others still run. Finally it puts the service ticket into a JAAS Subject
 * and asks KerberosTicketAction to find it again.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbTgsReq;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.ccache.CCacheCredential;
import com.ibm.security.krb5.internal.ccache.CredentialsCache;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Runs the library's jobs on a credentials cache that kinit wrote: java Example CACHE [SERVICE]
 */
public class Example {

    /**
     * Fixed plaintext shared by every per-message test, so the verifying side can feed the same
     * bytes the sender protected; getBytes uses the platform charset.
     */
    private static final byte[] MSG = "a message for the acceptor".getBytes();

    interface Step {
        Object run() throws Exception;
    }

    /**
     * Prints the step's result, or the GSS major code with its text, or any other exception, so a
     * failing step never ends main.
     */
    private static void show(String what, Step s) {
        try {
            System.out.println(what + ": " + s.run());
        } catch (GSSException e) {
            System.out.println(what + ": GSSException, major " + e.getMajor() + " (" + e.getMajorString() + ")");
        } catch (Exception e) {
            System.out.println(what + ": stops at " + e);
        }
    }

    /**
     * Makes a random raw key of the given etype and length; the callers pair 16 with 24 bytes, 23
     * with 16 and 18 with 32, matching the DES3, RC4-HMAC and AES labels.
     */
    private static EncryptionKey freshKey(int etype, int size) {
        byte[] b = new byte[size];
        new SecureRandom().nextBytes(b);
        return new EncryptionKey(etype, b);
    }

    public static void main(String[] args) throws Exception {
        CredentialsCache cache = CredentialsCache.getInstanceFromString(args[0]);
        System.out.println("cache " + args[0] + " of " + cache.getPrincipal());
        for (CCacheCredential c : cache.getCredentials())
            System.out.println("  " + c.server + " until " + c.endTime.toDate() + ", enctype " + c.key.getEType());

        // Without a second argument the service defaults to host/localhost in the realm of the
        // cache's principal.
        String service = args.length > 1 ? args[1] : "host/localhost@" + cache.getPrincipal().getRealmString();
        // The TGS exchange uses the cache's first credential, and save follows send so whatever
        // send added to the cache is written back.
        Credentials creds = new KrbTgsReq(cache.getFirstCredential(), new PrincipalName(service)).send(cache);
        cache.save();
        EncryptionKey session = creds.getSessionKey();
        System.out.println("service ticket " + creds.getServer() + ", session enctype " + session.getEType() + ", stored");

        APOptions options = new APOptions();
        // Bit 2 of the AP options is the one printed as mutual below.
        options.set(2, true);
        byte[] token = new Krb5Token2(1, options, creds, 1, null, 2 | 16 | 32, null, null).getToken();
        // Parses the bytes as a received token (type 2); copyState yields the decoded state, which
        // is cast back to Krb5Token2.
        Krb5Token2 received = (Krb5Token2) new Krb5Token2(2, token, 0, token.length).copyState();
        APReq ap = received.getAPReq();
        // The authenticator must be decrypted with the session key under key usage 11 before its
        // checksum field can be parsed for the context flags.
        Authenticator au = new Authenticator(ap.authenticator.decrypt(session, 11));
        received.parseChecksum(au.cksum.getBytes());
        System.out.println("AP-REQ token " + token.length + " bytes; decoded: same ticket "
                + Arrays.equals(ap.ticket.asn1Encode(), creds.getTicket().asn1Encode()) + ", mutual " + ap.apOptions.get(2)
                + ", client " + au.cname + ", context flags 0x" + Integer.toHexString(received.getContextFlags()));

        EncryptionKey des3 = freshKey(16, 24);
        show("DES3 MIC token (RFC 1964), sequence number back", () -> {
            byte[] t = Krb5MessageToken.createWrapToken(1, MSG, 0, MSG.length, new MessageProp(0, false), 7, true, des3).getToken();
            Krb5MessageToken r = (Krb5MessageToken) Krb5MessageToken.createWrapToken(2, t, 0, t.length,
                    new MessageProp(0, false), 0, false, des3).copyState();
            // decrypt runs on the received token before its sequence number is read; the sender
            // used 7.
            r.decrypt(MSG, 0, MSG.length);
            return r.getSequenceNumber();
        });
        show("RC4-HMAC wrap token (RFC 4757)", () -> Krb5MessageToken.createWrapToken(1, MSG, 0, MSG.length,
                new MessageProp(0, true), 7, true, freshKey(23, 16)).getToken().length);

        // Reuses the session key when it is already AES (etype 17 or 18); otherwise a random
        // 32-byte etype-18 key is made.
        EncryptionKey aes = session.getEType() == 17 || session.getEType() == 18 ? session : freshKey(18, 32);
        // The MIC is built once, with sequence number 9, so the plain and tampered checks below
        // start from the same bytes.
        byte[] mic = WrapToken2.create(1, MSG, 0, MSG.length, new MessageProp(0, false), 9, true, aes, new byte[1]).getToken();
        show("AES MIC token (RFC 4121), sequence number back", () -> verifyMic(mic, aes));
        show("AES wrap token (RFC 4121) with confidentiality, data back", () -> {
            byte[] t = new Krb5WrapToken2(1, MSG, 0, MSG.length, new MessageProp(true), 11, true, aes, null).wrap();
            Krb5WrapToken2 r = (Krb5WrapToken2) new Krb5WrapToken2(2, t, 0, t.length, new MessageProp(false), 0, false, aes, null).unwrap();
            return new String(r.getPlainData()) + " (sequence number " + r.sequenceNumber + ")";
        });
        // Flips the low bit of the last byte of a copy; show prints whatever verifyMic returns or
        // throws for it.
        byte[] tampered = mic.clone();
        tampered[tampered.length - 1] ^= 1;
        show("tampered AES MIC token", () -> verifyMic(tampered, aes));

        Subject subject = new Subject();
        subject.getPrivateCredentials().add(new KerberosTicket(creds.getTicket().asn1Encode(),
                new KerberosPrincipal(creds.getClient().getName()), new KerberosPrincipal(creds.getServer().getName()),
                session.getBytes(), session.getEType(), null, null, null, creds.getEndTime().toDate(), null, null));
        // doAs runs getContext with the Subject attached, so the returned context carries that
        // Subject into the ticket lookup.
        AccessControlContext acc = Subject.doAs(subject, (PrivilegedAction<AccessControlContext>) AccessController::getContext);
        // Asks for a ticket for the service principal through the cache holder and that context; a
        // null result prints as null.
        KerberosTicket found = new KerberosTicketAction(new Krb5CredentialHolder(cache), creds.getServer(), acc).run();
        System.out.println("ticket from the Subject: " + (found == null ? null : found.getClient() + " -> " + found.getServer()));
    }

    /**
     * Parses the token as received (type 2), feeds it the same plaintext MSG and returns the
     * sequence number it carries.
     */
    private static int verifyMic(byte[] token, EncryptionKey key) throws GSSException {
        WrapToken2 r = (WrapToken2) WrapToken2.create(2, token, 0, token.length, new MessageProp(false), 0, false, key, null).copyState();
        r.feed(MSG, 0, MSG.length);
        return r.getSequenceNumber();
    }
}
