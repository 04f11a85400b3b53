/*
 * Writes a credentials cache. writeHeader puts out the version, the 0x0504 header and the default
 * principal, and each addCredential call then appends one entry. The layout of principals and keys
 * depends on the version given to the constructor. writeHeader must therefore be called first, and
 * the same version applies to the whole file.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.util.KerberosDataOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/** Writes a credentials cache file of version 0x0501 to 0x0504. */
public class CCacheOutputStream extends KerberosDataOutputStream {

    public CCacheOutputStream(OutputStream out, int version) {
        super(out, version);
    }

    /** The version, the 0x0504 header (a zero KDC time offset) and the default principal. */
    public void writeHeader(PrincipalName p) throws IOException {
        writeShort(version);
        if (version == 0x0504) {
            // The header length is 12: a 2-byte tag, a 2-byte tag length, and two 4-byte offsets.
            writeShort(12);
            // Tag 1 with 8 bytes of data, holding two int offsets that are both 0.
            writeShort(1);
            writeShort(8);
            writeInt(0);
            writeInt(0);
        }
        writePrincipal(p);
    }

    void writePrincipal(PrincipalName p) throws IOException {
        String[] names = p.getNameStrings();
        if (version == 0x0501) {
            // Version 0x0501 writes no name type and counts the realm as a component, so a
            // two-part name writes 3.
            writeInt(names.length + 1);
        } else {
            writeInt(p.getNameType());
            writeInt(names.length);
        }
        writeString(p.getRealmString());
        for (String n : names)
            writeString(n);
    }

    public void addCredential(CCacheCredential c) throws IOException, Asn1Exception {
        writePrincipal(c.client);
        writePrincipal(c.server);
        writeShort(c.key.getEType());
        if (version == 0x0503)
            writeShort(c.key.getEType());
        writeBytes(c.key.getBytes());
        for (KerberosTime t : new KerberosTime[] {c.authTime, c.startTime, c.endTime, c.renewTill})
            writeInt(t == null ? 0 : (int) (t.getTime() / 1000));
        writeByte(c.isSkey ? 1 : 0);
        int f = 0;
        // Flag i goes to bit 31 - i of the word, so flag 0 sets 0x80000000 and flag 1 sets
        // 0x40000000. With no flags the word is 0.
        for (int i = 0; c.flags != null && i < 32; i++)
            if (c.flags.get(i))
                f |= 0x80000000 >>> i;
        writeInt(f);
        // Missing addresses, like missing authorization data below, are written as a count of 0
        // with no entries after it.
        HostAddress[] a = c.caddr == null ? new HostAddress[0] : c.caddr.addresses;
        writeInt(a.length);
        for (HostAddress h : a) {
            writeShort(h.addrType);
            writeBytes(h.address);
        }
        AuthorizationDataEntry[] d = c.authData == null ? new AuthorizationDataEntry[0] : c.authData.entries;
        writeInt(d.length);
        for (AuthorizationDataEntry e : d) {
            writeShort(e.adType);
            writeBytes(e.adData);
        }
        // A null ticket is written as a length of 0 with no bytes.
        for (Ticket t : new Ticket[] {c.ticket, c.secondTicket})
            writeBytes(t == null ? null : t.asn1Encode());
    }

    void writeBytes(byte[] b) throws IOException {
        // A null array and an empty array produce the same output, a 4-byte length of 0.
        writeInt(b == null ? 0 : b.length);
        if (b != null)
            write(b);
    }
}
