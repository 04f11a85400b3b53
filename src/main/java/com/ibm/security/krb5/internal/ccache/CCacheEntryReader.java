package com.ibm.security.krb5.internal.ccache;

/** Marks the classes that read cache entries. */
interface CCacheEntryReader {
}
