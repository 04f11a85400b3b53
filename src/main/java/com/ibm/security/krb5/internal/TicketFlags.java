/*
 * Ticket flags, held as the bit array of KerberosFlags and built from booleans or from DER. match
 * checks that a ticket has every flag that a login asks for.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerValue;

import java.io.IOException;

/** The flags of a ticket (RFC 4120 TicketFlags). */
public class TicketFlags extends KerberosFlags {

    public TicketFlags(boolean[] flags) {
        super(flags);
    }

    public TicketFlags(DerValue encoding) throws IOException {
        super(encoding);
    }

    /** True when every flag that the options ask for is set. */
    public boolean match(LoginOptions options) {
        // Only the first 32 flags are compared, so bits must hold at least 32 entries. A flag that
        // the options leave unset never causes a mismatch.
        for (int i = 0; i < 32; i++)
            if (options.get(i) && !bits[i])
                return false;
        return true;
    }
}
