/*
 * Builds and checks wrap tokens, with a mode field deciding which operations are allowed: getToken
 * works only in mic mode, copyState only in wrap mode, and decrypt and getEncoded only in data
 * mode. In wrap mode, copyState strips the framing from the stored buffer. parseToken then reads
 * the header, rejects unsupported algorithm types, decrypts the sequence number with the received
 * checksum and returns a new data-mode token. That token's decrypt recomputes the checksum over
 * the header and caller data and compares it with the received one. setBuffer validates and stores
 * the byte range that every mode works on.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken
        extends Krb5MessageToken
{

    /** Messages, stored XOR-encoded. */
    static private final String[] messages;

    /**
     * Decodes every message once when the class loads; the exceptions and debug lines below pick
     * them by position.
     */
    static
    {
        String[] encoded = {
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        messages = new String[encoded.length];
        for(int i = 0; i < encoded.length; i++)
            messages[i] = decode(encoded[i]);
    }

    /** Reverse the XOR encoding of a message. */
    private static String decode(String s)
    {
        // Each character is XORed with a key chosen by its position modulo 5, so positions 0, 5
        // and 10 share a key. XOR with the same key reverses itself, and the result is interned.
        char[] chars = s.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch(i % 5)
            {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 3;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }


    /**
     * The bytes used to generate the WrapToken's data.
     */
    private byte[] buffer;
    /**
     * After setBuffer completes this is always 0, since a partial range is copied into a fresh
     * array.
     */
    private int offset;
    private int length;

    /**
     * Copy of the buffer, kept in accept mode.
     */
    private byte[] mic;


    /** Codebase debugging interface. */
    private Debug debug = new Debug();


    /** Creation constructor. */
    protected WrapToken(int mode, byte[] buffer, int offset, int length,
            MessageProp prop, int seqNumber, boolean initiator,
            EncryptionKey key, Context context) throws GSSException
    {
        super(mode, prop, seqNumber, initiator, key, context);
        setBuffer(buffer, offset, length);
    }


    /** Deferred creation constructor. */
    protected WrapToken(int mode, MessageProp prop, int seqNumber,
            boolean initiator, EncryptionKey key, Context context) throws GSSException
    {
        super(mode, prop, seqNumber, initiator, key, context);
    }

    /** Acceptance constructor: the received checksum goes to the data field, the header octets to the checksum field. */
    private WrapToken(int mode, byte[] buffer, int offset, int length, MessageProp prop,
            int seqNumber, boolean initiator, EncryptionKey key, byte[] checksum,
            byte[] header, Context context) throws GSSException
    {
        super(mode, prop, seqNumber, initiator, key, checksum, header, context);
        setBuffer(buffer, offset, length);
    }


    /** Sanity check the fields and make local copies. */
    void setBuffer(byte[] buffer, int offset, int len) throws GSSException
    {
        // A null buffer is rejected outright, and a range covering exactly the whole array is kept
        // without copying.
        if(buffer == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0]);
        else if(offset != 0 || (buffer.length - offset) != len) //Must be an entire buffer.
        {
            // For example, a 10-byte buffer with offset 2 leaves 8 bytes, so a length of 5 copies
            // bytes 2 to 6 into a new array, while a length of 9 raises a failure.
            if((buffer.length - offset) < len)
            {
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1],
                        new Integer[] {new Integer(buffer.length), new Integer(offset),
                        new Integer(len)});
            }

            byte[] _buffer = new byte[len];
            System.arraycopy(buffer, offset, _buffer, 0, len);
            buffer = _buffer;
            offset = 0;
        }

        this.buffer = buffer;
        this.offset = offset;
        this.length = len;

        //Keep a copy for getEncoded().
        if(mode == modeData)
        {
            // In data mode the bytes are also copied into mic, which getEncoded later returns.
            mic = new byte[length];
            System.arraycopy(buffer, offset, mic, 0, length);
        }
    }


    /** Generate the WrapToken's data and return the bytes. */
    @Override
    byte[] getToken() throws GSSException
    {
        // Only mic-mode tokens produce output; any other mode raises UNAVAILABLE with the mode as
        // a parameter.
        if(mode != modeMic)
        {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[4],
                    new Integer[] {new Integer(mode)});
        }

        try
        {
            if(debug.on(6))
            {
                debug.out(6, messages[2]
                        +length+messages[6]+offset+messages[3]);
                debug.out(6, buffer);
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            //Kerb Header.
            byte[] header = buildHeader();
            out.write(header);

            //The checksum is built from the header and the user data.
            DesChecksumToken checksum = new DesChecksumToken(header,
                    buffer, key, algorithm.getType(), true);
            // The checksum must exist before the sequence number is encrypted, because it is an
            // input to that encryption, and parseToken decrypts with the received checksum in the
            // same way.
            byte[] cksumToken = checksum.generateToken();
            byte[] encryptedSequenceNumber = new SeqNumberCipher().encryptSequence(this.sequenceNumber, initiator,
                    cksumToken, key);
            // The body order is header, then encrypted sequence number, then checksum;
            // wrapMechToken adds the outer framing.
            out.write(encryptedSequenceNumber);
            out.write(cksumToken);

            return wrapMechToken(out.toByteArray());
        }
        catch(GSSException e)
        {
            // GSS errors pass through unchanged, while any other exception, such as one from
            // writing the stream, becomes a FAILURE carrying its text.
            throw e;
        }
        catch(Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[5],
                    new String[] {e.toString()});
            return null;
        }
    }


    /** Parse a buffer into tokens and build a new copy of this token. */
    @Override
    TokenBase copyState() throws GSSException
    {
        if(mode != modeWrap)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[10], new Integer[]
            {new Integer(mode)});
        }

        if(debug.on(10))
        {
            debug.out(10, messages[9]
                    +length+messages[12]+offset+messages[11]);
            debug.out(10, buffer);
        }

        // The framing is stripped from the stored range before parsing, the reverse of the
        // wrapMechToken call in getToken.
        return parseToken(extractMechToken(buffer, offset, length));
    }


    /** Parse a buffer into tokens. */
    protected TokenBase parseToken(byte[] mechToken) throws GSSException
    {
        try
        {
            ParsedHeader parsedHeader = parseHeader(mechToken);

            int type = parsedHeader.getAlgorithmType();
            // Only algorithm types 2 and 5 are accepted; any other type raises BAD_QOP naming it.
            if(!(type == 2 || type == 5))
            {
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[15],
                        new Integer[] {new Integer(type)});
            }

            //Decrypt the sequence number.
            int sequenceNumber = new SeqNumberCipher().decryptSequence(parsedHeader.getEncryptedSequenceNumber(),
                    initiator, parsedHeader.getChecksum(), key);

            // The new token is in data mode and keeps this token's buffer, so its mic copy holds
            // the whole received token. The received checksum and header go to the acceptance
            // constructor, and the context argument comes from selectAlgorithm for the parsed
            // type.
            return new WrapToken(modeData, this.buffer, offset, length, new MessageProp(false), sequenceNumber, initiator, key, parsedHeader.getChecksum(),
                    parsedHeader.getHeader(), selectAlgorithm(type, key));
        }
        catch(GSSException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[14],
                    new String[] {e.toString()});
            return null;
        }
    }


    /** Verify the data. */
    @Override
    void decrypt(byte[] data, int offset, int length) throws GSSException
    {
        if(mode != modeData)
        {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[7],
                    new Integer[] {new Integer(mode)});
        }

        // The caller's range is copied so that the checksum is computed over exactly those bytes.
        byte[] bytes = new byte[length];
        System.arraycopy(data, offset, bytes, 0, length);
        // As set up by the acceptance constructor, this.checksum holds the received header and
        // this.data holds the received checksum. The checksum is therefore rebuilt from the header
        // and caller data and compared with what arrived, and a mismatch raises BAD_MIC.
        DesChecksumToken checksum = new DesChecksumToken(this.checksum, bytes,
                this.key, algorithm.getType(), true).buildToken();

        if(!checksum.verify(this.data))
        {
            I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[8]);
        }
    }


    /** Return the copy of the token bytes. */
    @Override
    byte[] getEncoded() throws GSSException
    {
        // Returns the mic array itself rather than a new copy, so callers share it.
        if(mode == modeData)
            return mic;

        // Any mode other than data has no encoded bytes and raises UNAVAILABLE.
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[13], new Integer[]
        {new Integer(mode)});
        return null;
    }
}
