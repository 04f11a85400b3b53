package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

/** Debug output for callers without a Debug of their own. */
class Debug2 {

    private static final Debug debug = new Debug();

    static boolean on(int level) {
        return debug.on(level);
    }

    static void out(int level, String s) {
        debug.out(level, s);
    }

    static void out(int level, byte[] b) {
        debug.out(level, b);
    }
}
