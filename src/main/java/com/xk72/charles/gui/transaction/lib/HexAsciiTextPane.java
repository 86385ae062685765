/*
 * Shows bytes as a hex dump, sixteen per line: an eight-digit hex offset, the bytes as lowercase
 * hex pairs, then their characters. setBytes builds the whole text in one pass and replaces the
 * content. setFont forces a monospaced face so the columns line up.
 */
package com.xk72.charles.gui.transaction.lib;

import java.awt.Font;

import javax.swing.JTextArea;
import javax.swing.plaf.FontUIResource;

public class HexAsciiTextPane extends JTextArea {

    public HexAsciiTextPane() {
        // setup tabs
        setTabSize(4);
    }

    @Override
    public void setFont(final Font font) {
        // A FontUIResource stays one, so a look-and-feel change can still replace it; a font set
        // by the application keeps its style and size but in monospace.
        if (font instanceof FontUIResource) {
            super.setFont(new FontUIResource("Monospaced", font.getStyle(), font.getSize()));
        } else {
            super.setFont(new Font("Monospaced", font.getStyle(), font.getSize()));
        }
    }

    public void clear() {
        setText("");
    }

    public void setBytes(final byte bytes[]) {
        final int length = bytes.length;

        final StringBuffer buffer = new StringBuffer();
        // Each line is 76 characters: an 8-character offset, a 2-space gap, a 48-character hex
        // column, another 2-space gap and 16 raw characters. Twenty bytes give two lines, the
        // second at offset 00000010 with 4 pairs and 12 blank slots. An empty array yields empty
        // text.
        for (int i = 0; i < length; i += 16) {
            // output the hex offset
            buffer.append(padHexOffset(Integer.toHexString(i), 8));
            buffer.append("  ");

            // output the hex elements
            for (int j = 0; j < 16; j ++) {
                if (i + j < length) {
                    // get unsigned byte
                    int value = bytes[i + j];
                    if (value < 0) {
                        value += 256;
                    }

                    // output the byte
                    buffer.append(value < 16 ? "0" + Integer.toHexString(value) : Integer.toHexString(value));
                    buffer.append(' ');
                } else {
                    buffer.append("   ");
                }
            } // end for(j=0;j<16;j++)

            // add space between hex and raw values
            buffer.append("  ");

            // output raw values
            for (int j = 0; j < 16; j ++) {
                if (i + j < length) {
                    // get byte
                    int value = bytes[i + j];

                    // output raw byte
                    if (value > 32) {
                        buffer.append((char) value);
                    } else {
                        buffer.append(' ');
                    }
                } else {
                    buffer.append(' ');
                }
            } // for(int j=0;j<16;j++)

            // end line
            buffer.append('\n');
        } // end for(int i=0;i<length;i+=16)

        // update text
        super.setText(buffer.toString());
    }

    // unsigned byte to hex string
    private static String toHexByte(int value) {
        if (value < 0) {
            value += 256;
        }
        return value < 16 ? "0" + Integer.toHexString(value) : Integer.toHexString(value);
    }

    /**
     * Pads with leading zeros to eight digits, so 10 becomes 00000010; longer strings are kept
     * whole.
     */
    private static String padHexOffset(String offset, int length) {
        StringBuffer buffer = new StringBuffer(offset);
        while (buffer.length() < 8) {
            buffer.insert(0, "0");
        }
        return buffer.toString();
    }
}
