/*
 * Formats byte arrays as lowercase hex for debug dumps, either as one space-separated line or as
 * offset-led lines of sixteen that reuse the one-line format.
 */
package com.ibm.misc;

/**
 * Formats bytes as hexadecimal for debug output.
 */
public class HexDumpEncoder {

    /** The bytes as one line of hexadecimal pairs. */
    public String encode(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 3);
        for (int i = 0; i < b.length; i++) {
            if (i > 0)
                sb.append(' ');
            // Masking with 0xff turns negative bytes into 0 to 255, so each gives exactly two
            // digits: {0x0a, (byte) 0xff} gives "0a ff".
            sb.append(String.format("%02x", b[i] & 0xff));
        }
        return sb.toString();
    }

    /** The bytes as lines of sixteen, each led by its offset. */
    public String encodeBuffer(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // A 20-byte array gives two lines, "0000: " with sixteen pairs and "0010: " with four; an
        // empty array gives an empty string.
        for (int i = 0; i < b.length; i += 16) {
            byte[] line = java.util.Arrays.copyOfRange(b, i, Math.min(b.length, i + 16));
            sb.append(String.format("%04x: ", i)).append(encode(line)).append('\n');
        }
        return sb.toString();
    }
}
