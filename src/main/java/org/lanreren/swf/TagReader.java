/*
 * Reads tag records from a DataReader into a list in stream order, asking the movie's TagFactory
 * for an object for each type code. Each record begins with a header read by readUI16 whose low 6
 * bits give the body length and whose upper bits give the type. The tag parses its own body, then
 * the reader is moved to the record's end. setMovie must come before readTags, since the public
 * constructor leaves the movie null and readTags dereferences it.
 */
package org.lanreren.swf;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.lanreren.io.DataReader;

public final class TagReader implements com.xk72.amf.AmfConstants {
    private SwfMovie movie;
    private final List<SwfTag> tags;

    public TagReader() {
        super();
        this.tags = new ArrayList<SwfTag>();
    }

    /**
     * TagReader
     * 
     * @param swfmovie SwfMovie
     */
    private TagReader(final SwfMovie swfmovie) {
        super();
        this.tags = new ArrayList<SwfTag>();
        this.movie = swfmovie;
    }

    /**
     * readTags
     * 
     * @param reader DataReader
     * @exception IOException
     */
    public final void readTags(final DataReader reader) throws IOException {
        // The factory is fetched once per readTags call, so changing the movie mid-read has no
        // effect on this pass.
        final TagFactory tagfactory = this.movie.getTagFactory();
        do {
            int i1;
            try {
                // Running out of input before a header ends reading after printing the trace, so
                // truncated input yields the tags parsed so far.
                i1 = reader.readUI16();
            }
            catch (final EOFException eofexception) {
                eofexception.printStackTrace();
                return;
            }
            int i2;
            // A short length of 63 means the real length follows as a readUI32 value: header
            // 0x02BF gives 0x02BF & 63 = 63, so the long length is read, and type 0x02BF >>> 6 =
            // 10.
            if ((i2 = i1 & 63) == 63)
                i2 = reader.readUI32();
            // Type 0 ends reading without making a tag; any long length word has already been
            // consumed.
            if ((i1 >>>= 6) == 0)
                return;
            final SwfTag swftag;
            (swftag = tagfactory.createTag(i1)).setParent(this);
            // The record end is fixed before parsing, so a tag that reads too far raises
            // IOException and one that reads too little is skipped forward, e.g. length 20 with 12
            // bytes read skips 8.
            final long l1 = reader.getPosition() + i2;
            swftag.parse(reader, i1, i2);
            if (reader.getPosition() != l1)
                if (l1 <= reader.getPosition())
                    throw new IOException((new StringBuilder("Tag ")).append(i1).append(" with length ").append(i2).
                            append(" class ").append(swftag.getClass().getName()).append(" overran by ").append(
                                    reader.getPosition() - l1).append(" bytes").toString());
                else
                    reader.skipBytes((int) (l1 - reader.getPosition()));
            // A tag that overran is never added, since the exception leaves the loop first.
            this.tags.add(swftag);
        } while (true);
    }

    /**
     * process
     * 
     * @param abstractmovie MovieHandler
     */
	public final void process(final MovieHandler abstractmovie) {
    }

    /**
     * getMovie
     * 
     * @return SwfMovie
     */
    private SwfMovie getMovie() {
        return (this.movie);
    }

    /**
     * setMovie
     * 
     * @param swfmovie SwfMovie
     */
    public final void setMovie(final SwfMovie swfmovie) {
        this.movie = swfmovie;
    }

    /**
     * getTags
     * 
     * @return List
     */
    public final List<SwfTag> getTags() {
        // Returns the live list, so callers see and can change the parsed tags.
        return (this.tags);
    }

}
