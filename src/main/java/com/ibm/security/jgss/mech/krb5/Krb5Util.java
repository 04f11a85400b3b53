/*
 * Looks up a Kerberos ticket for a client and server among the private credentials of the Subject
 * bound to an access control context.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSCaller;

import java.security.AccessControlContext;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

/** Finds Kerberos credentials in the JAAS Subject of a caller. */
class Krb5Util {

    static KerberosTicket getTicket(GSSCaller caller, String client, String server,
                                    AccessControlContext acc) {
        // With no Subject bound to the context, null is returned, as it is when no ticket matches.
        Subject subject = Subject.getSubject(acc);
        if (subject != null) {
            for (KerberosTicket t : subject.getPrivateCredentials(KerberosTicket.class)) {
                // Names must match exactly; the first match in the Subject's set wins, so with
                // duplicates the choice follows the set's iteration order.
                if (t.getClient().getName().equals(client) && t.getServer().getName().equals(server))
                    return t;
            }
        }
        return null;
    }
}
