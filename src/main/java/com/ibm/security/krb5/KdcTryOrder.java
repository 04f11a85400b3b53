/*
 * A single constant, TRY_LAST, which KdcComm.getFailoverPolicy returns.
 */
package com.ibm.security.krb5;

/** Where KdcFailover puts a KDC that did not answer: TRY_LAST moves it to the end. */
enum KdcTryOrder {
    TRY_LAST
}
