/*
 * Creates and parses tokens that have a 16-byte header and are tied to a Kerberos encryption key.
 * The create factories pick a concrete subclass from the key's encryption type (17 or 18), reading
 * either from a buffer or from a stream, and reject any other type with BAD_QOP. Constructors
 * check the token type, key and message properties, then store them in protected fields that
 * buildHeader, writeTo and parseToken read. parseToken also overwrites the flags field with the
 * byte it reads, so a later buildHeader on the same object writes that byte. Checksums come from
 * computeChecksum, which by default builds an AES checksum token.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Base class for tokens with a 16 byte header followed by a checksum whose
 * length depends on the encryption type of the key.
 * 
 * The factory methods pick the implementation for encryption types 17 and 18.
 */
abstract class WrapToken2 extends TokenBase
{

    /**
     * Two-byte identifier at the start of every header; parseToken rejects a token whose first two
     * bytes differ.
     */
    protected static final byte TOK_ID[] = {
        4, 4
    };
    /**
     * One zero byte by default, so the header offsets in buildHeader hold; replaced by a non-null
     * constructor argument or by parseToken.
     */
    protected byte flags[] = {
        0
    };
    /**
     * Five 0xFF bytes written right after the flags byte; parseToken skips over them without
     * checking them.
     */
    protected static final byte filler[] = {
        -1, -1, -1, -1, -1
    };
    protected int sequenceNumber;
    protected MessageProp messageProp;
    protected boolean initiator = true;
    /**
     * checksum and header are set only by the second constructor and stay null otherwise.
     */
    protected byte checksum[] = null;
    protected byte header[] = null;
    /**
     * Always 1, 2 or 3 once construction succeeds.
     */
    protected int tokenType;
    /**
     * Filled once by the static initializer; code below picks entries by index, so the order of
     * the entries matters.
     */
    private static final String messages[];

