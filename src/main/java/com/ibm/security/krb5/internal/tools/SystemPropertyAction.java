/*
 * Reads one system property inside a privileged action; the property's name is unmasked once at
 * class load and shared by all instances.
 */
package com.ibm.security.krb5.internal.tools;

import java.security.PrivilegedAction;

class SystemPropertyAction implements PrivilegedAction {
    final KinitOptions context;

    SystemPropertyAction(KinitOptions context) {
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
        int[] key = {59, 85, 18, 127, 52};
        char[] chars = array;
        for (int y = 0; y < chars.length; y++) {
            // Each char is XORed with the key entry at its index modulo 5, so index 7 uses key[2],
            // which is 18.
            chars[y] ^= key[y % 5];
        }
        propertyName = new String(chars).intern();
    }
}
