package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosFlags;

/** The options of a KDC request (RFC 4120 KDCOptions). */
public class KDCOptions extends KerberosFlags {
}
