/*
 * A Kerberos credentials cache kept in a file: the static loaders resolve a path (given or
 * default), canonicalize it, and either read an existing file through CCacheReader or have create
 * write a fresh header and read it back. In memory, addCredential keeps at most one entry per
 * server name and realm, and the lookup methods scan snapshots taken by getCredentials. save
 * rewrites the whole file, and destroy clears the fields and may delete the file. The loaders all
 * set the static defaultName before using it, and cacheName must be set by load or create before
 * save or destroy run.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;

/**
 * A credentials cache backed by a file.
 */
public class FileCredentialsCache
    extends CredentialsCache implements CCacheEntryReader {

    /**
     * Filled once when the class initializes; positions are fixed and used below for debug text,
     * configuration keys and name prefixes, so reordering the array changes those uses.
     */
    private static final String[] strings;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        // Same length as the encoded array, so entry i is always the decoded form of encoded entry
        // i.
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // XOR-decodes a string with a repeating five-value key
    private static String decode(String s) {
        // Each character is XORed with a key chosen by its position modulo 5, so positions 2, 7
        // and 12 share the same key; because XOR undoes itself, decoding an output again gives
        // back the input.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 37;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * File path this cache reads and writes; load and create set it, and save and destroy rely on
     * it.
     */
    String cacheName;

    FileCredentialsCache() { }

    /**
     * Reads entries from any stream and sets only the principal; cacheName is not set here.
     */
    FileCredentialsCache(PrincipalName principal, InputStream in) throws IOException, KrbException {
        clientPrincipal = principal;
        read(new CCacheReader(in));
    }

    /**
     * Reads the cache.
     */
    public static FileCredentialsCache load(
                                       PrincipalName principal, String file) {
        // Returns null when no path resolves, the file is absent, or reading throws IOException or
        // KrbException.
        try {
            FileCredentialsCache fcc = new FileCredentialsCache();

            if (file == null) {
                defaultName = getDefaultPath();
                if (Krb5Debug.on(3)) {
                    new Krb5Debug(
                        strings[23] + Thread.currentThread().getName() + strings[22]
                     ).out(
                        3,
                        strings[24] + defaultName);
                }
            } else {
                defaultName = canonicalize(file);
            }

            // canonicalize may return null, and load only reads, so the file must already exist.
            if (defaultName == null || !new File(
                defaultName).exists()) {
                return null;    // file does not exist
            }

            // Only a non-null principal is copied in, together with its realm.
            if (principal != null) {
                fcc.clientPrincipal = principal;
                fcc.realm = principal.getRealm();
            }

            fcc.cacheName = defaultName;
            // try-with-resources closes the reader even when read throws.
            try (CCacheReader cis = new
                CCacheReader(
                    new FileInputStream(
                        defaultName))) {
                fcc.read(cis);
            }
            return fcc;
        } catch (IOException | KrbException ioe) {
            System.out.println(ioe);
        }

        return null;
    }

    /**
     * Loads the credentials cache from the default location.
     *
     * @return credentials cache object.
     */
    public static FileCredentialsCache getInstance() {
        // Null principal and null file mean the default path, and that file must already exist.
        return load(null, (String) null);
    }

    /**
     * Unlike load, this goes through create, which truncates the file and writes a new header; the
     * principal must be non-null, since create calls getRealm on it.
     */
    static FileCredentialsCache loadFrom(
                                       PrincipalName principal, String file) {
        try {
            FileCredentialsCache fcc = new FileCredentialsCache();
            defaultName = canonicalize(file);
            if (defaultName == null) {
                return null;
            } else {
                fcc.create(principal, defaultName);
                return fcc;
            }
        } catch (IOException | KrbException ioe) {
            return null;
        }
    }

    /**
     * Uses the default path as returned, without canonicalizing it here; any IOException or
     * KrbException gives null.
     */
    static FileCredentialsCache loadForPrincipal(PrincipalName principal) {
        try {
            FileCredentialsCache fcc = new FileCredentialsCache();
            defaultName = getDefaultPath();
            fcc.create(principal, defaultName);
            return fcc;
        } catch (IOException | KrbException ioe) {
        }
        return null;
    }

    boolean fileExists(String file) {
        if (new File(file).exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Truncates the file to a header holding only the principal, then reads it back so the
     * in-memory state matches the file.
     */
    synchronized void create(PrincipalName p, String name)
                        throws IOException, KrbException {
        cacheName = name;
        clientPrincipal = p;
        realm = p.getRealm();

        // -1 means no usable configured version.
        int version = -1;
        try {
            // configured cache version, accepted only in the range 1 to 4
            Config cfg = Config.getInstance();
            String s =
                cfg.getDefault(
                    strings[21],
                    strings[11]
                 );
            if (s != null) {
                // parseInt may throw NumberFormatException, which the catch below turns into -1;
                // for example "3" is kept, while "7" is logged and discarded.
                int temp = Integer.parseInt(s);
                if (temp < 1 || temp > 4) {
                    if (Krb5Debug.on(3)) {
                        new Krb5Debug(
                            strings[20] + Thread.currentThread().getName() + strings[17]
                         ).out(
                            3,
                            strings[19] + temp);
                    }
                    temp = -1;
                }
                version = temp;
            }
        } catch (Exception ex) {
            // Any failure, including one from Config.getInstance, falls back to the default.
            version = -1;
        }

        if (version == -1) {
            if (Krb5Debug.on(3)) {
                new Krb5Debug(
                    strings[16] + Thread.currentThread().getName() + strings[15]
                 ).out(
                    3,
                    strings[13]);

            }
            // 1283 is 0x503, the same value a configured version 3 produces in the else branch.
            this.version = 1283;
        } else {
            if (Krb5Debug.on(3)) {
                new Krb5Debug(
                    strings[18] + Thread.currentThread().getName() + strings[12]
                 ).out(
                    3,
                    strings[14] + version);
            }
            // For example, a configured 4 becomes 0x504, or 1284; save passes this same value to
            // CCacheOutputStream.
            this.version = version + 0x500;
        }

        // FileOutputStream truncates an existing file, so any credentials it held are lost before
        // the read-back.
        try (CCacheOutputStream cos =
            new CCacheOutputStream(
                      new FileOutputStream(
                                     name),
                                     this.version)) {
            cos.writeHeader(clientPrincipal);
        }
        try (CCacheReader cis = new
            CCacheReader(
              new FileInputStream(
                name))) {
            read(cis);
        }
    }

    /**
     * Adds a new credential to the cache or replace an existing
     * credential if it has a later expiration time.
     */
    @Override
    public void addCredential(CCacheCredential new_Cred){
        // With nothing to compare against, the credential is simply appended.
        if(credentials.isEmpty()){
            credentials.addElement(new_Cred);
        }else {
            CCacheCredential cred = null;
            boolean found = false;

            for (int i = 0; i < credentials.size(); i++) {
                cred = (CCacheCredential) credentials.elementAt(i);
                // Servers match when every name component and the realm are equal ignoring case.
                if (namesEqual(new_Cred.server.getNameStrings(), cred.server.getNameStrings())
                    && new_Cred.server.getRealmString()
                        .equalsIgnoreCase(cred.server.getRealmString())) {
                    // found is set even when no replacement happens, so a new credential that
                    // expires earlier is dropped.
                    found = true;
                    // replace the existing credential with the
                    // new one only if it does not expire earlier
                    if (new_Cred.endTime.getTime() >= cred.endTime.getTime()) {
                        if (Krb5Debug.on(3)) {
                            new Krb5Debug(
                                strings[6] + Thread.currentThread().getName() + strings[7]
                             ).out(
                                3,
                                strings[5]);
                        }
                        // The replacement is appended rather than put in place, which moves it to
                        // the end; getFirstCredential scans from the end, so it sees newer entries
                        // first.
                        credentials.removeElementAt(i);
                        credentials.addElement(new_Cred);
                    }
                }
            }
            if (found == false) {
                // add a new credential
                if (Krb5Debug.on(3)) {
                    new Krb5Debug(
                        strings[9] + Thread.currentThread().getName() + strings[10]
                     ).out(
                        3,
                        strings[8]);
                }
                credentials.addElement(new_Cred);
            }
        }
    }

    @Override
    public PrincipalName getPrincipal() {
        return clientPrincipal;
    }

    /**
     * Writes the contents of the cache out to a persistent store.
     *
     * @exception IOException if an I/O error occurs.
     * @exception Asn1Exception if an error occurs in ASN.1
     *                             encoding/parsing.
     */
    @Override
    public synchronized void save()
        throws IOException, Asn1Exception {
        // Rewrites the file in full with the stored version: the header, then every credential in
        // list order, or only the header when the list is empty.
        try (CCacheOutputStream cos = new CCacheOutputStream(
                      new FileOutputStream(cacheName),
                          version)) {
        cos.writeHeader(clientPrincipal);
        CCacheCredential[] credsList = getCredentials();
        if (credsList != null) {
            try {
                for (int index = 0; index < credsList.length; ++index) {
                    cos.addCredential(credsList[index]);
                }
            } catch (IOException e) {
                throw e;
            }
        }
        }
    }

    /**
     * Component by component, ignoring case; for example ["a","B"] and ["A","b"] are equal, while
     * arrays of different length never are.
     */
    boolean namesEqual(String[] name1, String[] name2) {
        if (name1.length != name2.length)
            return false;
        for (int i = 0; i < name1.length; i++) {
            if (!name1[i].equalsIgnoreCase(name2[i]))
                return false;
        }
        return true;
    }

    @Override
    public CCacheCredential[] getCredentials() {
        // Callers must check for null, which stands for an empty cache.
        if (credentials.isEmpty()) {
            return null;
        }

        // A new array, so adding or removing entries later does not change what callers already
        // hold.
        CCacheCredential[] credsList = new CCacheCredential[credentials.size()];
        for (int i = 0; i < credentials.size(); i++){
            credsList[i] = (CCacheCredential) credentials.elementAt(i);
        }
        return credsList;
    }

    @Override
    public CCacheCredential getCredentialWithOptions(
            LoginOptions options, PrincipalName sname, Realm realm) {

        // Without options this is the same as an unflagged lookup.
        if (options == null) {
            return getCredential(sname, realm);
        }

        CCacheCredential[] credsList = getCredentials();
        if (credsList == null)
            return null;
        for (int i = 0; i < credsList.length; i++) {
            // First match in list order; the realm is compared exactly, unlike the
            // case-insensitive test in addCredential, and the entry's flags must also match the
            // options.
            if (sname.match(credsList[i].server)
                && realm.toString().
                equals(credsList[i].realm.toString())
                && credsList[i].flags.match(options)) {
                return credsList[i];
            }
        }
        return null;
    }

    /**
     * Returns cached Credentials entry for the specified service.
     *
     * @param    sname   Service principal for the desired ticket.
     * @param    realm   Realm of the desired ticket.
     * @return              Entry found in the cache or null.
     */
    @Override
    public CCacheCredential getCredential(
            PrincipalName sname, Realm realm) {

        /*
         * Specialized search, match the service name and the realm.
         */

        CCacheCredential[] credsList = getCredentials();
        if (credsList == null)
            return null;
        // Returns the first entry in list order whose server matches and whose realm string is
        // exactly equal.
        for (int i = 0; i < credsList.length; i++) {
            if (sname.match(credsList[i].server)
                && realm.toString().
                equals(credsList[i].realm.toString())) {
                return credsList[i];
            }
        }
        return null;
    }

    @Override
    public CCacheCredential getFirstCredential() {

        /*
         * Searches from the last entry for a credential whose server name
         * has the expected prefix and whose second name component equals
         * the credential's realm.
         */

        CCacheCredential[] credsList = getCredentials();
        if (credsList == null)
            return null;
        // Scans backwards so the most recently appended match wins; the test reads the second name
        // component, so it assumes each server name has at least two.
        for (int i = credsList.length - 1; i >= 0; i--) {
            if (credsList[i].server.toString().startsWith(strings[0])
                && credsList[i].server.getNameStrings()[1].equals(
                credsList[i].realm.toString()))
                return credsList[i];
        }
        return null;
    }

    @Override
    public void destroy() {
        // The fields are cleared whatever the cache type; only the file deletion depends on it.
        credentials = null;
        clientPrincipal = null;
        realm = null;
        String type = (String) AccessController.doPrivileged(
                                    new GetCacheTypeAction(this));
        // The file is deleted only when the cache type starts with this prefix and the file
        // exists.
        if (type != null && type.startsWith(strings[1])) {
            File cc = new File(cacheName);
            if (cc.exists()) {
                cc.delete();
                if (Krb5Debug.on(3)) {
                        new Krb5Debug(
                            strings[4] + Thread.currentThread().getName() + strings[2]
                         ).out(
                            3,
                            strings[3] + cacheName);
                }
            }
        }
    }

    /**
     * Prefers the configured name after canonicalizing it, and otherwise builds a path under the
     * user's home or a default directory.
     */
    public static String getDefaultPath() {
        String prefix = strings[27];

        String name =
            (String) AccessController.doPrivileged(
                       new GetCacheNameAction()
        );
        if (name != null) {
            // A null from canonicalize, such as when the parent directory is missing, falls
            // through to the built path.
            name = canonicalize(name);
        }

        // no usable configured name: build one from a directory and the user name
        if (name == null) {

            String tktUserName =
                (String) AccessController.doPrivileged(
                                  new GetUserNameAction());

            String tdir =
                (String) AccessController.doPrivileged(
                                 new GetUserHomeAction());
            if (tdir == null) {
                // Used only when no home directory is available.
                tdir = (String) AccessController.doPrivileged(
                                 new GetDefaultDirAction());
            }
            String path = tdir;
                path += File.separator;

            // The path is the directory, a separator, the prefix, then the user name appended
            // directly with nothing between; without a user name it ends at the prefix.
            if (tktUserName != null)
                name = path + prefix + "" + tktUserName;
            else
                name = path + prefix;

        }

        if (Krb5Debug.on(3)) {
            new Krb5Debug(
                strings[25] + Thread.currentThread().getName() + strings[26]
             ).out(
                3,
                strings[28] + name);
        }

        return name;
    }

    /**
     * Returns null for null input, for an IOException, or for a file that does not exist and whose
     * parent is not a directory; for example "d/../x" resolves to the absolute path of "x".
     */
    static String canonicalize(String s) {
        if (s == null) return null;
        try {
            String fileName = new File(s).getCanonicalPath();

            // a file that does not exist yet needs an existing parent directory
            if (new File(fileName).exists() == false) {
                 File pdir = new File(new File(fileName).getParent());
                 if (pdir.isDirectory() == false)
                     return null;
            }

            return fileName;

        } catch (IOException ioe) {
            return null;
        }
    }

}
