/*
 * A list of host addresses that is decoded from a DER SEQUENCE, gathered from this machine's
 * network interfaces, or given directly, and that is encoded back as a SEQUENCE of each address's
 * own encoding. The addresses field is a public array, shared with whoever passed it in.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

/** A SEQUENCE OF HostAddress. */
public class HostAddresses {

    public final HostAddress[] addresses;

    public HostAddresses(HostAddress[] addresses) {
        this.addresses = addresses;
    }

    public HostAddresses(DerValue encoding) throws IOException {
        ArrayList<HostAddress> l = new ArrayList<>();
        // Reads elements until the contents are used up; an empty SEQUENCE gives a zero-length
        // array.
        for (DerInputStream in = encoding.getData(); in.available();)
            l.add(new HostAddress(in.getDerValue()));
        addresses = l.toArray(new HostAddress[0]);
    }

    /** The addresses of this host's interfaces, without loopback and link-local ones. */
    public static HostAddresses getLocalAddresses() throws IOException {
        ArrayList<HostAddress> l = new ArrayList<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress a : Collections.list(ni.getInetAddresses()))
                if (!a.isLoopbackAddress() && !a.isLinkLocalAddress())
                    l.add(new HostAddress(a instanceof Inet4Address ? 2 : 24, a.getAddress()));
        return new HostAddresses(l.toArray(new HostAddress[0]));
    }

    public byte[] asn1Encode() {
        DerOutputStream o = new DerOutputStream();
        // Addresses are encoded in array order.
        for (HostAddress a : addresses)
            o.putDerValue(a.asn1Encode());
        return o.sequence();
    }
}
