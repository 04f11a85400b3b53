/*
 * Loads a native library as a PrivilegedExceptionAction, using a name rebuilt once at class load
 * by XOR with a five-character cycling key; run() returns null.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedExceptionAction;

final class LoadLibraryAction implements PrivilegedExceptionAction {
    private static final String libraryName;

    public Object run() {
        // System.loadLibrary maps the name to a platform file name and throws UnsatisfiedLinkError
        // if the library cannot be found or loaded.
        System.loadLibrary(libraryName);
        return null;
    }

	static {
        // XOR-decodes the library name
        char ac[] = "".toCharArray();
        int i = ac.length;
        int j = 0;
        // The guard skips the do-while for an empty array, which would otherwise read ac[0].
        if(i>0)do {
            char c1 = ac[j];
            char c6;
            switch(j % 5) {
            case 0: // '\0'
                c6 = 'Q';
                break;

            case 1: // '\001'
                c6 = '9';
                break;

            case 2: // '\002'
                c6 = '\013';
                break;

            case 3: // '\003'
                c6 = '\026';
                break;

            default:
                c6 = '5';
                break;
            }
            ac[j] = (char)(c1 ^ c6);
            j++;
        } while(j < i);

        // The decoded name is interned and fixed for the life of the class.
        libraryName = (new String(ac)).intern();
    }
}
