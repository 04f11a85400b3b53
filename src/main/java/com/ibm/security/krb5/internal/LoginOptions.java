package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KDCOptions;

/** Options a cached ticket must have been issued with. */
public class LoginOptions extends KDCOptions {
}
