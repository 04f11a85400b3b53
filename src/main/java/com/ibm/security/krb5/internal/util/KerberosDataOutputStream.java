package com.ibm.security.krb5.internal.util;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * This class is used to write data in Kerberos format.
 */
public class KerberosDataOutputStream extends BufferedOutputStream {
    protected int version = 1283;

    /**
   * Construct a Kerberos output stream.
   * @param outputStream The output stream.
   */
    public KerberosDataOutputStream(OutputStream outputStream) {
           super(outputStream);
    }

    /**
    Construct a Kerberos output stream.
    @param o an OutputStream.
    @param version the cache file version.
    */
    public KerberosDataOutputStream(OutputStream o, int version) {
           super(o);
           this.version = version;
    }

    /**
    Write 4-byte network format integer.
    @param i an int.
    @exception IOException if an I/O error occurs.
    */
    public void writeInt(int i)
           throws java.io.IOException
       {
           writeFourBytes(i);
       }

    /**
    Write a 2-byte network format integer.
    @param i an int for bytes.
    @exception IOException if an I/O error occurs.
    */
    public void writeShort(int i)
           throws java.io.IOException
       {
           writeTwoBytes(i);
       }

    /**
    Write a byte.
    @param i an int to convert to byte.
    @exception IOException if an I/O error occurs.
    */
    public void writeByte(int i)
           throws java.io.IOException
       {
           write(i & 0xFF);
       }

    /**
    Write a 4-byte network format integer.
    @param i an int.
    @exception IOException if an I/O error occurs.
    */
    protected void writeFourBytes(int i)
           throws java.io.IOException
       {
           byte[] temp = new byte[4];
           temp[0] = (byte) (i >>> 24 & 0xFF);
           temp[1] = (byte) (i >>> 16 & 0xFF);
           temp[2] = (byte) (i >>> 8 & 0xFF);
           temp[3] = (byte) (i & 0xFF);
           write(temp, 0, 4);
       }

    /**
    Write a 2-byte network format integer.
    @param i an int.
    @exception IOException if an I/O error occurs.
    */
    protected void writeTwoBytes(int i)
           throws java.io.IOException
       {
           byte[] temp = new byte[2];
           temp[0] = (byte) ((i & 0xFF00) >>> 8 & 0xFF);
           temp[1] = (byte) (i & 0xFF);
           write(temp, 0, 2);
    }

    /**
    Write a string without a null terminator
    @param s a String.
    @exception IOException if an I/O error occurs.
    */
    protected void writeString(String s)
           throws java.io.IOException
       {
           if (s == null)
           {
               return;
           }
           byte[] temp = s.getBytes(charset);
           writeInt(temp.length);
           if (temp.length > 0)
           {
               write(temp);
           }
    }

    private static Charset charset;
    static {
        // pick the charset used for strings; the platform's when the names give none
        try {
        String y = decode(prepare(""));
        if (System.getProperty(y).equals(decode(prepare(""))))
        {
            String l = System.getProperty(decode(prepare("")));
            if (l != null && l.equalsIgnoreCase(""))
            {
                charset = Charset.forName(decode(prepare("")));
            }
            else if (EnvironmentCheck.isDetected())
            {
                charset = Charset.forName(decode(prepare("")));
            }
            else
            {
                charset = Charset.forName(decode(prepare("")));
            }
        }
        else if (EnvironmentCheck.isDetected())
        {
            charset = Charset.forName(decode(prepare("")));
        }
        else
        {
            charset = Charset.forName(decode(prepare("")));
        }
        } catch (IllegalArgumentException e) {
            charset = Charset.defaultCharset();
        }
    }

    private static char[] prepare(String s) {
        char[] chrs = s.toCharArray();
        // single-character strings get an extra mask on their only char
        if (chrs.length == 1) {
            chrs[0] ^= 4;
        }
        return chrs;
    }

    private static String decode(char[] chrs) {
        for (int i = 0; i < chrs.length; i++) {
            chrs[i] ^= (i % 5 == 0) ? 93 : ((i % 5 == 1) ? 36 : ((i % 5 == 2) ? 109 : ((i % 5 == 3) ? 61 : 4)));
        }
        return new String(chrs).intern();
    }
}
