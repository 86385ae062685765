package org.lanreren.swf;

import java.io.IOException;

import org.lanreren.io.DataReader;

/**
 * Built for tag type 10 by the default factory; it records only how many glyphs the table holds
 * and skips the rest of the body.
 */
public final class AnonymousFontTag extends CharacterTag {
    private int glyphCount;

    public AnonymousFontTag() {
        super(10);
    }

    /**
     * toString
     * 
     * @return String
     */
    @Override
	public final String toString() {
        // Gives "Unnamed, 4 glyphs". The count is 0 before a body has been read.
        StringBuffer sb;
        (sb = new StringBuffer()).append("Unnamed, ");
        sb.append(this.glyphCount);
        sb.append(" glyphs");
        return (sb).toString();
    }

    /**
     * readTagBody
     * 
     * @param swfreader DataReader
     * @exception IOException
     */
    @Override
	protected final void readTagBody(final DataReader swfreader) throws IOException {
        int i1;
        // The first offset is also the table size in bytes, two bytes per entry, so an offset of 8
        // means 4 glyphs.
        this.glyphCount = (i1 = swfreader.readUI16()) / 2;
        // An odd first offset of 1 gives zero glyphs and is rejected, and an offset past the tag
        // end would make the final skip negative.
        if (this.glyphCount < 1 || i1 > this.getLength() - 2)
            throw new IOException((new StringBuilder("Invalid glyph offset ")).append(i1).append(" for tag length ").
                    append(this.getLength()).toString());
        final int ai1[] = new int[this.glyphCount];
        // The first entry was already read to size the table, so the loop reads only the remaining
        // entries.
        ai1[0] = i1;
        // Each further entry is two bytes. A first offset of 8 reads 3 more here, so all 8 table
        // bytes are consumed before the skip.
        for (int i2 = 1; i2 < this.glyphCount; i2++)
            ai1[i2] = swfreader.readUI16();

        // Skips the glyph shapes: the length less the 2-byte id and the offset table read so far.
        swfreader.skipBytes(this.getLength() - 2 - i1);
    }

    /**
     * Does nothing: the tag holds no glyph data to pass on, only its count.
     */
    @Override
	public final void process(final MovieHandler abstractmovie) {
    }

    /**
     * setType
     * 
     * @param i int
     */
    private void setType(final int i) {
        this.glyphCount = i;
    }

    /**
     * getCharCount
     * 
     * @return int
     */
    public final int getCharCount() {
        // The glyph count from the offset table, zero until readTagBody has run.
        return (this.glyphCount);
    }

}
