/*
 * Parses a font definition tag body: a flags byte, a skipped byte, the name, a glyph offset table,
 * a code table giving each glyph's character, and optional layout metrics with kerning pairs.
 * readTagBody fills the fields in one pass, and the public getters expose the name, style,
 * characters and kerning adjustments. The bytes the offsets point past, one signed 16-bit value
 * per glyph and the per-glyph rectangles are consumed but not kept. The constructor passes 48 to
 * CharacterTag, and process does nothing.
 */
package org.lanreren.swf;

import java.io.IOException;

import org.lanreren.io.DataReader;

public class FontDefinitionTag extends CharacterTag {
    private boolean italic; // Italic flag
    
    private boolean bold; // Bold flag
    
    private String name; // Font name
    
    private int glyphCount; // Number of glyphs in font
    
    private char[] codeTable; // Code table

    private int ascent; // Font ascender

    private int descent; // Font descender

    private int leading; // Font leading

    private int kerningCount; // Number of kerning pairs

    private int[] kerningCodes1; // Kerning pair first char code

    private int[] kerningCodes2; // Kerning pair second char code

    private int[] kerningAdjustments; // Kerning adjustment applied to pair

    private int flags;

    private boolean hasLayout; // Layout data present

    private boolean shiftJis; // Font uses SHIFTJIS encoding

    private boolean small; // Small font flag

    private boolean ansi; // Font uses ANSI encoding

    private boolean wideOffsets; // Use 32-bit offsets in offset table

    private boolean wideCodes; // Use 16-bit character codes

    public FontDefinitionTag() {
        super(48);
    }

    public final String getFontId() {
        // Appends the style in parentheses; e.g. name Sans with both flags set gives "Sans (Bold
        // Italic)". With neither flag it is the bare name, which is null before a read.
        if (bold && italic) return name + " (Bold Italic)";
        if (bold) return name + " (Bold)";
        if (italic) return name + " (Italic)";
        return name;
    }

    public final String getStyle() {
        if (bold && italic) return "Bold Italic";
        if (bold) return "Bold";
        if (italic) return "Italic";
        return "Plain";
    }
    
    /**
     * Each set flag adds its label plus ", "; trim drops the trailing space and substring the
     * trailing comma, so hasLayout and ansi give "Has Layout, ANSI". With no flag set it returns
     * null, not an empty string, and wideOffsets, wideCodes and the style bits are never listed.
     */
    public final String getFlags() {
        StringBuffer sb = new StringBuffer();
        if (hasLayout) sb.append("Has Layout, ");
        if (shiftJis) sb.append("ShiftJIS, ");
        if (small) sb.append("Small, ");
        if (ansi) sb.append("ANSI, ");
        String s = sb.toString().trim();
        if (s.length() > 0) {
            return s.substring(0, s.length() - 1);
        } else {
            return null;
        }
    }

