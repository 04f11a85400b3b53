/*
 * Holds the fields of a version 0x0504 cache header. The two offsets are boxed Integers, so null
 * can mark an offset that is absent.
 */
package com.ibm.security.krb5.internal.ccache;

/** The header of a version 0x0504 cache: its length, last tag and the KDC time offset. */
public class CCacheHeader {
    public final int length, tag;
    public final Integer timeOffset, usecOffset;

    CCacheHeader(int length, int tag, Integer timeOffset, Integer usecOffset) {
        this.length = length;
        this.tag = tag;
        this.timeOffset = timeOffset;
        this.usecOffset = usecOffset;
    }
}
