/*
 * Sends an encoded KDC request to the KDCs that the configuration lists for the realm, tried in
 * the order KdcFailover.orderKdcs gives. For each KDC, the request goes over UDP up to three
 * times. It falls back to TCP when UDP times out, fails, or returns the error that asks for TCP. A
 * KDC that throws IOException is marked failed and the next is tried. A KDC that answers has its
 * mark cleared, and its reply is returned undecoded.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.util.DerValue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/** Sends a request to the realm's KDCs in KdcFailover's order: UDP, then TCP. */
public class KdcComm {

    private static final Krb5Debug debug = new Krb5Debug("KdcComm: ");

    /**
     * TIMEOUT is in milliseconds and applies to each UDP receive and to the TCP connect and reads;
     * UDP_TRIES is how many UDP sends are made before moving to TCP.
     */
    private static final int TIMEOUT = 3000, UDP_TRIES = 3;

    private final String realm;

    public KdcComm(String realm) {
        this.realm = realm;
    }

    static Krb5Debug getDebug() {
        return debug;
    }

    static KdcTryOrder getFailoverPolicy() {
        return KdcTryOrder.TRY_LAST;
    }

    public byte[] send(KrbAsReq req) throws IOException, KrbException {
        return send(req.encode());
    }

    /** The first reply of a KDC that answers; one that does not is marked failed. */
    byte[] send(byte[] req) throws IOException, KrbException {
        String kdcs = Config.getInstance().getKdcList(realm);
        for (String kdc : KdcFailover.orderKdcs(kdcs)) {
            debug.out(9, "sending to " + kdc);
            try {
                byte[] rep = send(kdc, req);
                // Clearing the mark after a success keeps this KDC from being moved back in later
                // orders.
                KdcFailover.unmarkFailed(kdc);
                return rep;
            } catch (IOException e) {
                debug.out(9, kdc + ": " + e);
                KdcFailover.markFailed(kdc);
            }
        }
        // Reached only when every listed KDC threw an IOException, or when the list yields no
        // KDCs.
        throw new KrbException("no KDC of " + realm + " answered (" + kdcs + ")");
    }

    private static byte[] send(String kdc, byte[] req) throws IOException {
        // The last colon splits host from port: "kdc1:750" gives host kdc1 and port 750, and a
        // name with no colon uses port 88.
        int colon = kdc.lastIndexOf(':');
        InetSocketAddress address = new InetSocketAddress(colon < 0 ? kdc : kdc.substring(0, colon), colon < 0 ? 88 : Integer.parseInt(kdc.substring(colon + 1)));
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(TIMEOUT);
            s.connect(address);
            for (int i = 0; i < UDP_TRIES; i++) {
                s.send(new DatagramPacket(req, req.length));
                // The buffer of 65535 bytes is large enough for any UDP datagram, so a reply is
                // never cut short by the buffer.
                DatagramPacket p = new DatagramPacket(new byte[65535], 65535);
                try {
                    s.receive(p);
                } catch (SocketTimeoutException e) {
                    // A timeout resends the same request; after UDP_TRIES timeouts the loop ends
                    // and TCP is tried.
                    continue;
                }
                byte[] rep = Arrays.copyOf(p.getData(), p.getLength());
                DerValue v = new DerValue(rep);
                // KRB_ERR_RESPONSE_TOO_BIG: ask again over TCP
                if (!v.isApplication(30) || new KRBError(v).errorCode != 52)
                    return rep;
                break;
            }
        } catch (IOException | KrbException e) {
            debug.out(9, kdc + " UDP: " + e);
        }
        debug.out(9, "TCP to " + kdc);
        try (Socket s = new Socket()) {
            s.connect(address, TIMEOUT);
            s.setSoTimeout(TIMEOUT);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            // TCP framing is a 4-byte big-endian length followed by the message, and the reply is
            // read the same way.
            out.writeInt(req.length);
            out.write(req);
            out.flush();
            DataInputStream in = new DataInputStream(s.getInputStream());
            // The reply size is taken from the server's length prefix, and readFully blocks until
            // that many bytes arrive or the timeout hits.
            byte[] rep = new byte[in.readInt()];
            in.readFully(rep);
            return rep;
        }
    }
}
