/*
 * Builds a Kerberos AS request from an optional client key, options, principals, times, encryption
 * types and addresses, and holds the result for encoding. The constructor rejects disallowed
 * options, drops times whose enabling options are unset, and adds an encrypted-timestamp
 * pre-authentication entry when a key is given. It then fills defaults for addresses, server name
 * and end time and assembles the request body with a fresh nonce. encode and getAsReq expose the
 * finished request. Debug and error text comes from a twelve-entry string table decoded once in
 * the static initializer.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.PAEncTSEnc;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;

public class KrbAsReq {

    /**
     * Set only by the constructor; encode and getAsReq read it.
     */
    private ASReq asReq;
    
	private static final String[] strings;

	static {
        String[] ss = new String[12];
        String[] ss1 = ss;
        int i = 0;
        String s = "";
        // j steps from -1 through 10, filling slots 0 to 11 in order; state 10 stores the twelfth
        // entry and leaves the loop.
        int j = -1;
        String s1;
        decode:
        for(;;) {
            // XOR-decodes each entry of the string table
            char ac1[] = s.toCharArray();
            int l1 = ac1.length;
            int k = 0;
            if(l1>0)do {
                char c3 = ac1[k];
                char c8;
                switch(k % 5) {
                case 0: // '\0'
                    c8 = 'R';
                    break;

                case 1: // '\001'
                    c8 = ']';
                    break;

                case 2: // '\002'
                    c8 = '+';
                    break;

                case 3: // '\003'
                    c8 = '^';
                    break;

                default:
                    c8 = '>';
                    break;
                }
                ac1[k] = (char)(c3 ^ c8);
                k++;
            } while(k < l1);

            s1 = (new String(ac1)).intern();
            switch(j) {
            default:
                ss1[i] = s1;
                ss1 = ss;
                i = 1;
                s = "";
                j = 0;
                break;

            case 0: // '\0'
                ss1[i] = s1;
                ss1 = ss;
                i = 2;
                s = "";
                j = 1;
                break;

            case 1: // '\001'
                ss1[i] = s1;
                ss1 = ss;
                i = 3;
                s = "";
                j = 2;
                break;

            case 2: // '\002'
                ss1[i] = s1;
                ss1 = ss;
                i = 4;
                s = "";
                j = 3;
                break;

            case 3: // '\003'
                ss1[i] = s1;
                ss1 = ss;
                i = 5;
                s = "";
                j = 4;
                break;

            case 4: // '\004'
                ss1[i] = s1;
                ss1 = ss;
                i = 6;
                s = "";
                j = 5;
                break;

            case 5: // '\005'
                ss1[i] = s1;
                ss1 = ss;
                i = 7;
                s = "";
                j = 6;
                break;

            case 6: // '\006'
                ss1[i] = s1;
                ss1 = ss;
                i = 8;
                s = "";
                j = 7;
                break;

            case 7: // '\007'
                ss1[i] = s1;
                ss1 = ss;
                i = 9;
                s = "";
                j = 8;
                break;

            case 8: // '\b'
                ss1[i] = s1;
                ss1 = ss;
                i = 10;
                s = "";
                j = 9;
                break;

            case 9: // '\t'
                ss1[i] = s1;
                ss1 = ss;
                i = 11;
                s = "";
                j = 10;
                break;

            case 10: // '\n'
                ss1[i] = s1;
                break decode;
            }
        }
        strings = ss;
    }

    public KrbAsReq(EncryptionKey encryptionkey, KDCOptions kdcoptions, PrincipalName cname, PrincipalName sname, KerberosTime from, KerberosTime till, KerberosTime rtime, int eTypes[], 
            HostAddresses hostaddresses) throws KrbException, IOException {
    	// The debug prefix includes the current thread name, so output shows which thread built
    	// the request.
    	Krb5Debug d = new Krb5Debug( strings[7] + Thread.currentThread().getName() + strings[11]);
        PAData apadata[] = null;
        // A null options argument becomes a default KDCOptions, so the option checks below never
        // see null.
        if(kdcoptions == null)
            kdcoptions = new KDCOptions();
        // Options 2, 4, 28, 30 and 31 are rejected for an AS request
        if(kdcoptions.get(2) || kdcoptions.get(4) || kdcoptions.get(28) || kdcoptions.get(30) || kdcoptions.get(31)) {
            // One fragment is appended per offending option, so with options 2 and 30 set both are
            // listed before the request is refused with error 101.
            d.out(4, strings[9] + (kdcoptions.get(2) ? strings[8] : "") + (kdcoptions.get(4) ? strings[1] : "")
                    + (kdcoptions.get(28) ? strings[3] : "") + (kdcoptions.get(30) ? strings[2] : "")
                    + (kdcoptions.get(31) ? strings[4] : ""));
        	throw new KrbException(101);
        }
        // A start time is kept only when option 6 is set and a renew-till time only when option 8
        // is set; otherwise they are dropped rather than rejected.
        if(from != null && !kdcoptions.get(6))
            from = null;
        if(rtime != null && !kdcoptions.get(8))
            rtime = null;
        if(encryptionkey != null)
        {
            d.out(4, strings[6]);
            // The timestamp is encoded, encrypted under the given key with key usage 1, and
            // wrapped as PAData type 2, the Kerberos encrypted-timestamp values; without a key the
            // request carries no pre-authentication.
            byte timestamp[] = (new PAEncTSEnc()).asn1Encode();
            EncryptedData encryptedTimestamp = new EncryptedData(encryptionkey, timestamp, 1);
            apadata = new PAData[1];
            apadata[0] = new PAData(2, encryptedTimestamp.asn1Encode());
        }
        // The client realm is also sent as the request realm and used for the default server name,
        // so a client name without one is rejected with error 601.
        if(cname.getRealm() == null)
            throw new RealmException(601, strings[5]);
        d.out(4, strings[10]);
        // With no addresses given, local addresses are used only when the configuration enables
        // them; otherwise the request has no address list.
        if(hostaddresses == null)
            if(Config.getInstance().useAddresses())
                hostaddresses = HostAddresses.getLocalAddresses();
            else
                hostaddresses = null;
        if(sname == null)
            sname = new PrincipalName(strings[0] + cname.getRealmAsString(), 2);
        // A missing end time becomes KerberosTime(0L), so the body always carries an end time.
        if(till == null)
            till = new KerberosTime(0L);
        // Each request gets a fresh nonce from Nonce.value().
        KDCReqBody kdcreqbody = new KDCReqBody(kdcoptions, cname, cname.getRealm(), sname, from, till, rtime, Nonce.value(), eTypes, hostaddresses, null, null);
        asReq = new ASReq(apadata, kdcreqbody);
    }

    byte[] encode() throws IOException, Asn1Exception {
        return asReq.asn1Encode();
    }

    ASReq getAsReq() {
        return asReq;
    }

}
