package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import java.io.IOException;
import java.io.InputStream;

/** A credentials cache read from a stream. */
class FileCredentialsCache2 extends FileCredentialsCache {

    FileCredentialsCache2(PrincipalName principal, InputStream in) throws IOException, KrbException {
        clientPrincipal = principal;
        read(new CCacheReader(in));
    }
}
