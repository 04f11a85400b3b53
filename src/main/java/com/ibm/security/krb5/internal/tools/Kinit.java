/*
 * Command-line kinit. It parses the options, reads the password from the console or from standard
 * input, and sends an AS request to the KDC of the principal's realm. When caching is on, it
 * stores the reply in the named credentials cache. The first request is sent without
 * pre-authentication. If the KDC asks for it, the request is rebuilt once with the key carried by
 * the PreauthRequired exception. Any failure is printed on standard error, and the process exits
 * with status 1.
 */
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
            KinitOptions options = new KinitOptions(args);
            PrincipalName principal = options.getPrincipal();
            // System.console() is null when input or output is redirected, and readPassword
            // returns null at end of input. In both cases the code falls back to reading one line
            // from standard input.
            char[] password = System.console() != null ? System.console().readPassword("Password for %s: ", principal) : null;
            if (password == null) {
                String line = new BufferedReader(new InputStreamReader(System.in)).readLine();
                if (line == null)
                    throw new IOException("no password on standard input");
                password = line.toCharArray();
            }
            KDCOptions kdcOptions = new KDCOptions();
            // An option is turned on only when its field is exactly 1. The indices are the RFC
            // 4120 KDCOptions bits for forwardable, proxiable and renewable.
            kdcOptions.set(1, options.forwardable == 1);
            kdcOptions.set(3, options.proxiable == 1);
            kdcOptions.set(8, options.renewable == 1);
            PrincipalName server = options.serverName == null ? null : new PrincipalName(options.serverName, 2);
            KdcComm kdc = new KdcComm(principal.getRealmString());
            EncryptionKey key = null;
            KrbAsRep rep;
            // The loop runs at most twice. The second request uses the key from the first
            // exception, and a second PreauthRequired is rethrown instead of looping again.
            for (;;) {
                KrbAsReq req = new KrbAsReq(key, kdcOptions, principal, server, options.startTime, options.endTime, null, ETYPES,
                        options.includeAddresses ? HostAddresses.getLocalAddresses() : null);
                try {
                    rep = new KrbAsRep(kdc.send(req), req, password);
                    break;
                } catch (KrbAsRep.PreauthRequired e) {
                    if (key != null)
                        throw e;
                    key = e.key;
                }
            }
            if (options.getUseCache()) {
                CredentialsCache cache = CredentialsCache.getCacheAt(principal, options.ccacheName);
                if (cache == null)
                    throw new IOException("cannot create the cache " + options.ccacheName);
                cache.addCredential(rep.toCCache());
                cache.save();
            }
        } catch (Exception e) {
            // The error code is appended only for a KrbException whose code is non-zero and whose
            // message does not already start with "Kerberos error".
            System.err.println("kinit: " + e + (e instanceof KrbException k && k.returnCode() != 0
                    && !e.getMessage().startsWith("Kerberos error") ? " (error " + k.returnCode() + ")" : ""));
            System.exit(1);
        }
    }
}
