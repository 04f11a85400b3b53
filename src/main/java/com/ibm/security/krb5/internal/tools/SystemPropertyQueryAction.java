/*
 * Reads one system property inside a privileged action; its name is unmasked once at class load,
 * then shared by every instance of the class.
 */
package com.ibm.security.krb5.internal.tools;

import java.security.PrivilegedAction;

class SystemPropertyQueryAction implements PrivilegedAction {
    final KinitOptions context;

    SystemPropertyQueryAction(KinitOptions context) {
        this.context = context;
    }

    @Override
    public Object run() {
        return System.getProperty(propertyName);
    }

    private static final String propertyName;

    static {
        // the property name is stored XOR-masked
        char[] array = "".toCharArray();
        int[] key = {67, 18, 114, 107, 13};
        char[] chars = array;
        for (int y = 0; y < chars.length; y++) {
            // Each char is XORed with the key entry at its index modulo 5, so index 7 uses key[2],
            // which is 114.
            chars[y] ^= key[y % 5];
        }
        propertyName = new String(chars).intern();
    }
}
