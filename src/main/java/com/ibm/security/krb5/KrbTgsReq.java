/*
 * Builds a TGS-REQ for a service from a cached TGT and sends it. The request body asks only for
 * the TGT session key's enctype and is protected by a keyed checksum. That checksum goes inside an
 * Authenticator, which is encrypted with the TGT session key and carried with the TGT in an AP-REQ
 * placed in PA-DATA type 1. send posts the encoding to the realm's KDCs, parses the reply with
 * KrbTgsRep using replyKey, stores the new entry in the cache and returns the credentials.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.TGSReq;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.ccache.CCacheCredential;
import com.ibm.security.krb5.internal.ccache.CredentialsCache;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;

/** A TGS-REQ for a service, authenticated with a TGT: the AP-REQ in PA-TGS-REQ. */
public class KrbTgsReq {

    private final TGSReq tgsReq;

    private final Authenticator authenticator;

    /**
     * The key the reply is decrypted with: the authenticator's subkey when it has one, otherwise
     * the TGT session key.
     */
    final EncryptionKey replyKey;

    /** The service's realm, or the TGT's when the service names none; the session key's enctype is asked for. */
    public KrbTgsReq(CCacheCredential tgt, PrincipalName service) throws KrbException, IOException {
        Realm realm = service.getRealm() == null ? tgt.realm : service.getRealm();
        KDCReqBody body = new KDCReqBody(new KDCOptions(), tgt.client, realm, service, null, new KerberosTime(0L), null,
                Nonce.value(), new int[] {tgt.key.getEType()}, null, null, null);
        // The checksum covers the encoded request body with key usage 6, so the body must be
        // complete before this step.
        Checksum ck = new Checksum(Checksum.keyedType(tgt.key.getEType()), body.asn1Encode(), tgt.key, 6);
        KerberosTime now = new KerberosTime(true);
        // The microseconds field is taken from the same timestamp as the authenticator time.
        authenticator = new Authenticator(tgt.client.getRealm(), tgt.client, ck, now.getMicroSeconds(), now, null, null, null);
        // The authenticator is encrypted under the TGT session key with key usage 7.
        APReq ap = new APReq(null, tgt.ticket, new EncryptedData(tgt.key, authenticator.asn1Encode(), 7));
        tgsReq = new TGSReq(new PAData[] {new PAData(1, ap.asn1Encode())}, body);
        replyKey = usesSubKey() ? authenticator.subKey : tgt.key;
    }

    /** Sends the request to the KDCs of its realm; the reply's credentials, whose entry is added to cache. */
    public Credentials send(CredentialsCache cache) throws KrbException, IOException {
        KrbTgsRep rep = new KrbTgsRep(new KdcComm(tgsReq.reqBody.crealm.toString()).send(tgsReq.asn1Encode()), this);
        // The cache gets the entry before the credentials are returned; if KrbTgsRep throws, the
        // cache is left unchanged.
        cache.addCredential(rep.toCCache());
        return rep.getCreds();
    }

    TGSReq getTgsReq() {
        return tgsReq;
    }

    boolean usesSubKey() {
        return authenticator.subKey != null;
    }

    Ticket getSecondTicket() {
        Ticket[] t = tgsReq.reqBody.additionalTickets;
        // The first additional ticket, or null when the body has none.
        return t == null ? null : t[0];
    }

    String getPrincName() {
        return tgsReq.reqBody.cname.toString();
    }

    String getServName() {
        return tgsReq.reqBody.sname.toString();
    }
}
