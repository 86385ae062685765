/*
 * A DataOutputStream with one added encoding: a string written as a 4-byte big-endian byte count
 * followed by its modified UTF-8 bytes, assembled in one array and sent with one write call.
 * AmfWriter uses the static form for XML documents.
 */
package com.xk72.amf;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The data output stream for writing AMF.
 */
final class AmfOutputStream extends DataOutputStream {
    
    public AmfOutputStream(final OutputStream outputStream) {
        super(outputStream);
    }
    
    public final void writeString(final String string) throws IOException {
        writeString(string, this);
    }
    
    // Writes a modified UTF-8 string preceded by its 32-bit byte length; returns the bytes written.
    public static int writeString(final String string, final DataOutput out) throws IOException {
        final int len = string.length();
        int utflen = 0;
        final char[] charr = new char[len];
        int c, count = 0;

        string.getChars(0, len, charr, 0);

        // The first pass sizes the output: 1 byte for chars 0x0001–0x007F, 3 bytes above 0x07FF,
        // and 2 bytes otherwise. That includes char 0, which becomes C0 80, so no zero byte is
        // written. Each surrogate half falls in the 3-byte case, so a supplementary character
        // takes 6 bytes.
        for (int i = 0; i < len; i++) {
            c = charr[i];
            if ((c >= 0x0001) && (c <= 0x007F)) {
                utflen++;
            } else if (c > 0x07FF) {
                utflen += 3;
            } else {
                utflen += 2;
            }
        }

        // Example: for "aé", utflen = 1 + 2 = 3, so the array is 7 bytes: 00 00 00 03 61 C3 A9.
        final byte[] b = new byte[utflen + 4];
        // The count is written high byte first, the same layout writeInt uses. There is no 65535
        // limit as there is with writeUTF.
        b[count++] = (byte) ((utflen >>> 24));
        b[count++] = (byte) ((utflen >>> 16));
        b[count++] = (byte) ((utflen >>> 8));
        b[count++] = (byte) ((utflen));

        for (int i = 0; i < len; i++) {
            c = charr[i];
            if ((c >= 0x0001) && (c <= 0x007F)) {
                b[count++] = (byte) c;

            } else if (c > 0x07FF) {
                b[count++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
                b[count++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                b[count++] = (byte) (0x80 | (c & 0x3F));
            } else {
                b[count++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
                b[count++] = (byte) (0x80 | (c & 0x3F));
            }
        }

        out.write(b);
        
        // The returned count includes the 4 length bytes.
        return utflen + 4;
    }
}
