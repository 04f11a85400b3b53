/*
 * Holds one DER element as a one-byte tag and its contents, and converts between that form and
 * bytes. The stream constructor parses the tag, a definite length and the contents. DerInputStream
 * uses it to read elements one at a time, and DerOutputStream uses toByteArray to write them. The
 * typed getters check the tag before decoding the contents, and explicit() opens a tagged wrapper
 * to reach the value inside.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * One DER encoded value (tag, length, contents), as RFC 4120 uses them.
 */
public class DerValue {

    public static final byte tag_Integer = 0x02;
    public static final byte tag_BitString = 0x03;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_GeneralizedTime = 0x18;
    public static final byte tag_GeneralString = 0x1B;
    public static final byte tag_Sequence = 0x30;

    /**
     * Only single-byte tags are read. The tag is stored as a signed byte, so comparisons with int
     * tag values mask it with 0xff.
     */
    public final byte tag;

    /**
     * The contents only, without tag or length. The constructor keeps the given array rather than
     * copying it.
     */
    public final byte[] data;

    public DerValue(byte tag, byte[] data) {
        this.tag = tag;
        this.data = data;
    }

    public DerValue(byte[] encoding) throws IOException {
        this(new java.io.ByteArrayInputStream(encoding));
    }

    public DerValue(InputStream in) throws IOException {
        int t = in.read();
        if (t < 0)
            throw new IOException("DER: end of data");
        tag = (byte) t;
        int len = in.read();
        if (len < 0)
            throw new IOException("DER: end of data");
        // In the long form, the low seven bits give the number of length bytes that follow, at
        // most four; for example, 82 01 2C means 300.
        if (len > 0x80) {
            int n = len & 0x7f;
            if (n > 4)
                throw new IOException("DER: length too long");
            len = 0;
            for (int i = 0; i < n; i++) {
                int b = in.read();
                if (b < 0)
                    throw new IOException("DER: end of data");
                len = (len << 8) | b;
            }
        } else if (len == 0x80) {
            // A lone 0x80 is the indefinite length, which this reader refuses.
            throw new IOException("DER: indefinite length");
        }
        // Four length bytes can set the top bit and make len negative, which is rejected here.
        if (len < 0)
            throw new IOException("DER: bad length");
        // readNBytes stops early at end of input, so a short result means the stated length runs
        // past the available data.
        data = in.readNBytes(len);
        if (data.length != len)
            throw new IOException("DER: value shorter than its length");
    }

    /** True for the context-specific constructed tag [n]. */
    public boolean isContextSpecific(int n) {
        // Masking with 0xff turns the signed byte into 0 to 255 before comparing it with 0xA0 | n.
        return (tag & 0xff) == (0xa0 | n);
    }

    /** True for the application constructed tag [APPLICATION n]. */
    public boolean isApplication(int n) {
        return (tag & 0xff) == (0x60 | n);
    }

    /** The value inside an explicit tag such as [n] or [APPLICATION n]. */
    public DerValue explicit() throws IOException {
        // Parses data as one element; any bytes after that first element are never read.
        return new DerValue(data);
    }

    /** Reads the elements of a SEQUENCE (or of the contents of any constructed value). */
    public DerInputStream getData() {
        return new DerInputStream(data);
    }

    private void expect(byte t) throws IOException {
        if (tag != t)
            throw new IOException("DER: tag " + (tag & 0xff) + " where " + (t & 0xff) + " was expected");
    }

    public int getInteger() throws IOException {
        BigInteger b = getBigInteger();
        // Values needing more than 32 bits are refused; intValue then keeps the low 32 bits.
        if (b.bitLength() > 32)
            throw new IOException("DER: integer too large");
        return b.intValue();
    }

    public BigInteger getBigInteger() throws IOException {
        expect(tag_Integer);
        // An empty integer is refused here because BigInteger throws on a zero-length array.
        if (data.length == 0)
            throw new IOException("DER: empty integer");
        return new BigInteger(data);
    }

    public byte[] getOctetString() throws IOException {
        expect(tag_OctetString);
        // Returns a copy, so callers cannot change this value's contents.
        return data.clone();
    }

    /** The bits of a BIT STRING, without its unused-bits octet. */
    public byte[] getBitString() throws IOException {
        expect(tag_BitString);
        if (data.length == 0)
            throw new IOException("DER: empty bit string");
        // The first byte, the unused-bits count, is dropped but not applied, so any padding bits
        // in the last byte are returned unchanged.
        byte[] b = new byte[data.length - 1];
        System.arraycopy(data, 1, b, 0, b.length);
        return b;
    }

    /** KerberosString: GeneralString, also read as IA5String or UTF8String. */
    public String getGeneralString() throws IOException {
        // 0x16 is IA5String and 0x0C is UTF8String; all three are decoded as UTF-8.
        if (tag != tag_GeneralString && tag != 0x16 && tag != 0x0c)
            expect(tag_GeneralString);
        return new String(data, StandardCharsets.UTF_8);
    }

    public Date getGeneralizedTime() throws IOException {
        expect(tag_GeneralizedTime);
        try {
            // A time with fractional seconds fails at the dot, because the pattern expects 'Z'
            // straight after the seconds.
            return format().parse(new String(data, StandardCharsets.US_ASCII));
        } catch (ParseException e) {
            throw new IOException("DER: bad time");
        }
    }

    static SimpleDateFormat format() {
        // A new formatter is made on each call because SimpleDateFormat keeps parse state and is
        // not thread-safe.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Non-lenient, so an out-of-range field such as month 13 is an error instead of rolling
        // over.
        f.setLenient(false);
        return f;
    }

    /** The whole encoding: tag, length and contents. */
    public byte[] toByteArray() {
        // The 6 extra bytes cover the tag and up to five length bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 6);
        out.write(tag);
        int len = data.length;
        if (len < 0x80) {
            out.write(len);
        } else {
            // n is the fewest bytes that hold len: 200 needs 1, giving 81 C8.
            int n = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--)
                out.write(len >>> (8 * i));
        }
        out.write(data, 0, data.length);
        return out.toByteArray();
    }
}
