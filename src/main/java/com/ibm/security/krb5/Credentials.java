/*
 * Groups one ticket with its client and server names, session key, flags, validity times and
 * client addresses. All fields are final and set only by the constructor. Getters expose the
 * ticket, the names, the session key, the flags and the end time.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/** A ticket with its session key and what the KDC said of it. */
public class Credentials {

    private final Ticket ticket;
    private final PrincipalName client;
    private final PrincipalName server;
    private final EncryptionKey key;
    private final TicketFlags flags;
    private final KerberosTime authTime;
    private final KerberosTime startTime;
    private final KerberosTime endTime;
    private final KerberosTime renewTill;
    private final HostAddresses cAddr;

    /**
     * Every argument is stored as given, with no null check and no copying, so the caller and this
     * object share the same objects.
     */
    public Credentials(Ticket ticket, PrincipalName client, PrincipalName server, EncryptionKey key,
            TicketFlags flags, KerberosTime authTime, KerberosTime startTime, KerberosTime endTime,
            KerberosTime renewTill, HostAddresses cAddr) {
        this.ticket = ticket;
        this.client = client;
        this.server = server;
        this.key = key;
        this.flags = flags;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.cAddr = cAddr;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public PrincipalName getClient() {
        return client;
    }

    public PrincipalName getServer() {
        return server;
    }

    public EncryptionKey getSessionKey() {
        return key;
    }

    public TicketFlags getFlags() {
        return flags;
    }

    public KerberosTime getEndTime() {
        return endTime;
    }
}
