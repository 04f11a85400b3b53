/*
 * Writes leveled debug lines and hex dumps to standard error, gated by one level read from a
 * system property when the class loads, so later changes to the property have no effect.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;

/**
 * GSS debug output, silent unless the system property com.ibm.security.jgss.debug
 * is "all" or a level at least as high as the message's.
 */
public class Debug {

    private static final int level = level(System.getProperty("com.ibm.security.jgss.debug"));

    /**
     * null means off (-1); "all", empty text or any unparsable value turn everything on; otherwise
     * the trimmed number is the level, so "5" passes on(5) but not on(6), and a negative number
     * silences all.
     */
    static int level(String s) {
        if (s == null)
            return -1;
        if (s.equalsIgnoreCase("all") || s.isEmpty())
            return Integer.MAX_VALUE;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * True for any level that is set, even 0.
     */
    public boolean on() {
        return level >= 0;
    }

    public boolean on(int l) {
        return level >= l;
    }

    public void out(int l, String s) {
        if (on(l))
            System.err.println("[JGSS] " + s);
    }

    public void out(int l, byte[] b) {
        if (on(l))
            System.err.print("[JGSS]\n" + (b == null ? "null\n" : new HexDumpEncoder().encodeBuffer(b)));
    }
}
