/*
 * A checked exception that carries a numeric error code, readable with returnCode, along with a
 * message built from the code, a message, or both.
 */
package com.ibm.security.krb5;

/**
 * A Kerberos failure, with the error code of RFC 4120 (or of this library) that names it.
 */
public class KrbException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int returnCode;

    public KrbException(int code) {
        this(code, null, false);
    }

    /**
     * A message-only failure has code 0.
     */
    public KrbException(String message) {
        this(0, message, false);
    }

    /** detail: the message adds to the code's text rather than standing alone. */
    public KrbException(int code, String message, boolean detail) {
        // For code 41 and message "x": detail true gives "Kerberos error 41: x", detail false
        // gives "x", and a null message gives "Kerberos error 41".
        super(message == null ? "Kerberos error " + code
                : detail ? "Kerberos error " + code + ": " + message : message);
        returnCode = code;
    }

    public int returnCode() {
        return returnCode;
    }
}
