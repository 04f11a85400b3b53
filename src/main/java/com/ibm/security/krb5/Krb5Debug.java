/*
 * Prints prefixed debug lines to standard error when the level set in the system property is high
 * enough.
 */
package com.ibm.security.krb5;

/**
 * Kerberos debug output, silent unless the system property
 * com.ibm.security.krb5.Krb5Debug is "all" or a level at least as high as the message's.
 */
public class Krb5Debug {

    /**
     * Read once when the class loads, so changing the property later has no effect.
     */
    private static final int level = level(System.getProperty("com.ibm.security.krb5.Krb5Debug"));

    private final String prefix;

    /**
     * No property gives -1, which silences every level from 0 up; text that is not a number, such
     * as "all", gives Integer.MAX_VALUE and enables everything; "5" prints levels up to 5, so
     * out(9, ...) stays silent.
     */
    private static int level(String s) {
        if (s == null)
            return -1;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    public Krb5Debug(String prefix) {
        this.prefix = prefix;
    }

    public static boolean on(int l) {
        return level >= l;
    }

    public void out(int l, String s) {
        if (on(l))
            System.err.println("[KRB5] " + prefix + s);
    }
}
