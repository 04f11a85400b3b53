/*
 * Holds one credentials-cache entry: the client and server names, the session key, four times,
 * flags, addresses, authorization data and up to two tickets. An entry is filled either field by
 * field or directly from a decoded KDC reply. CCacheOutputStream.addCredential writes the fields
 * out in this order.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/** One entry of a credentials cache. */
public class CCacheCredential {
    public PrincipalName client, server;
    public Realm realm;
    public EncryptionKey key;
    /**
     * Any of these times may be null; the cache writer then stores 0 for it.
     */
    public KerberosTime authTime, startTime, endTime, renewTill;
    public boolean isSkey;
    public TicketFlags flags;
    public HostAddresses caddr;
    public AuthorizationData authData;
    public Ticket ticket, secondTicket;

    public CCacheCredential(PrincipalName client, PrincipalName server, EncryptionKey key,
            KerberosTime authTime, KerberosTime startTime, KerberosTime endTime,
            KerberosTime renewTill, boolean isSkey, TicketFlags flags, HostAddresses caddr,
            AuthorizationData authData, Ticket ticket, Ticket secondTicket) {
        this.client = client;
        this.server = server;
        // The realm is taken from the server name, so server must not be null.
        realm = server.getRealm();
        this.key = key;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.isSkey = isSkey;
        this.flags = flags;
        this.caddr = caddr;
        this.authData = authData;
        this.ticket = ticket;
        this.secondTicket = secondTicket;
    }

    /** The entry for a KDC reply (AS or TGS) whose encrypted part is decoded. */
    public CCacheCredential(KDCRep rep, Ticket second) {
        // The client name comes from the reply's cname and everything else from its decrypted
        // part. isSkey is true only when a second ticket is passed. Authorization data is left
        // null, which the cache writer stores as a count of zero entries.
        this(rep.cname, rep.encKDCRepPart.sname, rep.encKDCRepPart.key, rep.encKDCRepPart.authtime,
                rep.encKDCRepPart.starttime, rep.encKDCRepPart.endtime, rep.encKDCRepPart.renewTill,
                second != null, rep.encKDCRepPart.flags, rep.encKDCRepPart.caddr, null, rep.ticket, second);
    }
}
