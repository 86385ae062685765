package org.lanreren.swf;

import java.io.IOException;

import com.xk72.proxy.server.AbstractMovieHandler;
import org.lanreren.io.SwfReader;

/**
 * Built for tag type 10 by the default factory; it records only how many glyphs the table holds
 * and skips the rest of the body.
 */
public final class DefineFontTag extends CharacterTag {
    private int glyphCount;

    public DefineFontTag() {
        super(10);
    }

    /**
     * toString
     * 
     * @return String
     */
    @Override
	public final String toString() {
        StringBuffer sb;
        (sb = new StringBuffer()).append("Unnamed, ");
        sb.append(this.glyphCount);
        sb.append(" glyphs");
        return (sb).toString();
    }

    /**
     * readTagBody
     * 
     * @param swfreader SwfReader
     * @exception IOException
     */
    @Override
	protected final void readTagBody(final SwfReader swfreader) throws IOException {
        int i1;
        // The first offset is also the table size in bytes, two bytes per entry, so an offset of 8
        // means 4 glyphs.
        this.glyphCount = (i1 = swfreader.readUI16()) / 2;
        // An odd first offset of 1 gives zero glyphs and is rejected, and an offset past the tag
        // end would make the final skip negative.
        if (this.glyphCount < 1 || i1 > this.getLength())
            throw new IOException((new StringBuilder("Invalid glyph offset ")).append(i1).append(" for tag length ").
                    append(this.getLength()).toString());
        final int ai1[] = new int[this.glyphCount];
        // The first entry was already read to size the table, so the loop reads only the remaining
        // entries.
        ai1[0] = i1;
        for (int i2 = 1; i2 < this.glyphCount; i2++)
            ai1[i2] = swfreader.readUI16();

        // Skips by length minus first offset measured from here, after the id and the offset table
        // have been read.
        swfreader.skip(this.getLength() - i1);
    }

    @Override
	public final void process(final AbstractMovieHandler abstractmovie) {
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
     * getGlyphCount
     * 
     * @return int
     */
    public final int getGlyphCount() {
        return (this.glyphCount);
    }

}
