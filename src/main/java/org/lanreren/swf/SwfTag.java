package org.lanreren.swf;

import java.io.IOException;

import org.lanreren.io.DataReader;

/**
 * Base for every tag; stores the type and body length from the header and leaves body decoding to
 * subclasses.
 */
public abstract class SwfTag implements com.xk72.amf.AmfConstants {
    private int type;
    private int length;
    private TagReader parent;

    public SwfTag(final int i1) {
        super();
        this.type = i1;
    }

    /**
     * parse
     * 
     * @param reader DataReader
     * @param i1 int
     * @param i2 int
     * @exception IOException
     */
    public final void parse(final DataReader reader, final int i1, final int i2) throws IOException {
        // The type from the header replaces the one given to the constructor, so a factory
        // mismatch is overwritten here.
        this.type = i1;
        // The length is stored before the body is read because subclasses size their reads with
        // getLength.
        this.length = i2;
        this.readBody(reader);
    }

    /**
     * readTagBody
     * 
     * @param reader DataReader
     * @exception IOException
     */
    @SuppressWarnings({ "unused", "unchecked", "rawtypes" })
	private void readTagBody(final DataReader reader) throws IOException {
        this.readBody(reader);
    }

    /**
     * readBody
     * 
     * @param reader DataReader
     * @exception IOException
     */
    public abstract void readBody(DataReader reader) throws IOException;

    /**
     * process
     * 
     * @param abstractmovie abstractmovie
     */
    public abstract void process(MovieHandler abstractmovie);

    /**
     * toString
     * 
     * @return String
     */
    @Override
    @SuppressWarnings("rawtypes")
	public String toString() {
        final SwfTag swftag = this;
        // The class name and hash come from Object's toString, not from this method again.
        return ("AbstractSwfTag id " + swftag.type + " len " + swftag.length + " class " + super.toString());
    }

    /**
     * getType
     * 
     * @return int
     */
    @SuppressWarnings({ "unused", "rawtypes" })
	private int getType() {
        final SwfTag swftag = this;
        return (swftag.type);
    }

    /**
     * setType
     * 
     * @param i int
     */
    @SuppressWarnings({ "unused", "unchecked", "rawtypes" })
	private void setType(final int i) {
        this.type = i;
    }

    /**
     * getLength
     * 
     * @return int
     */
    public final int getLength() {
        final SwfTag swftag = this;
        return (swftag.length);
    }

    /**
     * setLength
     * 
     * @param i int
     */
    @SuppressWarnings({ "unused", "rawtypes" })
	private void setLength(final int i) {
        this.length = i;
    }

    /**
     * getParent
     * 
     * @return TagReader
     */
    @SuppressWarnings({ "unused", "rawtypes" })
	private TagReader getParent() {
        final SwfTag swftag = this;
        return (swftag.parent);
    }

    /**
     * setParent
     * 
     * @param parentIn TagReader
     */
    public final void setParent(final TagReader parentIn) {
        this.parent = parentIn;
    }

}
