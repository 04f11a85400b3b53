/*
 * Builds a KDC request that KDCReq encodes under application tag 10.
 */
package com.ibm.security.krb5.internal;

/** An AS-REQ ([APPLICATION 10] KDC-REQ). */
public class ASReq extends KDCReq {

    public ASReq(PAData[] pAData, KDCReqBody reqBody) {
        super(pAData, reqBody, 10);
    }
}
