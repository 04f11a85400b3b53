/*
 * Parses command-line arguments into option fields and works out which principal, credentials
 * cache path and keytab to use. The argument constructor walks the array once, setting tri-state
 * flags, keytab settings, a principal from the first positional argument and a server name from
 * the second. It then fills in the principal through resolvePrincipal and the cache path from
 * FileCredentialsCache when they are still unset. resolvePrincipal first tries the principal
 * stored in a cache file, whose path is checked through canonicalPath, and otherwise falls back to
 * the user name plus the configured default realm. Every option string, message key and format
 * argument is read from stringTable, which the static initializer fills before any instance
 * exists.
 */
package com.ibm.security.krb5.internal.tools;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.ccache.CCacheReader;
import com.ibm.security.krb5.internal.ccache.FileCredentialsCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;

class KinitOptions {
    public boolean verbose = false;
    /**
     * Tri-state: 0 when neither option of the pair was given, 1 after stringTable[8] and -1 after
     * stringTable[27]; a later option of the pair overwrites an earlier one.
     */
    public short forwardable = 0;
    /**
     * Same tri-state scheme: 1 after stringTable[7], -1 after stringTable[2], 0 when neither
     * appears.
     */
    public short renewable = 0;
    /**
     * Same tri-state scheme: 1 after stringTable[10], -1 after stringTable[14], 0 when neither
     * appears.
     */
    public short proxiable = 0;
    public boolean includeAddresses = false;
    public KerberosTime startTime;
    public KerberosTime endTime;
    public String lifetime;
    public String renewLifetime;
    public String ccacheName;
    /**
     * Can remain null in two ways: a keytab is in use and no principal argument was given, so
     * resolvePrincipal is skipped, or resolvePrincipal itself returns null.
     */
    private PrincipalName principal;
    /**
     * Explicit realm set through setRealm; getRealm falls back to the principal's realm only while
     * this is null.
     */
    public String realm;
    /**
     * Second positional argument; a third positional argument is rejected with stringTable[5].
     */
    String serverName;
    public boolean quiet;
    /**
     * Starts true and is cleared only by the stringTable[28] option.
     */
    private boolean useCache = true;
    /**
     * Set by stringTable[11], or implicitly whenever a keytab file is given with stringTable[25].
     */
    private boolean useKeytab = false;
    private String keytabFile;
    /**
     * Holds 54 entries, indexed directly throughout for option names, message keys and format
     * arguments, so the index positions must stay aligned with the initializer.
     */
    private static final String[] stringTable;

    /**
     * Uses the default cache path and resolves the principal. A null default path is reported with
     * stringTable[53] before any principal lookup happens.
     */
    public KinitOptions() throws RuntimeException, RealmException {
        this.ccacheName = FileCredentialsCache.getDefaultPath();
        if (this.ccacheName == null) {
            I18NException.throwRuntimeException(stringTable[53]);
        }
        // May leave principal null, because resolvePrincipal returns null when the default realm
        // can't be read or the fallback name can't be built.
        this.principal = resolvePrincipal();
    }

