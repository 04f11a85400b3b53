/*
 * Returns a system property whose name and default value come from a two-entry table filled once
 * at class load. The static initializer turns each encoded entry into a string by XOR with a
 * five-character cycling key and stores the results in order. run() then passes entry 1 as the
 * property name and entry 0 as the fallback.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;

final class GetSystemPropertyAction implements PrivilegedAction {
	 
    private static final String[] strings;

    public Object run() {
        // System.getProperty returns strings[0] when the property named by strings[1] is unset.
        return System.getProperty(strings[1], strings[0]);
    }

    static {
        String[] ss = new String[2];
        String[] ss1 = ss;
        int i = 0;
        String s = "";
        // j is a state counter: state -1 fills slot 0 and moves to state 0, and state 0 fills slot
        // 1 and leaves the loop, so the loop body runs exactly twice.
        int j = -1;
        String s1;
        decode:
        for(;;) {
            // XOR-decodes each entry of the string table
            char ac1[] = s.toCharArray();
            int l1 = ac1.length;
            int k = 0;
            // Guard against an empty entry, which the do-while would otherwise index at position
            // 0.
            if(l1>0)do {
                char c3 = ac1[k];
                char c8;
                switch(k % 5) {
                case 0: // '\0'
                    c8 = 'l';
                    break;

                case 1: // '\001'
                    c8 = 'N';
                    break;

                case 2: // '\002'
                    c8 = '^';
                    break;

                case 3: // '\003'
                    c8 = '7';
                    break;

                default:
                    c8 = 'w';
                    break;
                }
                ac1[k] = (char)(c3 ^ c8);
                k++;
            } while(k < l1);

            s1 = (new String(ac1)).intern();
            switch(j) {
            default:
                ss1[i] = s1;
                // Prepares the second pass: target slot 1, next encoded text in s, and state 0 so
                // the next pass ends the loop.
                ss1 = ss;
                i = 1;
                s = "";
                j = 0;
                break;

            case 0: // '\0'
                ss1[i] = s1;
                break decode;
            }
        }
        strings = ss;
    }
}
