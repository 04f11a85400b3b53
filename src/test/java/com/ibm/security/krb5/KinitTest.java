/*
 * Runs the client against a test KDC that is named in the krb5.conf given by
 * java.security.krb5.conf, and checks the results with MIT klist. kinit drives Kinit.main with the
 * password on standard input and user.home redirected, so the default cache lands in a temporary
 * directory; TgsTest reuses both helpers. The other tests cover KDC error 7, the AS-REQ checks on
 * options and realm, the handling of from and rtime, and reordering when a KDC does not answer.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.ccache.FileCredentialsCache;
import com.ibm.security.krb5.internal.tools.Kinit;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KinitTest {

    static final String REALM = "EXAMPLE.TEST", TGS = "krbtgt/EXAMPLE.TEST@EXAMPLE.TEST";

    /** Runs kinit as user with the password on standard input; the cache is the default one under home. */
    static String kinit(Path home) throws Exception {
        // When KRB5CCNAME is set the default cache would not follow user.home, so the test refuses
        // to run.
        assertNull(System.getenv("KRB5CCNAME"), "the default cache path must lie under user.home");
        String h = System.getProperty("user.home");
        InputStream in = System.in;
        // Both user.home and System.in are process-wide, which is why the finally block puts them
        // back for later tests.
        System.setProperty("user.home", home.toString());
        System.setIn(new ByteArrayInputStream("user-pass-1\n".getBytes()));
        try {
            Kinit.main(new String[] {"user@" + REALM, TGS});
            // The path is read while user.home still points at home, so it names the file Kinit
            // just wrote.
            return FileCredentialsCache.getDefaultPath();
        } finally {
            System.setProperty("user.home", h);
            System.setIn(in);
        }
    }

    static String klist(String cache) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("klist", "-c", cache).redirectErrorStream(true);
        // MIT tools read KRB5_CONFIG, so klist is pointed at the same configuration as the JVM.
        pb.environment().put("KRB5_CONFIG", System.getProperty("java.security.krb5.conf"));
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes());
        // A nonzero exit fails the test, with klist's output as the message.
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    @Test
    void kinitWritesTheTgtThatKlistLists(@TempDir Path home) throws Exception {
        String out = klist(kinit(home));
        assertTrue(out.contains("Default principal: user@" + REALM) && out.contains(TGS), out);
    }

    @Test
    void kdcErrorNamesTheUnknownService() throws Exception {
        // The unknown service is given name type 2. The empty password is never used, because the
        // KDC answers with an error before any reply has to be decrypted.
        KrbAsReq req = new KrbAsReq(null, null, new PrincipalName("user@" + REALM), new PrincipalName("nosuch/svc@" + REALM, 2),
                null, null, null, new int[] {18}, null);
        KrbException e = assertThrows(KrbException.class, () -> new KrbAsRep(new KdcComm(REALM).send(req), req, new char[0]));
        // 7 is KDC_ERR_S_PRINCIPAL_UNKNOWN in RFC 4120.
        assertEquals(7, e.returnCode());
        assertTrue(e.getMessage().contains("nosuch/svc"), e.getMessage());
    }

    @Test
    void asReqRefusesOptionsAndClientsWithoutRealm() throws Exception {
        KDCOptions o = new KDCOptions();
        // Bit 4 is the proxy option in RFC 4120's KDCOptions. The constructor refuses it with code
        // 101, and refuses a client name without a realm with 601.
        o.set(4, true);
        PrincipalName user = new PrincipalName("user@" + REALM);
        assertEquals(101, assertThrows(KrbException.class, () -> new KrbAsReq(null, o, user, null, null, null, null, new int[] {18}, null)).returnCode());
        assertEquals(601, assertThrows(KrbException.class, () -> new KrbAsReq(null, null, new PrincipalName("user"), null, null, null, null, new int[] {18}, null)).returnCode());
    }

    @Test
    void asReqKeepsFromAndRtimeOnlyWithTheirFlags() throws Exception {
        KerberosTime t = new KerberosTime(true);
        PrincipalName user = new PrincipalName("user@" + REALM);
        // from and rtime are passed without their option bits, so the request body leaves both
        // out.
        KDCReqBody b = new KrbAsReq(null, null, user, null, t, null, t, new int[] {18}, null).getAsReq().getRequestBody();
        assertNull(b.from);
        assertNull(b.rtime);
        KDCOptions o = new KDCOptions();
        // Bits 6 (postdated) and 8 (renewable) let from and rtime through; assertSame shows the
        // same KerberosTime objects are kept.
        o.set(6, true);
        o.set(8, true);
        b = new KrbAsReq(null, o, user, null, t, null, t, new int[] {18}, null).getAsReq().getRequestBody();
        assertSame(t, b.from);
        assertSame(t, b.rtime);
    }

    @Test
    void kdcThatDoesNotAnswerIsTriedLast(@TempDir Path dir) throws Exception {
        int dead;
        // Binds an ephemeral UDP port and closes it at once, leaving a port with no listener to
        // serve as the dead KDC.
        try (DatagramSocket s = new DatagramSocket()) {
            dead = s.getLocalPort();
        }
        String conf = System.getProperty("java.security.krb5.conf"), kdcs = "127.0.0.1:" + dead + " 127.0.0.1:61088";
        Path f = dir.resolve("krb5.conf");
        // The rewritten configuration lists the dead KDC before the live one on 61088. This only
        // works if the original file holds that exact kdc line.
        Files.writeString(f, Files.readString(Path.of(conf)).replace("kdc = 127.0.0.1:61088", "kdc = 127.0.0.1:" + dead + "\n kdc = 127.0.0.1:61088"));
        System.setProperty("java.security.krb5.conf", f.toString());
        try {
            KrbAsReq req = new KrbAsReq(null, null, new PrincipalName("user@" + REALM), null, null, null, null, new int[] {18}, null);
            // A reply can only come from the live KDC, reached after the dead one fails to answer.
            assertTrue(new KdcComm(REALM).send(req).length > 0);
            assertTrue(KdcFailover.isFailed("127.0.0.1:" + dead));
            // orderKdcs moves a KDC marked as failed to the end of the list.
            assertArrayEquals(new String[] {"127.0.0.1:61088", "127.0.0.1:" + dead}, KdcFailover.orderKdcs(kdcs));
        } finally {
            System.setProperty("java.security.krb5.conf", conf);
            // Failover state is static, so it is cleared for the tests that follow.
            KdcFailover.reset();
        }
    }
}
