/*
 * Builds a TGS request, which KDCReq encodes under application tag 12.
 */
package com.ibm.security.krb5.internal;

/** A TGS-REQ ([APPLICATION 12] KDC-REQ). */
public class TGSReq extends KDCReq {

    public TGSReq(PAData[] pAData, KDCReqBody reqBody) {
        super(pAData, reqBody, 12);
    }
}
