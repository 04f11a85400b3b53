/*
 * Computes an MD5 hash over a channel binding's addresses and application data; getBytes holds
 * null until compute has run.
 */
package com.ibm.security.jgss.mech.krb5;

import java.io.ByteArrayOutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.MessageDigest;

import org.ietf.jgss.ChannelBinding;

/** The RFC 1964 (1.1.1) channel-binding hash of a GSS ChannelBinding. */
class ChannelBindingData {
    private final ChannelBinding binding;
    private byte[] bytes;

    ChannelBindingData(ChannelBinding binding) {
        this.binding = binding;
    }

    /**
     * A zero-filled array of Krb5Token2.CHECKSUM_LENGTH bytes, used when there is no binding.
     */
    static byte[] defaultBytes() {
        return new byte[Krb5Token2.CHECKSUM_LENGTH];
    }

    /**
     * Order matters for the hash: initiator address, acceptor address, then application data as a
     * length-prefixed field, with null application data counted as empty.
     */
    void compute() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        address(out, binding.getInitiatorAddress());
        address(out, binding.getAcceptorAddress());
        byte[] app = binding.getApplicationData();
        field(out, app == null ? new byte[0] : app);
        bytes = MessageDigest.getInstance("MD5").digest(out.toByteArray());
    }

    // GSS address families (RFC 2744): 0 unspecified, 2 INET, 24 INET6
    private static void address(ByteArrayOutputStream out, InetAddress a) {
        // Each address is a family code followed by its length and bytes; a null address gives
        // family 0 and an empty field, an IPv4 address family 2 with four bytes.
        out.writeBytes(TokenBase.intToBytes(a == null ? 0 : a instanceof Inet6Address ? 24 : 2));
        field(out, a == null ? new byte[0] : a.getAddress());
    }

    private static void field(ByteArrayOutputStream out, byte[] b) {
        out.writeBytes(TokenBase.intToBytes(b.length));
        out.writeBytes(b);
    }

    byte[] getBytes() {
        return bytes;
    }
}
