/*
 * Builds and reads the RFC 2743 outer token frame. One constructor takes an OID and a mechanism
 * token so asn1Encode can frame them; the others parse a frame from bytes or a stream, keeping the
 * inner token only when asked.
 */
package com.ibm.security.jgss;

import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/** RFC 2743 token framing: [APPLICATION 0] holding the mechanism OID and the mechanism token. */
public class TokenHeader {

    private final Oid mech;
    private final byte[] mechToken;

    public TokenHeader(Oid mech, byte[] mechToken) {
        this.mech = mech;
        this.mechToken = mechToken;
    }

    public TokenHeader(byte[] token, boolean withMechToken) throws IOException, GSSException {
        this(new ByteArrayInputStream(token), withMechToken);
    }

    /** Reads a framed token; the mechanism token is kept when withMechToken is true. */
    public TokenHeader(InputStream in, boolean withMechToken) throws IOException, GSSException {
        DerValue v = new DerValue(in);
        // Anything other than an application tag 0 value is rejected as DEFECTIVE_TOKEN before the
        // OID is read.
        if (!v.isApplication(0))
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        InputStream body = new ByteArrayInputStream(v.data);
        mech = new Oid(body);
        // The OID is read first from the body, so what remains is the mechanism token; with
        // withMechToken false it is left unread and the field stays null.
        mechToken = withMechToken ? body.readAllBytes() : null;
    }

    public Oid getMechanism() {
        return mech;
    }

    public byte[] getMechToken() {
        return mechToken;
    }

    /**
     * Needs a mechanism token, and a header parsed with withMechToken false holds null here. The
     * OID's DER bytes are followed by the token and wrapped under tag 0x60, the constructed
     * APPLICATION 0 form.
     */
    public byte[] asn1Encode() throws GSSException {
        byte[] oid = mech.getDER();
        byte[] body = new byte[oid.length + mechToken.length];
        System.arraycopy(oid, 0, body, 0, oid.length);
        System.arraycopy(mechToken, 0, body, oid.length, mechToken.length);
        return new DerValue((byte) 0x60, body).toByteArray();
    }
}