    /**
     * Scans args left to right once. An option that takes a value consumes the next element by
     * advancing i an extra step, and anything matching no option string is positional. Example:
     * for {stringTable[8], p, s}, forwardable becomes 1, p is parsed as the principal and s
     * becomes serverName.
     */
    public KinitOptions(String[] args) throws KrbException, RuntimeException, IOException {
        int i = 0;
        String principalArg = null;
        while (i < args.length) {
            if (args[i].equals(stringTable[8])) {
                this.forwardable = 1;
            } else if (args[i].equals(stringTable[27])) {
                this.forwardable = -1;
            } else if (args[i].equals(stringTable[10])) {
                this.proxiable = 1;
            } else if (args[i].equals(stringTable[14])) {
                this.proxiable = -1;
            } else if (args[i].equals(stringTable[7])) {
                this.renewable = 1;
            } else if (args[i].equals(stringTable[2])) {
                this.renewable = -1;
            } else if (args[i].equals(stringTable[15])) {
                // The cache option reads its value from the next element; when it is the last
                // argument, this is reported with stringTable[24].
                if (i + 1 >= args.length || !args[i + 1].startsWith("")) {
                    if (i == args.length - 1) {
                        I18NException.throwIllegalArgumentException(stringTable[24], new String[]{stringTable[3], stringTable[21]});
                    } else {
                        if (!args[i + 1].substring(0, 5).equalsIgnoreCase(stringTable[12])) {
                            I18NException.throwIllegalArgumentException(stringTable[17], new String[]{stringTable[22], stringTable[19]});
                        }
                        this.ccacheName = args[i + 1].substring(5);
                        i++;
                    }
                } else {
                    I18NException.throwIllegalArgumentException(stringTable[4]);
                }
            } else if (args[i].equals(stringTable[28])) {
                this.useCache = false;
            } else if (args[i].equals(stringTable[11])) {
                this.useKeytab = true;
            } else if (args[i].equals(stringTable[25])) {
                // A second keytab-file option is rejected outright rather than replacing the first
                // path, and a trailing one with no value is reported with stringTable[26].
                if (this.keytabFile != null) {
                    I18NException.throwIllegalArgumentException(stringTable[0], new String[]{stringTable[20]});
                } else if (i + 1 < args.length) {
                    i++;
                    this.keytabFile = args[i];
                } else {
                    I18NException.throwIllegalArgumentException(stringTable[26], new String[]{stringTable[13]});
                }
                // Marks keytab use even when only the file was named, which also makes the
                // principal fallback after the loop skip resolvePrincipal.
                this.useKeytab = true;
            } else if (args[i].equalsIgnoreCase(stringTable[16])) {
                printUsage();
                System.exit(0);
            } else if (principalArg == null) {
                principalArg = args[i];
                // Any exception from PrincipalName construction is reported with stringTable[1],
                // with the offending argument as its parameter.
                try {
                    this.principal = new PrincipalName(principalArg);
                } catch (Exception e) {
                    I18NException.throwIllegalArgumentException(stringTable[1], new String[]{principalArg});
                }
                // A name without its own realm gets the value Config returns for the
                // stringTable[18] and stringTable[23] lookup; if that is null as well, the
                // argument is rejected with stringTable[6].
                if (this.principal.getRealm() == null) {
                    String realm = Config.getInstance().getDefault(stringTable[18], stringTable[23]);
                    if (realm != null) {
                        this.principal.setRealm(realm);
                    } else {
                        I18NException.throwIllegalArgumentException(stringTable[6]);
                    }
                }
            } else if (this.serverName == null) {
                this.serverName = args[i];
            } else {
                I18NException.throwIllegalArgumentException(stringTable[5]);
            }
            // Shared step for every branch; value-taking options have already moved i onto their
            // value, so this moves past it.
            i++;
        }
        // With a keytab, the principal may stay null here. Otherwise the cache file or the user
        // name supplies it.
        if (this.principal == null && !this.useKeytab) {
            this.principal = resolvePrincipal();
        }
        // ccacheName is assigned during parsing only by the cache option, so it is normally still
        // null and the default path is taken; a null default path is reported with stringTable[9].
        if (this.ccacheName == null) {
            this.ccacheName = FileCredentialsCache.getDefaultPath();
            if (this.ccacheName == null) {
                I18NException.throwRuntimeException(stringTable[9]);
            }
        }
    }

    /**
     * Stores only the string; the principal's own realm is left unchanged.
     */
    public void setRealm(String realm) throws RealmException {
        this.realm = realm;
    }

    /**
     * Returns the explicit realm when one is set, otherwise the principal's realm string, or null
     * when neither is available.
     */
    public String getRealm() {
        if (this.realm == null && this.principal != null) {
            return this.principal.getRealmString();
        }
        return this.realm;
    }

