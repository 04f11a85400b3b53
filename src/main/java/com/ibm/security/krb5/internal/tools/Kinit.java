package com.ibm.security.krb5.internal.tools;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KdcComm;
import com.ibm.security.krb5.KrbAsRep;
import com.ibm.security.krb5.KrbAsReq;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.ccache.CredentialsCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/** kinit: gets a principal's initial ticket with its password and stores it in the credentials cache. */
public class Kinit {

    // the enctypes asked for: aes256, aes128, des3, rc4
    private static final int[] ETYPES = {18, 17, 16, 23};

    public static void main(String[] args) {
        try {
            KinitOptions o = new KinitOptions(args);
            PrincipalName p = o.getPrincipal();
            char[] pw = System.console() != null ? System.console().readPassword("Password for %s: ", p) : null;
            if (pw == null) {
                String line = new BufferedReader(new InputStreamReader(System.in)).readLine();
                if (line == null)
                    throw new IOException("no password on standard input");
                pw = line.toCharArray();
            }
            KDCOptions f = new KDCOptions();
            f.set(1, o.forwardable == 1);
            f.set(3, o.proxiable == 1);
            f.set(8, o.renewable == 1);
            PrincipalName s = o.serverName == null ? null : new PrincipalName(o.serverName, 2);
            KdcComm kdc = new KdcComm(p.getRealmString());
            EncryptionKey key = null;
            KrbAsRep rep;
            for (;;) {
                KrbAsReq req = new KrbAsReq(key, f, p, s, o.startTime, o.endTime, null, ETYPES,
                        o.includeAddresses ? HostAddresses.getLocalAddresses() : null);
                try {
                    rep = new KrbAsRep(kdc.send(req), req, pw);
                    break;
                } catch (KrbAsRep.PreauthRequired e) {
                    if (key != null)
                        throw e;
                    key = e.key;
                }
            }
            if (o.getUseCache()) {
                CredentialsCache c = CredentialsCache.getCacheAt(p, o.ccacheName);
                if (c == null)
                    throw new IOException("cannot create the cache " + o.ccacheName);
                c.addCredential(rep.toCCache());
                c.save();
            }
        } catch (Exception e) {
            System.err.println("kinit: " + e + (e instanceof KrbException k && k.returnCode() != 0
                    && !e.getMessage().startsWith("Kerberos error") ? " (error " + k.returnCode() + ")" : ""));
            System.exit(1);
        }
    }
}
