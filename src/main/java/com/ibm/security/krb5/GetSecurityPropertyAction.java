/*
 * Looks up one fixed java.security.Security property whose name is rebuilt once in the static
 * initializer, and returns its value from run() as a PrivilegedAction.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;
import java.security.Security;

final class GetSecurityPropertyAction implements PrivilegedAction<String> {
	
	private static final String propertyName;


    /**
     * Security.getProperty returns null when the property is not set.
     */
    public  String run() {
        return Security.getProperty(propertyName);
    }

	static {
        // XOR-decodes the property name
        char ac[] = "".toCharArray();
        int i = ac.length;
        int j = 0;
        // The guard skips the loop for an empty array, since the do-while would otherwise read
        // ac[0] before checking the length.
        if(i>0)do {
            char c1 = ac[j];
            char c6;
            // The key repeats every five positions, so index 7 uses the same character as index 2
            // because 7 % 5 == 2.
            switch(j % 5) {
            case 0: // '\0'
                c6 = '!';
                break;

            case 1: // '\001'
                c6 = '!';
                break;

            case 2: // '\002'
                c6 = '8';
                break;

            case 3: // '\003'
                c6 = '0';
                break;

            default:
                c6 = 'S';
                break;
            }
            ac[j] = (char)(c1 ^ c6);
            j++;
        } while(j < i);

        // Interning makes the name identical to any equal string literal.
        propertyName = (new String(ac)).intern();
    }
}
