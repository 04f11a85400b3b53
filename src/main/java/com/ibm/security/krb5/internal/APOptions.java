/*
 * Reuses KerberosFlags unchanged: AP options are its 32-bit array, read from and written as a BIT
 * STRING.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerValue;

import java.io.IOException;

/** The options of an AP-REQ (RFC 4120 APOptions). */
public class APOptions extends KerberosFlags {

    public APOptions() {
    }

    public APOptions(DerValue encoding) throws IOException {
        super(encoding);
    }
}
