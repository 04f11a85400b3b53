/*
 * Holds a realm name as a string and moves it to and from its DER GeneralString form; toString
 * returns the name unchanged.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** A Kerberos realm name (RFC 4120 Realm). */
public class Realm {

    private final String name;

    public Realm(String name) throws RealmException {
        if (name == null || name.isEmpty())
            throw new RealmException(601);
        this.name = name;
    }

    /**
     * Unlike the String constructor, this one applies no null or empty check to the decoded name.
     */
    public Realm(DerValue encoding) throws IOException {
        name = encoding.getGeneralString();
    }

    public String toString() {
        return name;
    }

    public byte[] asn1Encode() {
        return new DerOutputStream().putGeneralString(name).toByteArray();
    }
}
