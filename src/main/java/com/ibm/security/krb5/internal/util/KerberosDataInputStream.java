package com.ibm.security.krb5.internal.util;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.Krb5Debug;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * This class is used to read data in network byte order.
 */

public class KerberosDataInputStream extends BufferedInputStream {
    protected int version = 1283;

    /**
    Construct a buffered Kerberos input stream
    for reading data in Kerberos format.
    @param inStream an input stream.
    */
    public KerberosDataInputStream(InputStream inStream) {
           super(inStream);
    }


    /**
    Used to set endian ordering.
    */
    private boolean bigEndian = true;

    /**
    Read a number of specified bytes.
    @param numberOfBytes an integer for number of bytes.
    @return the number that was read.
    @exception IOException if an I/O error occurs.
    */
    public int readNumber(int numberOfBytes)
           throws java.io.IOException
       {
           byte[] array = new byte[numberOfBytes];
           int result = 0;
           try
           {
               readFully(array);
               for (int i=0;i<numberOfBytes;++i)
               {
                   if (bigEndian == true)
                   {
                       result |= (array[i] & 0xff) << ((((numberOfBytes-i)-1)*8));
                   }
                   else
                   {
                   result |= (array[i] & 0xff) << (i * 8);
                   }

               }

           }
           catch (java.io.IOException e)
           {
               throw e;
           }
           return result;
       }


    /**
    Fill an array, or fail when the stream ends first.
    @exception EOFException if the stream ends first.
    */
    protected void readFully(byte[] b)
       throws java.io.IOException
    {
           if (readNBytes(b, 0, b.length) != b.length)
               throw new java.io.EOFException();
    }

    /**
    Read a Kerberos format 2-byte integer.
    @return the integer which was read.
    @exception IOException if an I/O error occurs.
    */


    public int readShort()
       throws java.io.IOException
    {
           return readTwoByteInt();
    }

    /**
    Read a Kerberos format 4-byte integer.
    @return the integer which was read.
    @exception IOException if an I/O error occurs.
    */
    public int readInt()
       throws java.io.IOException
    {
           return readFourByteInt();
    }

    /**
    Read the 2-byte cache file version and keep it.
    @return Kerberos format 2 byte integer.
    @exception IOException if an I/O error occurs.
    */

    public int readVersion()
           throws java.io.IOException
       {
           version = readTwoByteInt();
           return version;
       }

    /**
    Read a network format 4-byte integer.
    @return the integer which was read.
    @exception IOException if an I/O error occurs.
    */
    protected int readFourByteInt()
       throws java.io.IOException
    {
           int result;
           byte[] temp = new byte[4];
           readFully(temp);
           result = temp[3] & 0xFF |
                   (temp[2] & 0xFF) << 8 |
                   (temp[1] & 0xFF) << 16 |
                   (temp[0] & 0xFF) << 24;
           return result;
    }

    /**
    Read a network format 2-byte integer.
    @return the integer which was read.
    @exception IOException if an I/O error occurs.
    */
    protected int readTwoByteInt()
       throws java.io.IOException
    {
           int result;
           byte[] temp = new byte[2];
           readFully(temp);
           result = temp[1] & 0xFF |
            (temp[0]& 0xFF) << 8;
           return result;
    }

    /**
    Read a length-prefixed Kerberos format string.
    @return the String that was read.
    @exception IOException if an I/O error occurs.
    */
    protected String readString()
       throws java.io.IOException
    {
           byte[] temp;
           String result = null;
           temp = readByteArray();
           if (temp != null) {
               result = new String(temp, charset);
               if (Krb5Debug.on(9))
               {
                   Krb5Debug debug = new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[1]);
                   debug.out(9, strings[0] + result);
               }
           }
           return result;
    }

    /**
    Read a byte array.
    @return a byte array that was read.
    @exception IOException if an I/O error occurs.
    */
    protected byte[] readByteArray()
       throws java.io.IOException
    {
           byte[] result;

           int length = readInt();
           if (length < 0)
           {
               throw new java.io.IOException(strings[4] + length);
           }

           if (length > available())
           {
               throw new java.io.IOException(strings[5] + length);
           }
           if (length > 0)
           {
               byte[] temp = new byte[length];
               int rbytes = read(temp, 0, length);
               if (rbytes != length)
                   throw new java.io.IOException(strings[7]+ length + strings[6] + rbytes + strings[3]);
               if (Krb5Debug.on(9))
               {
                   Krb5Debug debug = new Krb5Debug(strings[9] + Thread.currentThread().getName() + strings[10]);

                   debug.out(9, strings[8] + (new HexDumpEncoder()).encodeBuffer(temp));
               }
               result = temp;

           }
           else
           {
               result = null;
           }
           return result;
    }


    private static Charset charset;
    private static final String[] strings;

    static {
        String[] temp = new String[11];
        temp[0] = yState(prepare(""));
        temp[1] = yState(prepare(""));
        temp[2] = yState(prepare(""));
        temp[3] = yState(prepare(""));
        temp[4] = yState(prepare(""));
        temp[5] = yState(prepare(""));
        temp[6] = yState(prepare(""));
        temp[7] = yState(prepare(""));
        temp[8] = yState(prepare(""));
        temp[9] = yState(prepare(""));
        temp[10] = yState(prepare(""));
        strings = temp;

        // pick the charset used for strings; the platform's when the names give none
        try {
        String name = yState(prepare(""));
        if (System.getProperty(name).equals(yState(prepare(""))))
        {
            String property = System.getProperty(yState(prepare("")));
            if (property != null && property.equalsIgnoreCase(""))
            {
                charset = Charset.forName(yState(prepare("")));
            }
            else if (EnvironmentCheck.isDetected())
            {
                charset = Charset.forName(yState(prepare("")));
            }
            else
            {
                charset = Charset.forName(yState(prepare("")));
            }
        }
        else if (EnvironmentCheck.isDetected())
        {
            charset = Charset.forName(yState(prepare("")));
        }
        else
        {
            charset = Charset.forName(yState(prepare("")));
        }
        } catch (IllegalArgumentException e) {
            charset = Charset.defaultCharset();
        }
    }

    private static char[] prepare(String s) {
        char[] chrs = s.toCharArray();
        // single-character strings get an extra mask on their only char
        if (chrs.length == 1) {
            chrs[0] ^= 0x28;
        }

        return chrs;
    }

    private static String yState(char[] chrs) {
        for (int i = 0; i < chrs.length; i++) {
            chrs[i] ^= (i % 5 == 0) ? '^' : ((i % 5 == 1) ? 'c' : ((i % 5 == 2) ? 'B' : ((i % 5 == 3) ? '?' : '(')));
        }

        return new String(chrs).intern();
    }
}
