/*
 * Parses a krb5.conf-style file into a flat map keyed by section path and key, and answers lookups
 * for the default realm, address use and KDC lists. A path list tracks nesting: a bracketed header
 * resets it, "name = {" pushes a block, and a closing brace pops one. One cached instance is
 * shared and is replaced when the property names another file.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The krb5.conf named by the system property java.security.krb5.conf. */
public class Config {

    private static Config instance;

    private final String file;

    // "section/key" or "section/block/key" -> values separated by spaces
    private final Map<String, String> entries = new HashMap<>();

    /**
     * An override set by resetDefaultRealm; while it is null, the file's libdefaults value is
     * used.
     */
    private String defaultRealm;

    private Config(String file) throws KrbException {
        this.file = file;
        List<String> path = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get(file))) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
                    continue;
                if (line.startsWith("[")) {
                    path.clear();
                    // A header missing ']' throws StringIndexOutOfBoundsException, which the catch
                    // below wraps in a KrbException.
                    path.add(line.substring(1, line.indexOf(']')).trim());
                } else if (line.startsWith("}")) {
                    path.remove(path.size() - 1);
                } else if (line.indexOf('=') > 0) {
                    String k = line.substring(0, line.indexOf('=')).trim(), v = line.substring(line.indexOf('=') + 1).trim();
                    if (v.equals("{"))
                        path.add(k);
                    else
                        entries.merge(String.join("/", path) + "/" + k, v, (a, b) -> a + " " + b);
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new KrbException("krb5.conf " + file + ": " + e);
        }
    }

    /** The configuration of the file the system property names now, read once per file. */
    public static synchronized Config getInstance() throws KrbException {
        String f = System.getProperty("java.security.krb5.conf");
        if (f == null)
            throw new KrbException("java.security.krb5.conf is not set");
        // A changed property value discards the cached parse and rereads the file, so the setting
        // at call time always wins.
        if (instance == null || !instance.file.equals(f))
            instance = new Config(f);
        return instance;
    }

    public String getDefault(String key, String section) {
        return entries.get(section + "/" + key);
    }

    public String getDefaultRealm() throws KrbException {
        String r = defaultRealm != null ? defaultRealm : getDefault("default_realm", "libdefaults");
        if (r == null)
            throw new KrbException("no default_realm in " + file);
        return r;
    }

    public void resetDefaultRealm(String realm) {
        defaultRealm = realm;
    }

    /** Whether tickets carry addresses: noaddresses, true unless set otherwise. */
    public boolean useAddresses() {
        String s = getDefault("noaddresses", "libdefaults");
        // Returns true only when noaddresses is set to false, no, off or 0, in any letter case.
        return s != null && s.matches("(?i)false|no|off|0");
    }

    /** The realm's kdc entries, separated by spaces (as KdcFailover.orderKdcs takes them). */
    public String getKdcList(String realm) throws KrbException {
        String s = getDefault("kdc", "realms/" + realm);
        if (s == null)
            throw new KrbException("no kdc for " + realm + " in " + file);
        return s;
    }
}
