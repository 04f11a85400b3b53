/*
 * Builds, parses and carries the Kerberos messages exchanged while a GSS security context is set
 * up: an AP-REQ request, an AP-REP reply or a KRB-ERROR, each sent as a two-byte token ID followed
 * by its ASN.1 encoding. The token type passed to every constructor sets its role. Type 1 holds
 * the values for an outgoing request and getToken encodes it, building the authenticator and GSS
 * checksum when no AP-REQ was supplied. Type 2 holds received raw bytes, and copyState decodes
 * them by ID into a new type-3 token. The accessors check the state and type first, and
 * parseChecksum fills the flags, channel binding bytes and forwarded credentials that the type-3
 * getters return.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

class Krb5Token2 extends TokenBase {
    /**
     * Checksum type placed in the authenticator so the peer reads its bytes as the GSS checksum
     * layout that computeChecksum writes and parseChecksum reads.
     */
    public static final int GSS_CHECKSUM_TYPE = 0x8003;
    /**
     * Smallest valid checksum: 4-byte length field, 16 channel binding bytes and 4 flag bytes, 4 +
     * 16 + 4 = 24.
     */
    public static final int MIN_CHECKSUM_LENGTH = 24;
    /**
     * Value carried in the checksum's length field; parseChecksum rejects any other value.
     */
    public static final int CHECKSUM_LENGTH = 16;
    static final byte PAD_BYTE = 0;

    /**
     * Each ID is written as the first TOKEN_ID_LENGTH bytes of a token, and copyState matches them
     * to pick the decoder.
     */
    public static final byte[] AP_REQ_TOKEN_ID = { (byte) 0x01, (byte) 0x00 };
    public static final byte[] AP_REP_TOKEN_ID = { (byte) 0x02, (byte) 0x00 };
    public static final byte[] KRB_ERROR_TOKEN_ID = {(byte) 0x03, (byte) 0x00 };


    public static final int TOKEN_ID_LENGTH = 2;

    /** Token states. */
    static final int STATE_NONE = 0;
    /**
     * A request token is either built from credentials or wraps a decoded APReq; the reply and
     * error states each wrap one decoded message.
     */
    static final int STATE_REQUEST = 1;
    static final int STATE_REPLY = 2;
    static final int STATE_ERROR = 3;

    /**
     * At most one of these three is expected to be set, matching the state; getToken and the
     * getters read the one the state names.
     */
    private APRep apRep = null;
    private APReq apReq = null;
    private KRBError krbError = null;

    /**
     * Caller's buffer as given, kept by reference; only rawToken, a private copy, is decoded.
     */
    private byte[] input = null;
    /**
     * Constructors set the state and nothing changes it later; the getters check it before
     * returning a member.
     */
    private int state = STATE_NONE;

    /**
     * Options, credentials, sequence number, channel bindings, flags, forwarded credentials and
     * subkey are inputs for a request built in getToken; contextFlags and forwardedCreds are also
     * filled by parseChecksum.
     */
    private APOptions options = null;

    private int sequenceNumber = 0;
    private ChannelBindingData channelBindings = null;
    /**
     * Set only by parseChecksum, as the 16 channel binding bytes read from a received checksum.
     */
    private byte[] channelBindingBytes = null;
    private int contextFlags = 0;
    private KRBCred forwardedCreds = null;
    /**
     * Set only when getToken builds the AP-REQ itself; stays null for tokens made from an APReq or
     * from raw bytes.
     */
    private Authenticator authenticator = null;
    private Credentials credentials = null;

    /**
     * Two-byte token ID followed by the ASN.1 encoding, as received; copyState splits it.
     */
    private byte[] rawToken = null;

       // Subkey placed in the authenticator
    private EncryptionKey subkey = null;

    /**
     * One of 1, 2 or 3; methods that serve one role throw for the other types.
     */
    private int tokenType;

    private static final String[] messages;

    static {
        // Masked message table, unmasked once at class load
        String[] masked = new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "",
        };
        // Decoded once, so every later message lookup by index reads a ready string.
        messages = new String[masked.length];
        for (int i = 0; i < masked.length; i++) {
            messages[i] = unmask(masked[i]);
        }
    }

    /**
     * Each character is XORed with one of five keys chosen by its position modulo 5, and the
     * result is interned.
     */
    private static String unmask(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 104; break;
                case 1: key = 121; break;
                case 2: key = 84; break;
                case 3: key = 80; break;
                default: key = 78; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Type-1 constructor for an outgoing request: it only stores the inputs, and the AP-REQ is
     * built later by getToken.
     */
    Krb5Token2(int tokenType, APOptions apOptions,
               Credentials clientCreds, int sequenceNumber,
               ChannelBindingData channelBindings, int gssFlags,
               KRBCred forwardedCreds, EncryptionKey subkey) throws GSSException {
        super();
        // token types 1 to 3 are valid
        switch (tokenType) {
            case 1:
            case 2:
            case 3:
                this.tokenType = tokenType;
                break;
            default: {
                // Throws at once, so no field is set for an invalid type.
                I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5Token2.messages[12], new Integer[]{new Integer(tokenType)});
            }
        }
        this.state = STATE_REQUEST;
        this.options = apOptions;
        this.credentials = clientCreds;
        this.sequenceNumber = sequenceNumber;
        this.channelBindings = channelBindings;
        this.contextFlags = gssFlags;
        this.forwardedCreds = forwardedCreds;
        this.subkey = subkey;

    }

    /**
     * Wraps an AP-REQ that is already built or decoded; copyState uses it with type 3 for received
     * requests.
     */
    Krb5Token2(int tokenType, APReq apReq) throws GSSException {
        super();
        switch (tokenType) {
            case 1:
            case 2:
            case 3:
                this.tokenType = tokenType;
                break;
            default: {
                I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5Token2.messages[5], new Integer[]{new Integer(tokenType)});
            }
        }
        this.apReq = apReq;
        this.state = STATE_REQUEST;
    }

    /**
     * Wraps an AP-REP for sending or, with type 3, as decoded by copyState.
     */
    Krb5Token2(int tokenType, APRep apRep) throws GSSException {
        super();
        switch (tokenType) {
            case 1:
            case 2:
            case 3:
                this.tokenType = tokenType;
                break;
            default: {
                I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5Token2.messages[25], new Integer[]{new Integer(tokenType)});
            }
        }
        this.apRep = apRep;
        this.state = STATE_REPLY;
    }

    /**
     * Wraps a KRB-ERROR for sending or, with type 3, as decoded by copyState.
     */
    Krb5Token2(int tokenType, KRBError krbError) throws GSSException {
        super();
        switch (tokenType) {
            case 1:
            case 2:
            case 3:
                this.tokenType = tokenType;
                break;
            default: {
                I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5Token2.messages[17], new Integer[]{new Integer(tokenType)});
            }
        }
        this.krbError = krbError;
        this.state = STATE_ERROR;
    }



    /**
     * Type-2 constructor for a received token; nothing is decoded until copyState is called.
     */
    Krb5Token2(int tokenType, byte[] buf, int offset, int len) throws GSSException {
        super();

        switch (tokenType) {
            case 1:
            case 2:
            case 3:
                this.tokenType = tokenType;
                break;
            default: {
                I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5Token2.messages[16], new Integer[]{new Integer(tokenType)});
            }
        }

        this.input = buf;
        this.rawToken = new byte[len];
        // Copies len bytes from offset, so later changes to the caller's buffer do not reach
        // rawToken; a bad offset or length makes arraycopy throw before any check here.
        System.arraycopy(this.input, offset, this.rawToken, 0, len);

    }






    /**
     * Encodes the token for sending as ID followed by ASN.1 bytes; only type-1 tokens may be
     * encoded.
     */
    @Override
    byte[] getToken() throws GSSException {
        if (this.tokenType != 1) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5Token2.messages[27], new Integer[]{new Integer(this.tokenType)});
        }
        try {
            ByteArrayOutputStream tempBuf = new ByteArrayOutputStream();
            byte[] rawTokenBytes = null;
            byte[] tokenID = null;

            //determine state
            if (this.state == STATE_REQUEST) {

                tokenID = AP_REQ_TOKEN_ID;
                // A supplied APReq is encoded as is; otherwise the authenticator, its encryption
                // and the AP-REQ are built from the stored credentials.
                if (this.apReq != null)
                { rawTokenBytes = apReq.asn1Encode();}
                else {
                    //construct a checksum based on values provided
                    byte[] checksumBytes = computeChecksum();

                    //authenticator
                    KerberosTime ctime = new KerberosTime(true);
                    // The realm comes from the client principal, then from the configured default
                    // realm, then from the server principal if the lookup fails or still yields
                    // null.
                    Realm crealm = this.credentials.getClient().getRealm();
                    try {
                        if (crealm == null) {
                            // fall back to the default realm
                            crealm = new Realm(Config.getInstance().getDefaultRealm());
                        }
                    } catch (RealmException e) {
                        crealm = null;
                    } catch (KrbException e) {
                        crealm = null;
                    }
                    if (crealm == null) {
                        crealm = this.credentials.getServer().getRealm();
                    }
                    // The current time supplies both the microsecond field and the timestamp; the
                    // subkey and sequence number go in as stored, with no further fields.
                    this.authenticator = new Authenticator
                        (crealm,
                         this.credentials.getClient(),
                         new Checksum(checksumBytes, GSS_CHECKSUM_TYPE),
                         ctime.getMicroSeconds(),
                         ctime,
                         this.subkey,
                         new Integer(this.sequenceNumber),
                         null);

                    EncryptedData apReqData = null;
                    EncryptionKey sessionKey = this.credentials.getSessionKey();

                    // The authenticator is encrypted with key usage 11 for every key type.
                    if (EncryptedData.isDesEncType(sessionKey.getEType())) {
                        apReqData = new EncryptedData(sessionKey,authenticator.asn1Encode(), 11);
                    } else {
                        apReqData = new EncryptedData(sessionKey,authenticator.asn1Encode(), 11);
                    }

                    // Kept in apReq, so a second call on this token encodes the same AP-REQ
                    // instead of building a new authenticator.
                    this.apReq = new APReq(this.options, this.credentials.getTicket(), apReqData);
                    rawTokenBytes = apReq.asn1Encode();

                }

            }

            else if (this.state == STATE_REPLY && this.apRep != null) {
                tokenID = AP_REP_TOKEN_ID;
                rawTokenBytes = this.apRep.asn1Encode();
            }
            else if (this.state == STATE_ERROR && this.krbError != null){
                tokenID = KRB_ERROR_TOKEN_ID;
                rawTokenBytes = this.krbError.asn1Encode();
            }
            else {
                // Reached for unknown states and for reply or error states whose message is null;
                // the state is reported in the exception.
                I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5Token2.messages[26],
                                                new Integer[]{new Integer(this.state)});
            }

            // write the tokenID
            tempBuf.write(tokenID, 0, Krb5Token2.TOKEN_ID_LENGTH);
            // write the asn1 encoding
            tempBuf.write(rawTokenBytes, 0, rawTokenBytes.length);

            return tempBuf.toByteArray();

        }catch (GSSException gsse) {
            throw gsse;
        }
        catch (KrbException ke) {
            // The Kerberos return code is passed on as the minor code.
            I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(), Krb5Token2.messages[29], new String[]{ke.toString()});
        }
        catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5Token2.messages[28], new String[]{e.toString()});

        }

        // Java requires a return here because the throwing helper is an ordinary method call.
        return null;



    }


    /**
     * Decodes the raw bytes of a type-2 token into a new type-3 token that holds the matching
     * Kerberos message, leaving this token unchanged.
     */
    @Override
    TokenBase copyState() throws GSSException {

        if (this.tokenType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5Token2.messages[3],
                                            new Integer[]{new Integer(this.tokenType)});
        }

        try {
            byte[] tokenID = new byte[Krb5Token2.TOKEN_ID_LENGTH];

            // The ID precedes the encoding
            System.arraycopy(this.rawToken, 0, tokenID, 0, Krb5Token2.TOKEN_ID_LENGTH);

            // The remaining bytes after the tokenID should be the asn1 encoding
            byte[] asn1Bytes = new byte[this.rawToken.length - Krb5Token2.TOKEN_ID_LENGTH];
            // Everything after the two ID bytes is passed to the decoder; a token shorter than two
            // bytes makes arraycopy throw, which is reported below as a plain failure.
            System.arraycopy(this.rawToken, Krb5Token2.TOKEN_ID_LENGTH, asn1Bytes, 0, asn1Bytes.length);

            //instantiate one of the kerberos pieces based on the token ID
            if (Arrays.equals(tokenID, AP_REQ_TOKEN_ID)) {

                return new Krb5Token2(3, new APReq(asn1Bytes));
            } else if (Arrays.equals(tokenID, AP_REP_TOKEN_ID)) {

                return new Krb5Token2(3, new APRep(asn1Bytes));

            } else if (Arrays.equals(tokenID, KRB_ERROR_TOKEN_ID)) {

                return new Krb5Token2(3, new KRBError(asn1Bytes));

            } else {
                // Unknown IDs are reported as the two bytes in decimal, joined, so 0x04 0x00 reads
                // as "40".
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, Krb5Token2.messages[1],
                                                new String[]{Byte.toString(tokenID[0])
                                                             +Byte.toString(tokenID[1])});
            }


        }
        catch (GSSException gsse) {throw gsse;}
        catch (KrbException ke) {
            I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(), Krb5Token2.messages[2],
                                            new String[]{ke.toString()});
        }
        catch (Exception e) {//catch any other exception and rethrow

            I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5Token2.messages[0],
                                            new String[]{e.toString()});

        }

        return null;


    }


    /**
     * Returns the state set by the constructor; it never changes later.
     */
    int getState() {
        return state;
    }


    /**
     * Returns the reply only in the reply state; in any other state the call throws UNAVAILABLE.
     */
    APRep getAPRep() throws GSSException {
        if (state == STATE_REPLY){
            return apRep;
        }
        else { I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[30],
                                               new Integer[]{new Integer(state)});
        return null; }

    }


    /**
     * Returns the wrapped request in the request state; for a type-1 token it is null until
     * getToken has built it.
     */
    APReq getAPReq() throws GSSException {
        if (state == STATE_REQUEST ){
            return this.apReq ;
        }
        //throw an exception
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[13],
                                       new Integer[]{new Integer(state)});

        return null;

    }


    /**
     * Returns the error only in the error state; in any other state the call throws UNAVAILABLE.
     */
    KRBError getKRBError() throws GSSException {
        if (state == STATE_ERROR ){
            return this.krbError;
        }
        //throw an exception
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[11],
                                       new Integer[]{new Integer(state)});

        return null;

    }


    /**
     * Always throws UNAVAILABLE; tokens are serialised through getToken.
     */
    byte[] getBytes() throws GSSException {
        //shouldn't be called
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[14], new String[]{messages[15]});
        return null;
    }


    /**
     * Lays out the GSS checksum: length field, channel binding bytes (default bytes when none were
     * given), context flags, then, only with forwarded credentials, a two-byte delegation option,
     * two-byte length and the encoded KRBCred.
     */
    private byte[] computeChecksum() throws GSSException {
        try {

            ByteArrayOutputStream checksumBuf = new ByteArrayOutputStream();
            byte[] cbBytes = null;

            //GSS Checksum length field...
            cbBytes = intToBytes(Krb5Token2.CHECKSUM_LENGTH);
            checksumBuf.write(cbBytes, 0, cbBytes.length);

            //channel bindings
            if (this.channelBindings == null){
                cbBytes = ChannelBindingData.defaultBytes();
            }
            else {
                // The bindings are computed before their bytes are read, so getBytes returns the
                // computed value.
                this.channelBindings.compute();
                cbBytes = this.channelBindings.getBytes();
            }
            checksumBuf.write(cbBytes, 0, cbBytes.length);

            //gss flags
            cbBytes = intToBytes(this.contextFlags);
            checksumBuf.write(cbBytes, 0, cbBytes.length);

            if (forwardedCreds != null){
                cbBytes = intToBytes(1, 2); //delegation option 1, two bytes
                checksumBuf.write(cbBytes, 0, cbBytes.length);

                cbBytes = this.forwardedCreds.asn1Encode();
                // The length is written in two bytes, so an encoding longer than two bytes can
                // hold does not fit in this field.
                checksumBuf.write(intToBytes(cbBytes.length, 2), 0, 2); //length 2
                checksumBuf.write(cbBytes, 0, cbBytes.length);
                } //if forwarded present

            return checksumBuf.toByteArray();
        }
        catch (GSSException gsse) { throw gsse; }
        catch (KrbException ke) {
            I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(), Krb5Token2.messages[8],
                                            new String[]{ke.toString()});
        }
        catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5Token2.messages[9],
                                            new String[]{e.toString()});
        }
        return null;


    }


    /**
     * Reads a received GSS checksum into contextFlags, channelBindingBytes and forwardedCreds,
     * which the type-3 getters return; it checks neither state nor type, so it must run before
     * those getters are used.
     */
    void parseChecksum(byte[] input) throws GSSException {

        //checksum field is of inappropriate length
        if (input.length < Krb5Token2.MIN_CHECKSUM_LENGTH) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, Krb5Token2.messages[23],
                                            new Integer[]{new Integer(input.length),
                                                          new Integer(Krb5Token2.MIN_CHECKSUM_LENGTH)});
        }


        try {

            int index = 0;

            //extract the length of the checksum field and compare it to the known length

            int gssChecksumLength = readIntLe(input);
            if (gssChecksumLength != Krb5Token2.CHECKSUM_LENGTH)
            {
                throw new GSSException (GSSException.DEFECTIVE_TOKEN, 0, Krb5Token2.messages[18]
                                        + gssChecksumLength + Krb5Token2.messages[21]
                                        + Krb5Token2.CHECKSUM_LENGTH);
            }
            index += 4;

            //save the channel binding hash
            this.channelBindingBytes = new byte[gssChecksumLength];
            System.arraycopy(input, index, channelBindingBytes, 0, gssChecksumLength);
            index += channelBindingBytes.length;

            // GSS flags (32 bits)
            byte[] flagBytes = new byte[4];
            System.arraycopy(input, index, flagBytes, 0, flagBytes.length);
            this.contextFlags = readIntLe(flagBytes);
            index += 4;

            // Exactly 24 bytes means no delegation field, so forwardedCreds keeps its current
            // value.
            if (input.length == Krb5Token2.MIN_CHECKSUM_LENGTH){
                return;
            }

            //parse delegate field -- may not be present...
            if (input.length < MIN_CHECKSUM_LENGTH + 4)
            {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, Krb5Token2.messages[22],
                                                new Integer[]{ new Integer(input.length),
                                                               new Integer(MIN_CHECKSUM_LENGTH + 4) });
            }

            //skip the delegation option field
            index += 2;

            byte fldLengthBytes[] = new byte[2];
            System.arraycopy(input, index, fldLengthBytes, 0, fldLengthBytes.length);
            int fldLength = readIntLeN(fldLengthBytes, 2);

            index += 2;
            // The credentials must fill the rest exactly: with 128 bytes in all, the stored length
            // must be 128 - 24 - 4 = 100.
            if (fldLength != input.length - MIN_CHECKSUM_LENGTH - 4) //-4 for the option and length fields
            {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, Krb5Token2.messages[20],
                                                new Integer[]{ new Integer(fldLength),
                                                               new Integer(input.length - MIN_CHECKSUM_LENGTH - 4) });
            }

            byte[] encCreds = new byte[fldLength];
            System.arraycopy(input, index, encCreds, 0, encCreds.length);
            // Decoding failures here surface as KrbException and are mapped to FAILURE with the
            // Kerberos return code.
            this.forwardedCreds = new KRBCred(encCreds);



        }
        catch (GSSException gsse) { throw gsse; }
        catch (KrbException ke) {
            I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(), Krb5Token2.messages[24], new String[]{ke.toString()});
        }
        catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5Token2.messages[19], new String[]{e.toString()});
        }


    }

    /**
     * Only request-state tokens qualify; see the authenticator field for when this is null.
     */
    Authenticator getAuthenticator() throws GSSException {

        if (this.state != Krb5Token2.STATE_REQUEST){
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[4],
                                            new Integer[]{new Integer(state)});
            }

        return this.authenticator;
    }


    /**
     * Only type-3 request tokens qualify; the value is 0 until parseChecksum has run on that
     * token.
     */
    int getContextFlags() throws GSSException {
        if (state != Krb5Token2.STATE_REQUEST || tokenType != 3){
             I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, Krb5Token2.messages[7],
                                             new Integer[]{new Integer(state),
                                                           new Integer(tokenType)});
        }

        return contextFlags;
    }


    /**
     * Returns null when parseChecksum found no delegation field or has not run.
     */
    KRBCred getForwardedCreds() throws GSSException {
        if (state != Krb5Token2.STATE_REQUEST || tokenType != 3){
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, Krb5Token2.messages[6],
                                            new Integer[]{new Integer(state),
                                                          new Integer(tokenType)});
        }

        return this.forwardedCreds;
    }


    /**
     * Returns null until parseChecksum has stored the bytes read from the checksum.
     */
    byte[] getChannelBindingBytes() throws GSSException {
        if (this.state != Krb5Token2.STATE_REQUEST || this.tokenType != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, Krb5Token2.messages[10],
                                            new Integer[]{new Integer(state),
                                                          new Integer(tokenType)});

        }
        return this.channelBindingBytes;


    }


}