    // Takes the principal from the credentials cache if one can be read,
    // otherwise builds it from the user name with the default realm.
    PrincipalName resolvePrincipal() {
        String realm;
        // Without a default realm, no fallback name could be completed, so the method returns null
        // at once, before looking at any cache file.
        try {
            realm = Config.getInstance().getDefaultRealm();
        } catch (KrbException e) {
            return null;
        }
        // The cache location comes from SystemPropertyAction run under doPrivileged. A value of
        // five or more characters whose first five match stringTable[31], ignoring case, loses
        // those five. Example: a 12-character value with that prefix keeps its last 7 characters.
        String ccfile = (String) AccessController.doPrivileged(new SystemPropertyAction(this));
        if (ccfile != null && ccfile.length() >= 5 && ccfile.substring(0, 5).equalsIgnoreCase(stringTable[31])) {
            ccfile = ccfile.substring(5);
        }
        // canonicalPath yields null for a null path, a resolution failure, or a missing file whose
        // parent is not a directory; in each case the cache step is skipped.
        if ((ccfile = canonicalPath(ccfile)) != null) {
            // try-with-resources closes the reader on every exit, including the early return of
            // the cached principal.
            try (CCacheReader reader = new CCacheReader(new FileInputStream(ccfile))) {
                // A header is read before the principal only when the version equals 1284; other
                // versions go straight to the principal.
                if (reader.readVersion() == 1284) {
                    reader.readHeader();
                }
                PrincipalName princ = reader.readPrincipal();
                String princRealm = princ.getRealmString();
                // A cached principal without a realm gets the default realm. One with a different
                // realm instead resets Config's default realm to its own, ignoring any failure, so
                // later default-realm lookups see the cache's realm.
                if (princRealm == null) {
                    princ.setRealm(realm);
                } else if (!princRealm.equals(realm)) {
                    try {
                        Config.getInstance().resetDefaultRealm(princRealm);
                    } catch (KrbException ignored) {
                    }
                }
                return princ;
            } catch (IOException | RealmException ignored) {
            }
        }
        // The fallback name is whatever SystemPropertyQueryAction returns under doPrivileged.
        String username = (String) AccessController.doPrivileged(new SystemPropertyQueryAction(this));
        // The debug line is built only when level 12 is on, and its prefix carries the current
        // thread's name.
        if (Krb5Debug.on(12)) {
            new Krb5Debug(stringTable[29] + Thread.currentThread().getName() + stringTable[30]).out(12, stringTable[32] + username);
        }
        // A user name that already names a realm keeps it; otherwise the default realm is added. A
        // RealmException yields null rather than propagating.
        if (realm != null) {
            try {
                PrincipalName name = new PrincipalName(username);
                if (name.getRealm() == null) {
                    name.setRealm(realm);
                }
                return name;
            } catch (RealmException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Converts path to canonical form and accepts it if the file exists or its parent is an
     * existing directory, so a cache file that has not been created yet still passes. A null input
     * or an IOException gives null.
     */
    String canonicalPath(String path) {
        if (path == null) {
            return null;
        }
        try {
            String canonPath = new File(path).getCanonicalPath();
            if (!new File(canonPath).exists() && !new File(new File(canonPath).getParent()).isDirectory()) {
                return null;
            }
            return canonPath;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Builds the text from two formatted resources of the general PropertyResource instance, keys
     * stringTable[45] and stringTable[38], each with nine arguments from stringTable, then prints
     * them joined to standard output.
     */
    void printUsage() {
        PropertyResource resources = PropertyResource.getGeneralInstance();
        String usage = resources.getFormattedString(stringTable[45], new String[]{stringTable[50], stringTable[47], stringTable[44], stringTable[36], stringTable[37], stringTable[49], stringTable[35], stringTable[43], stringTable[52]});
        usage = usage + resources.getFormattedString(stringTable[38], new String[]{stringTable[51], stringTable[48], stringTable[42], stringTable[46], stringTable[34], stringTable[41], stringTable[39], stringTable[33], stringTable[40]});
        System.out.println(usage);
    }

    public boolean getUseCache() {
        return this.useCache;
    }

    public boolean getUseKeytab() {
        return this.useKeytab;
    }

    public String getKeytabFile() {
        return this.keytabFile;
    }

    /**
     * May return null; see the principal field for when that happens.
     */
    public PrincipalName getPrincipal() {
        return this.principal;
    }

    // Decodes the obfuscated string table.
    static {
        // Fills the table one string per pass of the labelled decode loop. Each pass turns encoded
        // into a char array, transforms it in place one character at a time, interns the result
        // and stores it at table[index].
        String[] strings = new String[54];
        String[] table = strings;
        int index = 0;
        String encoded = "";
        // Starting at -1 sends the first pass to the default branch, which stores index 0. Each
        // case k from 0 to 51 then stores index k+1 and advances index and nextCase by one. Case
        // 52 stores index 53 and leaves the loop, giving 54 entries.
        int nextCase = -1;
        decode:
        while (true) {
            int currentCase = nextCase;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            // A one-character string goes straight to the transform. Longer ones reach it through
            // the end check below, which sets decodeNext while pos is still short of end.
            boolean decodeNext = length == 1;
            while (true) {
                if (decodeNext) {
                    char[] buffer = chars;
                    int at = pos;
                    while (true) {
                        char ch = buffer[at];
                        char key = 97;
                        // The key depends on the character's position modulo 5; a remainder of 4
                        // keeps the default assigned just above the switch.
                        switch (pos % 5) {
                            case 0:
                                key = 68;
                                break;
                            case 1:
                                key = 26;
                                break;
                            case 2:
                                key = '\n';
                                break;
                            case 3:
                                key = '.';
                                break;
                        }
                        buffer[at] = (char) (ch ^ key);
                        pos++;
                        // end is the nonzero length whenever this runs, so exactly one character
                        // is transformed per visit before control goes back to the end check.
                        if (end != 0) {
                            break;
                        }
                        buffer = chars;
                        at = end;
                    }
                    decodeNext = false;
                    continue;
                }
                // Once pos reaches end, every character has been transformed; the string is built
                // and stored, and the switch selects the next slot.
                if (end <= pos) {
                    String decoded = new String(chars).intern();
                    switch (currentCase) {
                        case 0:
                            table[index] = decoded;
                            table = strings;
                            index = 2;
                            encoded = "";
                            nextCase = 1;
                            continue decode;
                        case 1:
                            table[index] = decoded;
                            table = strings;
                            index = 3;
                            encoded = "";
                            nextCase = 2;
                            continue decode;
                        case 2:
                            table[index] = decoded;
                            table = strings;
                            index = 4;
                            encoded = "";
                            nextCase = 3;
                            continue decode;
                        case 3:
                            table[index] = decoded;
                            table = strings;
                            index = 5;
                            encoded = "";
                            nextCase = 4;
                            continue decode;
                        case 4:
                            table[index] = decoded;
                            table = strings;
                            index = 6;
                            encoded = "";
                            nextCase = 5;
                            continue decode;
                        case 5:
                            table[index] = decoded;
                            table = strings;
                            index = 7;
                            encoded = "";
                            nextCase = 6;
                            continue decode;
                        case 6:
                            table[index] = decoded;
                            table = strings;
                            index = 8;
                            encoded = "";
                            nextCase = 7;
                            continue decode;
                        case 7:
                            table[index] = decoded;
                            table = strings;
                            index = 9;
                            encoded = "";
                            nextCase = 8;
                            continue decode;
                        case 8:
                            table[index] = decoded;
                            table = strings;
                            index = 10;
                            encoded = "";
                            nextCase = 9;
                            continue decode;
                        case 9:
                            table[index] = decoded;
                            table = strings;
                            index = 11;
                            encoded = "";
                            nextCase = 10;
                            continue decode;
                        case 10:
                            table[index] = decoded;
                            table = strings;
                            index = 12;
                            encoded = "";
                            nextCase = 11;
                            continue decode;
                        case 11:
                            table[index] = decoded;
                            table = strings;
                            index = 13;
                            encoded = "";
                            nextCase = 12;
                            continue decode;
                        case 12:
                            table[index] = decoded;
                            table = strings;
                            index = 14;
                            encoded = "";
                            nextCase = 13;
                            continue decode;
                        case 13:
                            table[index] = decoded;
                            table = strings;
                            index = 15;
                            encoded = "";
                            nextCase = 14;
                            continue decode;
                        case 14:
                            table[index] = decoded;
                            table = strings;
                            index = 16;
                            encoded = "";
                            nextCase = 15;
                            continue decode;
                        case 15:
                            table[index] = decoded;
                            table = strings;
                            index = 17;
                            encoded = "";
                            nextCase = 16;
                            continue decode;
                        case 16:
                            table[index] = decoded;
                            table = strings;
                            index = 18;
                            encoded = "";
                            nextCase = 17;
                            continue decode;
                        case 17:
                            table[index] = decoded;
                            table = strings;
                            index = 19;
                            encoded = "";
                            nextCase = 18;
                            continue decode;
                        case 18:
                            table[index] = decoded;
                            table = strings;
                            index = 20;
                            encoded = "";
                            nextCase = 19;
                            continue decode;
                        case 19:
                            table[index] = decoded;
                            table = strings;
                            index = 21;
                            encoded = "";
                            nextCase = 20;
                            continue decode;
                        case 20:
                            table[index] = decoded;
                            table = strings;
                            index = 22;
                            encoded = "";
                            nextCase = 21;
                            continue decode;
                        case 21:
                            table[index] = decoded;
                            table = strings;
                            index = 23;
                            encoded = "";
                            nextCase = 22;
                            continue decode;
                        case 22:
                            table[index] = decoded;
                            table = strings;
                            index = 24;
                            encoded = "";
                            nextCase = 23;
                            continue decode;
                        case 23:
                            table[index] = decoded;
                            table = strings;
                            index = 25;
                            encoded = "";
                            nextCase = 24;
                            continue decode;
                        case 24:
                            table[index] = decoded;
                            table = strings;
                            index = 26;
                            encoded = "";
                            nextCase = 25;
                            continue decode;
                        case 25:
                            table[index] = decoded;
                            table = strings;
                            index = 27;
                            encoded = "";
                            nextCase = 26;
                            continue decode;
                        case 26:
                            table[index] = decoded;
                            table = strings;
                            index = 28;
                            encoded = "";
                            nextCase = 27;
                            continue decode;
                        case 27:
                            table[index] = decoded;
                            table = strings;
                            index = 29;
                            encoded = "";
                            nextCase = 28;
                            continue decode;
                        case 28:
                            table[index] = decoded;
                            table = strings;
                            index = 30;
                            encoded = "";
                            nextCase = 29;
                            continue decode;
                        case 29:
                            table[index] = decoded;
                            table = strings;
                            index = 31;
                            encoded = "";
                            nextCase = 30;
                            continue decode;
                        case 30:
                            table[index] = decoded;
                            table = strings;
                            index = 32;
                            encoded = "";
                            nextCase = 31;
                            continue decode;
                        case 31:
                            table[index] = decoded;
                            table = strings;
                            index = 33;
                            encoded = "";
                            nextCase = 32;
                            continue decode;
                        case 32:
                            table[index] = decoded;
                            table = strings;
                            index = 34;
                            encoded = "";
                            nextCase = 33;
                            continue decode;
                        case 33:
                            table[index] = decoded;
                            table = strings;
                            index = 35;
                            encoded = "";
                            nextCase = 34;
                            continue decode;
                        case 34:
                            table[index] = decoded;
                            table = strings;
                            index = 36;
                            encoded = "";
                            nextCase = 35;
                            continue decode;
                        case 35:
                            table[index] = decoded;
                            table = strings;
                            index = 37;
                            encoded = "";
                            nextCase = 36;
                            continue decode;
                        case 36:
                            table[index] = decoded;
                            table = strings;
                            index = 38;
                            encoded = "";
                            nextCase = 37;
                            continue decode;
                        case 37:
                            table[index] = decoded;
                            table = strings;
                            index = 39;
                            encoded = "";
                            nextCase = 38;
                            continue decode;
                        case 38:
                            table[index] = decoded;
                            table = strings;
                            index = 40;
                            encoded = "";
                            nextCase = 39;
                            continue decode;
                        case 39:
                            table[index] = decoded;
                            table = strings;
                            index = 41;
                            encoded = "";
                            nextCase = 40;
                            continue decode;
                        case 40:
                            table[index] = decoded;
                            table = strings;
                            index = 42;
                            encoded = "";
                            nextCase = 41;
                            continue decode;
                        case 41:
                            table[index] = decoded;
                            table = strings;
                            index = 43;
                            encoded = "";
                            nextCase = 42;
                            continue decode;
                        case 42:
                            table[index] = decoded;
                            table = strings;
                            index = 44;
                            encoded = "";
                            nextCase = 43;
                            continue decode;
                        case 43:
                            table[index] = decoded;
                            table = strings;
                            index = 45;
                            encoded = "";
                            nextCase = 44;
                            continue decode;
                        case 44:
                            table[index] = decoded;
                            table = strings;
                            index = 46;
                            encoded = "";
                            nextCase = 45;
                            continue decode;
                        case 45:
                            table[index] = decoded;
                            table = strings;
                            index = 47;
                            encoded = "";
                            nextCase = 46;
                            continue decode;
                        case 46:
                            table[index] = decoded;
                            table = strings;
                            index = 48;
                            encoded = "";
                            nextCase = 47;
                            continue decode;
                        case 47:
                            table[index] = decoded;
                            table = strings;
                            index = 49;
                            encoded = "";
                            nextCase = 48;
                            continue decode;
                        case 48:
                            table[index] = decoded;
                            table = strings;
                            index = 50;
                            encoded = "";
                            nextCase = 49;
                            continue decode;
                        case 49:
                            table[index] = decoded;
                            table = strings;
                            index = 51;
                            encoded = "";
                            nextCase = 50;
                            continue decode;
                        case 50:
                            table[index] = decoded;
                            table = strings;
                            index = 52;
                            encoded = "";
                            nextCase = 51;
                            continue decode;
                        case 51:
                            table[index] = decoded;
                            table = strings;
                            index = 53;
                            encoded = "";
                            nextCase = 52;
                            continue decode;
                        case 52:
                            table[index] = decoded;
                            break decode;
                        default:
                            table[index] = decoded;
                            table = strings;
                            index = 1;
                            encoded = "";
                            nextCase = 0;
                            continue decode;
                    }
                }
                // Characters remain, so the one at pos is transformed on the next iteration.
                decodeNext = true;
            }
        }
        // Assigned only after the loop has stored all 54 slots.
        stringTable = strings;
    }
}