    static WrapToken2 create(int tokenType, byte data[], int offset, int length, MessageProp messageProp, int sequenceNumber, boolean initiator, EncryptionKey key, 
            byte flags[])
        throws GSSException
    {
        WrapToken2 returnValue = null;
        int alg = key.getEType();
        try
        {
            // Type 17 maps to KrbWrapToken and 18 to WrapToken3; the default leaves returnValue
            // null, which triggers the BAD_QOP error below.
            switch (alg)
            {
            default:
                break;

            case 17:
                returnValue = new KrbWrapToken(tokenType, data, offset, length, messageProp, sequenceNumber, initiator, key, flags);
                break;

            case 18:
                returnValue = new WrapToken3(tokenType, data, offset, length, messageProp, sequenceNumber, initiator, key, flags);
                break;
            }   
        }
        catch (GSSException e)
        {
            throw e;
        }
        if (returnValue == null)
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[14],
                new Integer[] {
                new Integer(alg)
            });
        return returnValue;
    }

    /**
     * Stream counterpart of the buffer factory, with the same etype rule: 17 gives
     * KrbStreamWrapToken, 18 gives StreamWrapToken2, anything else fails with BAD_QOP.
     */
    static WrapToken2 create
        (int tokenType, InputStream in, MessageProp messageProp, int sequenceNumber, boolean initiator, EncryptionKey key, byte flags[])
        throws GSSException
    {
        WrapToken2 returnValue = null;
        int alg = key.getEType();
        try
        {
            switch (alg)
            {
            default:
                break;

            case 17:
                returnValue = new KrbStreamWrapToken(tokenType, in, messageProp, sequenceNumber, initiator, key, flags);
                break;

            case 18:
                returnValue = new StreamWrapToken2(tokenType, in, messageProp, sequenceNumber, initiator, key, flags);
                break;
            }
        }
        catch (GSSException e)
        {
            throw e;
        }
        if (returnValue == null)
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[16],
                new Integer[] {
                new Integer(alg)
            });
        return returnValue;
    }

    protected WrapToken2(int tokenType, MessageProp messageProp, int sequenceNumber, boolean initiator, EncryptionKey key, byte flags[])
        throws GSSException
    {
        try
        {
            // Any type outside 1 to 3 fails before the key or message properties are looked at.
            if (tokenType != 1 && tokenType != 2 && tokenType != 3)
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1],
                    new Integer[] {
                    new Integer(tokenType)
                });
            else
                this.tokenType = tokenType;
        }
        catch (GSSException e)
        {
            throw e;
        }


        if (key == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[3]);

        if (messageProp == null)
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[2]);

        this.messageProp = messageProp;
        this.sequenceNumber = sequenceNumber;
        this.initiator = initiator;
        this.key = key;
        // The caller's array is kept by reference; with null the default single zero byte stays.
        if (flags != null)
            this.flags = flags;
    }

    protected WrapToken2(int tokenType, MessageProp messageProp, int sequenceNumber, boolean initiator, EncryptionKey key, 
            byte checksum[], byte header[], byte flags[])
        throws GSSException
    {
        // Checks and assigns the common fields first; checksum and header are kept as given,
        // including null.
        this(tokenType, messageProp, sequenceNumber, initiator, key, flags);
        this.checksum = checksum;
        this.header = header;
    }

    // Header layout: token id, flags, filler, then the big-endian sequence number.
    protected byte[] buildHeader()
        throws GSSException
    {
        // Assuming one flags byte: TOK_ID fills bytes 0-1, flags byte 2 and filler bytes 3-7, so
        // pos is 8 at the copy below.
        byte header[] = new byte[16];
        int pos = 0;
        System.arraycopy(TOK_ID, 0, header, pos, TOK_ID.length);
        pos += TOK_ID.length;
        System.arraycopy(flags, 0, header, pos, flags.length);
        pos += flags.length;
        System.arraycopy(filler, 0, header, pos, filler.length);
        pos += filler.length;
        byte tmp[] = new byte[4];
        writeIntBe(sequenceNumber, tmp);
        // The copy goes to pos + 4, so bytes 8-11 stay zero and the sequence number fills bytes
        // 12-15; e.g. sequence 1 gives byte 15 = 1.
        System.arraycopy(tmp, 0, header, pos + 4, tmp.length);
        pos += tmp.length;
        return header;
    }

    protected void writeTo(ByteArrayOutputStream os)
        throws GSSException
    {
        // A null stream fails as an illegal argument before any header is built.
        if (os == null)
            I18NException.throwIllegalArgumentException(messages[0]);
        byte header[] = buildHeader();
        os.write(header, 0, header.length);
    }

    protected ParsedToken parseToken(byte token[])
        throws Exception
    {
        byte header[] = new byte[16];
        int pos = 0;
        // The whole 16-byte header is kept for the returned ParsedToken; a token shorter than 16
        // bytes makes this copy throw.
        System.arraycopy(token, pos, header, pos, 16);
        byte tmp[] = new byte[TOK_ID.length];
        try
        {
            System.arraycopy(token, pos, tmp, 0, TOK_ID.length);
            if (!Arrays.equals(tmp, TOK_ID))
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[12]);
        }
        catch (Exception e)
        {
            throw e;
        }
        pos += TOK_ID.length;
        tmp = new byte[1];
        System.arraycopy(token, pos, tmp, 0, 1);
        pos += 1;
        // The parsed flags byte replaces this object's flags, so it changes what buildHeader
        // writes next.
        flags = tmp;
        // Skipping the five filler bytes moves pos from 3 to 8, the start of the eight-byte
        // sequence field.
        pos += filler.length;
        tmp = new byte[8];
        System.arraycopy(token, pos, tmp, 0, 8);
        pos += 8;
        int checksumLen = 0;
        int alg = key.getEType();
        // Etypes 17 and 18 both take a 12-byte checksum; any other etype takes 8.
        if (alg == 17)
            checksumLen = 12;
        else
        if (alg == 18)
            checksumLen = 12;
        else
            checksumLen = 8;
        try
        {
            // With pos at 16, an etype 18 token needs at least 28 bytes; a shorter one fails here.
            if (pos + checksumLen > token.length)
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[11]);
        }
        catch (Exception e)
        {
            throw e;
        }
        byte cksum[] = new byte[checksumLen];
        System.arraycopy(token, pos, cksum, 0, checksumLen);
        pos += checksumLen;
        // The last argument is passed as null and any bytes after the checksum are ignored.
        return new ParsedToken(alg, header, tmp, cksum, flags, null);
    }

    // Only available for tokens of type 3.
    byte[] getChecksum()
        throws GSSException
    {
        // Other token types fail with UNAVAILABLE, showing the type they had.
        if (tokenType == 3)
            return checksum;
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[15],
            new Integer[] {
            new Integer(tokenType)
        });
        return null;
    }

    // An RFC 4121 token has no GSS framing: the stream holds the token alone.
    static byte[] readRawToken(InputStream in)
        throws GSSException
    {
        try
        {
            // Reads until end of stream, so the call blocks until the sender closes the stream.
            return in.readAllBytes();
        }
        catch (IOException e)
        {
            // Read failures are reported as a defective token carrying the IOException text.
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[11], new String[] { e.toString() });
            return null;
        }
    }

    int getSequenceNumber()
    {
        return sequenceNumber;
    }

    MessageProp getMessageProp()
    {
        return messageProp;
    }

    // Only available for tokens of type 3.
    byte[] getHeader()
        throws GSSException
    {
        // Other token types fail with UNAVAILABLE, like getChecksum.
        if (tokenType == 3)
            return header;
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[13],
            new Integer[] {
            new Integer(tokenType)
        });
        return null;
    }

    /**
     * The concrete classes the factories return supply feed and finish.
     */
    abstract byte[] finish()
        throws GSSException;

    abstract void feed(byte buf[], int offset, int length)
        throws GSSException;

    /**
     * Subclasses can override this hook; the default forwards every argument unchanged.
     */
    protected byte[] computeChecksum(byte header[], byte body[], EncryptionKey key, int usage, boolean cts)
        throws GSSException
    {
        return computeKrbChecksum(header, body, key, usage, cts);
    }

    protected byte[] computeKrbChecksum(byte header[], byte body[], EncryptionKey key, int usage, boolean cts)
        throws GSSException
    {
        // The cts flag and the key usage number go straight to AesChecksumToken, which produces
        // the checksum bytes.
        AesChecksumToken token = new AesChecksumToken(header, body, key, cts, usage);
        byte cs[] = token.generateToken();
        // At debug level 10 the thread name, header, body, checksum and usage are logged before
        // the result is returned.
        if (debug.on(10))
        {
            debug.out(10, messages[10] + Thread.currentThread().getName() + messages[7]);
            debug.out(10, messages[4]);
            debug.out(10, header);
            debug.out(10, messages[9]);
            debug.out(10, body);
            debug.out(10, messages[6]);
            debug.out(10, cs);
            debug.out(10, messages[8] + usage);
            debug.out(10, messages[5]);
        }
        return cs;
    }

    static 
    {
        // Each entry must stay at its index, since the throws and debug calls above read messages
        // by position.
        String encoded[] = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", ""
        };
        String ms[] = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++)
        {
            char a[] = encoded[n].toCharArray();
            // Each character is masked with a repeating five-character key.
            for (int i = 0; i < a.length; i++)
            {
                char mask;
                // The mask cycles with the character position, so position 5 reuses the mask of
                // position 0.
                switch (i % 5)
                {
                case 0:
                    mask = 'R';
                    break;

                case 1:
                    mask = '\f';
                    break;

                case 2:
                    mask = '|';
                    break;

                case 3:
                    mask = 'Y';
                    break;

                default:
                    mask = '\023';
                    break;
                }
                // XOR with the same mask undoes itself, so the stored text comes back in one pass.
                a[i] = (char)(a[i] ^ mask);
            }
            // Interning lets equal messages share a single String instance.
            ms[n] = (new String(a)).intern();
        }
        messages = ms;
    }
}
