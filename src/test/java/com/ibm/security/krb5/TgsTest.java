/*
 * Tests the TGS exchange, using a TGT from a single KinitTest.kinit run shared by the whole class.
 * A service ticket must be stored in the cache next to the TGT and listed by klist. An unknown
 * service must give error 7 naming it. KrbRep.check must refuse a reply whose nonce or service
 * does not match the request.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.internal.EncTGSRepPart;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.TGSRep;
import com.ibm.security.krb5.internal.TGSReq;
import com.ibm.security.krb5.internal.ccache.CCacheCredential;
import com.ibm.security.krb5.internal.ccache.CredentialsCache;
import com.ibm.security.util.DerValue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TgsTest {

    /**
     * A static TempDir gives one home directory for all tests, matching the single kinit in the
     * BeforeAll method.
     */
    @TempDir
    static Path home;
    static String cache;
    static CCacheCredential tgt;

    @BeforeAll
    static void kinit() throws Exception {
        cache = KinitTest.kinit(home);
        // In a cache fresh from kinit, the first credential is the TGT.
        tgt = CredentialsCache.getInstanceFromString(cache).getFirstCredential();
    }

    static PrincipalName host() throws Exception {
        // Name type 2 makes the host part of the service name explicit.
        return new PrincipalName("host/localhost@" + KinitTest.REALM, 2);
    }

    @Test
    void serviceTicketIsStoredBesideTheTgt() throws Exception {
        CredentialsCache c = CredentialsCache.getInstanceFromString(cache);
        // Passing the cache to send stores the new ticket in it, and save writes it out so that
        // klist can see both entries.
        Credentials cr = new KrbTgsReq(tgt, host()).send(c);
        c.save();
        assertEquals(tgt.key.getEType(), cr.getSessionKey().getEType());
        assertEquals("user@" + KinitTest.REALM, cr.getClient().toString());
        String out = KinitTest.klist(cache);
        assertTrue(out.contains("host/localhost@" + KinitTest.REALM) && out.contains(KinitTest.TGS), out);
    }

    @Test
    void unknownServiceIsError7NamingIt() throws Exception {
        KrbException e = assertThrows(KrbException.class,
                () -> new KrbTgsReq(tgt, new PrincipalName("nosuch/svc@" + KinitTest.REALM, 2)).send(null));
        assertEquals(7, e.returnCode());
        assertTrue(e.getMessage().contains("nosuch/svc@" + KinitTest.REALM), e.getMessage());
    }

    @Test
    void checkRefusesAnotherNonceOrService() throws Exception {
        KrbTgsReq req = new KrbTgsReq(tgt, host());
        TGSRep rep = new TGSRep(new DerValue(new KdcComm(KinitTest.REALM).send(req.getTgsReq().asn1Encode())));
        // Decrypts the reply's encrypted part with the request's reply key and usage 8 by hand,
        // because check compares against the decrypted part.
        rep.encKDCRepPart = new EncTGSRepPart(new DerValue(rep.encPart.reset(rep.encPart.decrypt(req.replyKey, 8), true)));
        KDCReqBody b = req.getTgsReq().reqBody;
        // The original request must pass before the altered ones are tried.
        KrbRep.check(req.getTgsReq(), rep);
        // A copy of the body with the nonce raised by one; everything else is unchanged.
        TGSReq nonce = new TGSReq(null, new KDCReqBody(b.kdcOptions, b.cname, b.crealm, b.sname, null, b.till, null, b.nonce + 1, b.eType, null, null, null));
        // A copy with the same nonce but a different service name.
        TGSReq other = new TGSReq(null, new KDCReqBody(b.kdcOptions, b.cname, b.crealm, new PrincipalName("other"), null, b.till, null, b.nonce, b.eType, null, null, null));
        assertTrue(assertThrows(KrbException.class, () -> KrbRep.check(nonce, rep)).getMessage().contains("nonce"));
        assertTrue(assertThrows(KrbException.class, () -> KrbRep.check(other, rep)).getMessage().contains("service"));
    }
}
