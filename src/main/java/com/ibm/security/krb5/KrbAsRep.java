/*
 * Turns the raw reply to an AS request into a checked AS-REP. A KRB-ERROR is raised as an
 * exception, and code 25 carries a key derived from the salt the KDC sent, so the caller can
 * retry. Otherwise the encrypted part is decrypted with the password key for its enctype, trimmed,
 * parsed and checked against the request by KrbRep.check. toCCache then wraps the reply for the
 * credentials cache.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASRep;
import com.ibm.security.krb5.internal.EncASRepPart;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.ccache.CCacheCredential;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/** The KDC's answer to a KrbAsReq: the AS-REP decrypted with the password's key and checked. */
public class KrbAsRep extends KrbRep {

    /** Error 25, pre-authentication required: the key of the enctype and salt that the KDC named. */
    public static class PreauthRequired extends KrbException {
        public final EncryptionKey key;

        PreauthRequired(EncryptionKey key) {
            super(25);
            this.key = key;
        }
    }

    private final ASRep asRep;

    public KrbAsRep(byte[] reply, KrbAsReq req, char[] password) throws KrbException, IOException {
        DerValue v = new DerValue(reply);
        KDCReqBody body = req.getAsReq().getRequestBody();
        // Application tag 30 marks a KRB-ERROR instead of an AS-REP.
        if (v.isApplication(30)) {
            KRBError err = new KRBError(v);
            int code = err.errorCode;
            if (code == 25)
                throw new PreauthRequired(key(password, body, err.eData == null ? null : PAData.parse(err.eData), 0));
            // NUL characters are stripped from the KDC's text; for codes 6 and 7 the request's
            // client or service name is appended.
            throw new KrbException(code, (err.eText == null ? "" : err.eText.replace("\0", ""))
                    + (code == 6 ? ":" + body.cname : code == 7 ? ":" + body.sname : ""), true);
        }
        asRep = new ASRep(v);
        // The key must match the enctype of the encrypted part, and 3 is the key usage for the
        // AS-REP encrypted part.
        byte[] plain = asRep.encPart.decrypt(key(password, body, asRep.pAData, asRep.encPart.getEType()), 3);
        // The decrypted bytes can have padding after the DER value, so reset cuts them to that
        // value before parsing.
        asRep.encKDCRepPart = new EncASRepPart(new DerValue(asRep.encPart.reset(plain, true)));
        check(req.getAsReq(), asRep);
    }

    // The password's key with the salt of the ETYPE-INFO2 entry for etype (0: the first entry);
    // without one, the default salt: the realm and the name's components.
    private static EncryptionKey key(char[] password, KDCReqBody body, PAData[] pa, int etype) throws KrbException, IOException {
        // Default salt: the realm followed by the name components with no separator; realm R and
        // name a/b give "Ra b" without the space, that is "Rab".
        String salt = body.crealm + String.join("", body.cname.getNameStrings());
        // PA type 19 entries are scanned in order, and the first entry that matches etype wins,
        // taking its own enctype and its salt when it has one.
        for (PAData p : pa == null ? new PAData[0] : pa)
            if (p.getType() == 19)
                for (PAData.ETypeInfo info : p.getETypeInfo())
                    if (etype == 0 || info.etype == etype)
                        return new EncryptionKey(password, info.salt == null ? salt : info.salt, info.etype);
        return new EncryptionKey(password, salt, etype);
    }

    /** The cache entry for the ticket. */
    public CCacheCredential toCCache() {
        // The cache entry is built from the AS-REP alone, with null as the second argument.
        return new CCacheCredential(asRep, null);
    }
}
