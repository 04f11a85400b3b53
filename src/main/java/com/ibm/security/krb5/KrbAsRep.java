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
        KDCReqBody b = req.getAsReq().getRequestBody();
        if (v.isApplication(30)) {
            KRBError err = new KRBError(v);
            int c = err.errorCode;
            if (c == 25)
                throw new PreauthRequired(key(password, b, err.eData == null ? null : PAData.parse(err.eData), 0));
            throw new KrbException(c, (err.eText == null ? "" : err.eText.replace("\0", ""))
                    + (c == 6 ? ":" + b.cname : c == 7 ? ":" + b.sname : ""), true);
        }
        asRep = new ASRep(v);
        byte[] plain = asRep.encPart.decrypt(key(password, b, asRep.pAData, asRep.encPart.getEType()), 3);
        asRep.encKDCRepPart = new EncASRepPart(new DerValue(asRep.encPart.reset(plain, true)));
        check(req.getAsReq(), asRep);
    }

    // The password's key with the salt of the ETYPE-INFO2 entry for etype (0: the first entry);
    // without one, the default salt: the realm and the name's components.
    private static EncryptionKey key(char[] password, KDCReqBody b, PAData[] pa, int etype) throws KrbException, IOException {
        String salt = b.crealm + String.join("", b.cname.getNameStrings());
        for (PAData p : pa == null ? new PAData[0] : pa)
            if (p.getType() == 19)
                for (PAData.ETypeInfo i : p.getETypeInfo())
                    if (etype == 0 || i.etype == etype)
                        return new EncryptionKey(password, i.salt == null ? salt : i.salt, i.etype);
        return new EncryptionKey(password, salt, etype);
    }

    /** The cache entry for the ticket. */
    public CCacheCredential toCCache() {
        return new CCacheCredential(asRep, null);
    }
}
