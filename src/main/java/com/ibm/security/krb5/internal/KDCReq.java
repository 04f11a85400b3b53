/*
 * Encodes a KDC request; the message type the subclass picks appears both as msg-type and as the
 * application tag. Fields go in context tags 1 to 4, and padata (tag 3) is omitted when null.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/** A KDC request (RFC 4120 KDC-REQ), sent as AS-REQ (10) or TGS-REQ (12). */
public class KDCReq {

    /**
     * Always 5; no constructor parameter sets it.
     */
    public final int pvno = 5;
    public final int msgType;
    public final PAData[] pAData;
    public final KDCReqBody reqBody;

    KDCReq(PAData[] pAData, KDCReqBody reqBody, int msgType) {
        this.pAData = pAData;
        this.reqBody = reqBody;
        this.msgType = msgType;
    }

    public KDCReqBody getRequestBody() {
        return reqBody;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream o = new DerOutputStream().putExplicit(1, new DerOutputStream().putInteger(pvno))
                .putExplicit(2, new DerOutputStream().putInteger(msgType));
        if (pAData != null) {
            DerOutputStream p = new DerOutputStream();
            for (PAData d : pAData)
                p.putDerValue(d.asn1Encode());
            // A non-null but empty padata array still writes tag 3 with an empty SEQUENCE.
            o.putExplicit(3, p.sequence());
        }
        return o.putExplicit(4, reqBody.asn1Encode()).application(msgType);
    }
}