    @Override
    protected final void readTagBody(DataReader in) throws IOException {
        // The eight flags take one bit each in this order; changing the order changes which bit
        // each flag gets.
        hasLayout = in.readBit();
        shiftJis = in.readBit();
        small = in.readBit();
        ansi = in.readBit();
        wideOffsets = in.readBit();
        wideCodes = in.readBit();
        italic = in.readBit();
        bold = in.readBit();
        
        // Skipped byte
        in.readUI8();
        
        name = in.readString();
        
        glyphCount = in.readUI16();

        // The extra entry holds the offset, measured from the start of this table, at which the
        // code table begins.
        int[] offsetTable = new int[glyphCount + 1];
        // Read the offset table - there will be one extra offset to enable calculation
        // of the table length
        for (int i = 0; i <= glyphCount; i++) {
            // Entries are 4 bytes each when wideOffsets is set, otherwise 2.
            offsetTable[i] = wideOffsets ? in.readUI32() : in.readUI16();
        }
        
        // Skip the data between the offset table and the last offset
        int len = (glyphCount + 1) * (wideOffsets ? 4 : 2);
        // Subtracting the table's own length leaves the bytes up to the code table; e.g. 3 glyphs
        // with 2-byte offsets give len 8, and a last offset of 50 skips 42.
        int skip = offsetTable[glyphCount] - len;
        in.skipBytes(skip);

        // One code per glyph, 16 bits when wideCodes is set, otherwise 8, stored as a char.
        codeTable = new char[glyphCount];
        for (int i = 0; i < glyphCount; i++) {
            codeTable[i] = (char)(wideCodes ? in.readUI16() : in.readUI8());
        }
        
        if (hasLayout) {
            // Layout data is read only when hasLayout is set; otherwise ascent, descent and
            // leading stay 0 and the kerning arrays stay null.
            ascent = in.readSI16();
            descent = in.readSI16();
            leading = in.readSI16();
            // One signed 16-bit value per glyph is read and discarded.
            for (int i = 0; i < glyphCount; i++) {
                in.readSI16();
            }
            for (int i = 0; i < glyphCount; i++) {
                // Each rectangle is parsed only to move past it; SwfRect.read realigns to a byte
                // boundary before and after.
                SwfRect rect = new SwfRect();
                rect.read(in);
            }
            // The count sizes three parallel arrays; index i in each describes the same kerning
            // pair.
            kerningCount = in.readSI16();
            kerningCodes1 = new int[kerningCount];
            kerningCodes2 = new int[kerningCount];
            kerningAdjustments = new int[kerningCount];
            for (int i = 0; i < kerningCount; i++) {
                // Pair codes use the same 8- or 16-bit width as the code table.
                kerningCodes1[i] = wideCodes ? in.readUI16() : in.readUI8();
                kerningCodes2[i] = wideCodes ? in.readUI16() : in.readUI8();
                kerningAdjustments[i] = in.readSI16();
            }
        }
    }

    @Override
    public final void process(MovieHandler visitor) {}
    
    private boolean getBold() {
        return bold;
    }
    
    private boolean getItalic() {
        return italic;
    }
    
    public final String getFontName() {
        return name;
    }
    
    public final int getCharCount() {
        return glyphCount;
    }
    
    private void setGlyphCount(int glyphCount) {
        this.glyphCount = glyphCount;
    }
    
    /**
     * Returns the stored array itself, so a caller's changes show in this tag.
     */
    public final char[] getChars() {
        return codeTable;
    }
    
    private int getAscent() {
        return ascent;
    }
    
    private int getDescent() {
        return descent;
    }
    
    private int getLeading() {
        return leading;
    }
    
    private int[] getKerningCodes1() {
        return kerningCodes1;
    }
    
    private int[] getKerningCodes2() {
        return kerningCodes2;
    }
    
    /**
     * Returns only the adjustments; the matching character codes stay private.
     */
    public final int[] getKerningRecords() {
        return kerningAdjustments;
    }
    
    private void setBold(boolean bold) {
        this.bold = bold;
    }
    
    private void setItalic(boolean italic) {
        this.italic = italic;
    }
    
    private boolean getHasLayout() {
        return hasLayout;
    }
    
    private void setHasLayout(boolean hasLayout) {
        this.hasLayout = hasLayout;
    }
    
    private void setName(String name) {
        this.name = name;
    }
    
    private void setCodeTable(char[] codeTable) {
        this.codeTable = codeTable;
    }
    
    private void setDescent(int descent) {
        this.descent = descent;
    }
    
    private void setAscent(int ascent) {
        this.ascent = ascent;
    }
    
    private void setLeading(int leading) {
        this.leading = leading;
    }
    
    private boolean getSmall() {
        return small;
    }
    
    private void setSmall(boolean small) {
        this.small = small;
    }
    
    private boolean getShiftJis() {
        return shiftJis;
    }
    
    private void setShiftJis(boolean shiftJis) {
        this.shiftJis = shiftJis;
    }
    
    private boolean getAnsi() {
        return ansi;
    }
    
    private void setAnsi(boolean ansi) {
        this.ansi = ansi;
    }
    
    private Integer getTagCodeBoxed() {
        return getId();
    }
}
