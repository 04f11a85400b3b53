/*
 * Parses a KDC's reply to a ticket-granting request and turns it into Credentials. The constructor
 * first decodes the reply as a TGS reply; if that ASN.1 decode fails it decodes a KRB-ERROR
 * instead and throws a KrbException with the error code and text. On success it decrypts the
 * encrypted part with the request's reply key, checks the reply against the request, and keeps the
 * credentials and the request's second ticket for getCreds and toCCache.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.EncTGSRepPart;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.TGSRep;
import com.ibm.security.krb5.internal.TGSReq;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.ccache.CCacheCredential;
import com.ibm.security.util.DerValue;

import java.io.IOException;

public class KrbTgsRep extends KrbRep {

    private TGSRep tgsRep;
    
    private Credentials creds;
    
    private Ticket ticket;
    
    KrbTgsRep( byte reply[], KrbTgsReq krbtgsreq ) throws KrbException, IOException {
        DerValue derivalue = new DerValue(reply);
        TGSReq tgsreq = krbtgsreq.getTgsReq();
        TGSRep tgsrep;
        try
        {
            tgsrep = new TGSRep(derivalue);
        }  catch(Asn1Exception asn1exception) {
            // Not a TGS reply, so the KDC sent an error message
            String s = "";
            KRBError krberror = new KRBError(derivalue);
            // A trailing NUL in the error text is dropped, so "bad\0" becomes "bad".
            if(krberror.eText != null && krberror.eText.length() > 0)
                if(krberror.eText.charAt(krberror.eText.length() - 1) == 0)
                    s = krberror.eText.substring(0, krberror.eText.length() - 1);
                else
                    s = krberror.eText;
            // For error codes 6 and 7 (unknown client and unknown server principal), a colon and
            // the client or server name is appended; code 7 gives the text, then ":", then the
            // server name.
            String detail = buildErrorDetail(krberror.errorCode, krbtgsreq);
            StringBuffer stringbuffer = new StringBuffer(s);
            if(detail != null)
                stringbuffer.append(detail);
            // With neither text nor detail, only the error code is reported.
            if("".equals(stringbuffer.toString()))
                throw new KrbException(krberror.errorCode);
            throw new KrbException(krberror.errorCode, stringbuffer.toString(), true);
        }
        // Key usage 9 applies when the request used a subkey and 8 when it used the session key,
        // matching the key that encrypted the reply.
        int keyUsage = (krbtgsreq.usesSubKey()) ? 9 : 8;
        byte plain[] = tgsrep.encPart.decrypt(krbtgsreq.replyKey, keyUsage);
        EncTGSRepPart enctgsreppart = new EncTGSRepPart(new DerValue(tgsrep.encPart.reset(plain, true)));
        // Copies the ticket realm onto the ticket's server name before check compares reply and
        // request.
        tgsrep.ticket.getServer().setRealm(tgsrep.ticket.getRealm());
        tgsrep.encKDCRepPart = enctgsreppart;
        check(tgsreq, tgsrep);
        creds = new Credentials(tgsrep.ticket, tgsreq.getRequestBody().getClient(), enctgsreppart.sname, enctgsreppart.key, enctgsreppart.flags, enctgsreppart.authtime, enctgsreppart.starttime, enctgsreppart.endtime, enctgsreppart.renewTill, enctgsreppart.caddr);
        tgsRep = tgsrep;
        // Second ticket from the request, kept only for building the credential-cache entry.
        ticket = krbtgsreq.getSecondTicket();
    }

    public Credentials getCreds() {
        return creds;
    }

    /**
     * Pairs the stored reply with the request's second ticket.
     */
    CCacheCredential toCCache() {
        return new CCacheCredential(tgsRep, ticket);
    }

    private String buildErrorDetail(int errorCode, KrbTgsReq krbtgsreq) {
        String s = null;
        if(errorCode == 6)
            s = new StringBuffer(":").append(krbtgsreq.getPrincName()).toString();
        else
        if(errorCode == 7)
            s = new StringBuffer(":").append(krbtgsreq.getServName()).toString();
        return s;
    }

}
