/*
 * A principal's name components, name type and optional realm. The name can come from a component
 * array, from text of the form "a/b@REALM" parsed at the last '@' and split on '/', or from a DER
 * PrincipalName whose realm is supplied separately because the encoding does not carry it. The
 * realm is the only mutable field, and toString, equals and hashCode are all built on the text
 * form.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;

/** A Kerberos principal name with its realm, written "a/b@REALM". */
public class PrincipalName {

    private final int nameType;
    private final String[] names;
    /**
     * Changing the realm changes toString, equals and hashCode, so an object should not be given a
     * new realm while it sits in a hash-based collection.
     */
    private Realm realm;

    public PrincipalName(String[] names, int type) {
        this.names = names;
        nameType = type;
    }

    public PrincipalName(String name, int type) throws RealmException {
        int at = name.lastIndexOf('@');
        // Splitting with limit -1 keeps empty components: "a//b" gives three components, the
        // middle one empty, and "host/h@R" gives components host and h with realm R.
        names = (at < 0 ? name : name.substring(0, at)).split("/", -1);
        nameType = type;
        if (at >= 0)
            realm = new Realm(name.substring(at + 1));
    }

    public PrincipalName(String name) throws RealmException {
        // Name type 1 is used when none is given.
        this(name, 1);
    }

    /** Decodes a PrincipalName SEQUENCE; the realm travels beside it. */
    public PrincipalName(DerValue encoding, Realm realm) throws Asn1Exception, IOException {
        DerInputStream in = encoding.getData();
        nameType = in.required(0).getInteger();
        ArrayList<String> l = new ArrayList<>();
        for (DerInputStream s = in.required(1).getData(); s.available();)
            l.add(s.getDerValue().getGeneralString());
        names = l.toArray(new String[0]);
        this.realm = realm;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream s = new DerOutputStream();
        for (String n : names)
            s.putGeneralString(n);
        // Encodes the name type at tag 0 and a SEQUENCE of GeneralString components at tag 1; the
        // realm is not written.
        return new DerOutputStream().putExplicit(0, new DerOutputStream().putInteger(nameType))
                .putExplicit(1, s.sequence()).sequence();
    }

    public int getNameType() {
        return nameType;
    }

    public String[] getNameStrings() {
        return names;
    }

    public Realm getRealm() {
        return realm;
    }

    public String getRealmString() {
        return realm == null ? null : realm.toString();
    }

    public String getRealmAsString() {
        return getRealmString();
    }

    public void setRealm(Realm realm) {
        this.realm = realm;
    }

    public void setRealm(String realm) throws RealmException {
        this.realm = new Realm(realm);
    }

    /** Same name components, and the same realm when both have one. */
    public boolean match(PrincipalName p) {
        // Name type is ignored, and a missing realm on either side matches any realm.
        return String.join("/", names).equals(String.join("/", p.names))
                && (realm == null || p.realm == null || realm.toString().equals(p.realm.toString()));
    }

    public String getName() {
        return toString();
    }

    public String toString() {
        return String.join("/", names) + (realm == null ? "" : "@" + realm);
    }

    public boolean equals(Object o) {
        // Compares text forms, so name type is ignored and a name without a realm never equals the
        // same name with one.
        return o instanceof PrincipalName && o.toString().equals(toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }
}
