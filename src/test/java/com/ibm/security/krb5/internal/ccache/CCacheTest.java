/*
 * Tests reading and writing credentials cache files against the MIT tools. The BeforeAll method
 * runs MIT kinit into a temporary file and takes its TGT. The tests copy that TGT, write it in
 * each file version from 0x501 to 0x504, look entries up, replace them and delete files. klist
 * output for a cache this code wrote is compared with klist output for MIT's own cache. All files
 * share one static directory, so each test uses its own file name.
 */
package com.ibm.security.krb5.internal.ccache;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class CCacheTest {

    @TempDir
    static Path dir;
    static String mit;
    static PrincipalName user;
    static CCacheCredential tgt;

    /** Runs an MIT tool on the test KDC's krb5.conf; returns its output after the first line. */
    static String run(String in, String... cmd) throws Exception {
        // Tool output and error output are merged, so a failure message shows both.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("KRB5_CONFIG", System.getProperty("java.security.krb5.conf"));
        Process p = pb.start();
        // Standard input is written and closed up front, so a tool that reads a password does not
        // wait for more.
        p.getOutputStream().write(in.getBytes());
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        // Drops klist's first line, which names the cache file and so differs between two caches
        // with equal content. If there is no newline, indexOf gives -1 and the whole output is
        // kept.
        return out.substring(out.indexOf('\n') + 1);
    }

    static String klist(String f) throws Exception {
        return run("", "klist", "-c", f);
    }

    static String file(String name) {
        return dir.resolve(name).toString();
    }

    /**
     * The copy keeps every field except the server and the end time, which lets tests make an
     * extra entry or an older or newer twin.
     */
    static CCacheCredential copy(CCacheCredential c, PrincipalName server, long end) {
        return new CCacheCredential(c.client, server, c.key, c.authTime, c.startTime,
                new KerberosTime(end), c.renewTill, c.isSkey, c.flags, c.caddr, c.authData, c.ticket,
                c.secondTicket);
    }

    @BeforeAll
    static void kinit() throws Exception {
        mit = file("mit");
        // kinit reads the password from standard input.
        run("user-pass-1\n", "kinit", "-c", mit, "user@EXAMPLE.TEST");
        user = new PrincipalName("user@EXAMPLE.TEST");
        tgt = CredentialsCache.getInstanceFromString(mit).getFirstCredential();
    }

    @Test
    void readsMitCache() throws Exception {
        CredentialsCache c = CredentialsCache.getInstanceFromString(mit);
        // MIT's cache is version 0x504, which is why a header is present.
        assertEquals(0x504, c.version);
        assertNotNull(c.header);
        assertEquals(user, c.getPrincipal());
        // MIT's configuration entries are not tickets
        assertEquals(1, c.getCredentials().length);
        CCacheCredential t = c.getFirstCredential();
        assertEquals("krbtgt/EXAMPLE.TEST@EXAMPLE.TEST", t.server.toString());
        assertEquals(user, t.client);
        assertTrue(t.endTime.getTime() > System.currentTimeMillis());
        assertNotNull(t.ticket);
        // getInstanceWithName returns the cache only when its principal matches the name asked
        // for.
        assertNotNull(CredentialsCache.getInstanceWithName(user, mit));
        assertNull(CredentialsCache.getInstanceWithName(new PrincipalName("other@EXAMPLE.TEST"), mit));
        // Loading from a stream must give the same ticket bytes as loading by file name.
        CredentialsCache s = CredentialsCache.load(user, new FileInputStream(mit));
        assertArrayEquals(t.ticket.asn1Encode(), s.getFirstCredential().ticket.asn1Encode());
    }

    @Test
    void writesCacheThatKlistLists() throws Exception {
        String f = file("saved");
        CredentialsCache w = CredentialsCache.getCacheAt(user, f);
        // Caches made by getCacheAt are written as version 0x503, yet klist must still show the
        // same tickets as for MIT's 0x504 file.
        assertEquals(0x503, w.version);
        w.addCredential(tgt);
        w.save();
        assertEquals(klist(mit), klist(f));
        CCacheCredential r = CredentialsCache.getInstanceFromString(f).getFirstCredential();
        assertEquals(tgt.endTime.getTime(), r.endTime.getTime());
        assertArrayEquals(tgt.key.getBytes(), r.key.getBytes());
        assertArrayEquals(tgt.ticket.asn1Encode(), r.ticket.asn1Encode());
    }

    @ParameterizedTest
    @ValueSource(ints = {0x501, 0x502, 0x503, 0x504})
    void readsEachVersion(int v) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // CCacheOutputStream writes whichever version it is given, so one TGT can be stored in all
        // four formats.
        CCacheOutputStream o = new CCacheOutputStream(b, v);
        o.writeHeader(user);
        o.addCredential(tgt);
        o.close();
        CredentialsCache c = CredentialsCache.load(null, new ByteArrayInputStream(b.toByteArray()));
        assertEquals(v, c.version);
        // Only version 0x504 has a header section.
        assertEquals(v == 0x504, c.header != null);
        // Version 0x501 stores no name type, so it reads back as 0; the other versions keep 1.
        assertEquals(v == 0x501 ? 0 : 1, c.getPrincipal().getNameType());
        CCacheCredential r = c.getFirstCredential();
        assertEquals(user, r.client);
        assertEquals(tgt.endTime.getTime(), r.endTime.getTime());
        assertEquals(tgt.key.getEType(), r.key.getEType());
        assertArrayEquals(tgt.key.getBytes(), r.key.getBytes());
        assertArrayEquals(tgt.flags.toBooleanArray(), r.flags.toBooleanArray());
        assertArrayEquals(tgt.ticket.asn1Encode(), r.ticket.asn1Encode());
        if (v == 0x504) {
            // Only the 0x504 file is handed to klist for comparison.
            Files.write(Path.of(file("v4")), b.toByteArray());
            assertEquals(klist(mit), klist(file("v4")));
        }
    }

    @Test
    void replacesOnlyWithLaterEnd() throws Exception {
        CredentialsCache c = CredentialsCache.getCacheAt(user, file("replace"));
        c.addCredential(tgt);
        long end = tgt.endTime.getTime();
        // An entry for the same server with an earlier end time is ignored, so the original TGT
        // stays in place.
        c.addCredential(copy(tgt, tgt.server, end - 1000));
        assertSame(tgt, c.getCredentials()[0]);
        CCacheCredential later = copy(tgt, tgt.server, end + 1000);
        c.addCredential(later);
        // A later end time replaces the entry, leaving exactly one credential.
        assertEquals(Arrays.asList(later), Arrays.asList(c.getCredentials()));
        // A different server gives a separate entry, even though its end time is earlier.
        c.addCredential(copy(tgt, new PrincipalName("host/localhost@EXAMPLE.TEST"), end - 1000));
        assertEquals(2, c.getCredentials().length);
    }

    @Test
    void findsEntries() throws Exception {
        CredentialsCache c = CredentialsCache.getCacheAt(user, file("lookup"));
        c.addCredential(tgt);
        PrincipalName host = new PrincipalName("host/localhost@EXAMPLE.TEST");
        CCacheCredential h = copy(tgt, host, tgt.endTime.getTime());
        c.addCredential(h);
        Realm realm = new Realm("EXAMPLE.TEST");
        // Lookup needs both the server and the realm; the same host in OTHER.TEST is not found.
        assertSame(h, c.getCredential(host, realm));
        assertNull(c.getCredential(host, new Realm("OTHER.TEST")));
        // The first credential is the one that was added first.
        assertSame(tgt, c.getFirstCredential());
        LoginOptions o = new LoginOptions();
        o.set(9, true); // initial
        assertSame(tgt, c.getCredentialWithOptions(o, tgt.server, realm));
        o.set(1, true); // forwardable: kinit did not ask for it
        assertNull(c.getCredentialWithOptions(o, tgt.server, realm));
    }

    @Test
    void usesDefaultPath() throws Exception {
        String home = System.getProperty("user.home");
        // The default path follows user.home here; the finally block restores it.
        System.setProperty("user.home", dir.toString());
        try {
            CredentialsCache w = CredentialsCache.getCache(user);
            w.addCredential(tgt);
            w.save();
            // The default cache file must lie directly in the redirected home directory.
            assertEquals(dir.toString(), new File(CredentialsCache.getDefaultName()).getParent());
            assertEquals(tgt.endTime.getTime(), CredentialsCache.getDefault2().getFirstCredential().endTime.getTime());
            assertNotNull(CredentialsCache.getInstance(user));
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    void skipsUnknownHeaderTag() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        CCacheOutputStream o = new CCacheOutputStream(b, 0x504);
        o.writeHeader(user);
        o.addCredential(tgt);
        o.close();
        byte[] c = b.toByteArray();
        // header length 12 -> 20, then a tag 2 element of 4 bytes before the time offset
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(new byte[] { 5, 4, 0, 20, 0, 2, 0, 4, 9, 9, 9, 9 });
        // Skips the original first four bytes (the version and the old header length) and keeps
        // the old header body and everything after it, so the new prefix and the extra tag sit in
        // front.
        t.write(c, 4, c.length - 4);
        CredentialsCache r = CredentialsCache.load(null, new ByteArrayInputStream(t.toByteArray()));
        assertEquals(user, r.getPrincipal());
        assertArrayEquals(tgt.ticket.asn1Encode(), r.getFirstCredential().ticket.asn1Encode());
    }

    @Test
    void destroyDeletesItsOwnFile() throws Exception {
        String f = file("destroy"), g = file("kept");
        // Both caches are saved with only the principal and no credentials.
        CredentialsCache.getCacheAt(user, f).save();
        CredentialsCache.getCacheAt(user, g).save();
        CredentialsCache c = CredentialsCache.getInstanceFromString(f);
        assertNotNull(CredentialsCache.getInstanceFromString(g));
        assertTrue(new File(f).exists());
        // destroy removes only the file this cache was read from; the other cache file stays.
        c.destroy();
        assertFalse(new File(f).exists());
        assertTrue(new File(g).exists());
    }

    @Test
    void refusesWhatIsNoCache() throws Exception {
        String text = file("text"), cut = file("cut");
        Files.writeString(Path.of(text), "not a credentials cache\n");
        byte[] b = Files.readAllBytes(Path.of(mit));
        try (FileOutputStream o = new FileOutputStream(cut)) {
            o.write(b, 0, b.length - 40); // into the ticket
        }
        // Neither a text file nor a truncated cache loads; both give null rather than throwing.
        assertNull(CredentialsCache.getInstanceFromString(text));
        assertNull(CredentialsCache.getInstanceFromString(cut));
    }
}
