/*
 * Holds the shared check that a decrypted KDC reply answers the request it was sent for, used by
 * KrbAsRep and other KDC replies.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.EncKDCRepPart;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KDCReqBody;

/** A KDC reply, checked against the request it answers. */
abstract class KrbRep {

    /** Throws unless the decrypted reply has the request's nonce, service, realm and client. */
    static void check(KDCReq req, KDCRep rep) throws KrbException {
        KDCReqBody b = req.getRequestBody();
        EncKDCRepPart e = rep.encKDCRepPart;
        // Only the first mismatch is named, checked in order: nonce, then service against both the
        // encrypted part and the ticket, then realm, then client; the client is compared only when
        // the request named one.
        String why = e.nonce != b.nonce ? "nonce"
                : !b.sname.match(e.sname) || !b.sname.match(rep.ticket.getServer()) ? "service " + e.sname
                : !b.crealm.toString().equals(e.srealm.toString()) ? "realm " + e.srealm
                : b.cname != null && !b.cname.match(rep.cname) ? "client " + rep.cname : null;
        if (why != null)
            throw new KrbException(41, "the reply's " + why + " is not the request's", true);
    }
}
