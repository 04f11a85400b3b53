/*
 * An exception for a missing or malformed realm that carries a Kerberos error code and, if one is
 * given, a message.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A missing or malformed realm.
 */
public class RealmException extends KrbException {

    private static final long serialVersionUID = 1L;

    public RealmException(int code) {
        super(code);
    }

    public RealmException(int code, String message) {
        super(code, message, true);
    }
}
