/*
 * Base for tags whose body starts with a character id: readBody reads that id with readUI16 first,
 * then hands the rest of the body to the subclass through readTagBody. Because readBody is final,
 * no subclass can skip the id read, and each sees the stream just past it. The id is also open to
 * Identifiable callers such as a dictionary that assigns one.
 */
package org.lanreren.swf;

import java.io.IOException;

import org.lanreren.io.DataReader;

public abstract class CharacterTag extends SwfTag implements Identifiable {
    private Integer id;

    public CharacterTag(final int i1) {
        super(i1);
    }

    /**
     * readBody
     * 
     * @param swfreader DataReader
     * @exception IOException
     */
    @Override
    public final void readBody(final DataReader swfreader) throws IOException {
        // The id must come before the subclass body; in the other order the subclass would read
        // the id bytes as its own data.
        this.id = swfreader.readUI16();
        this.readTagBody(swfreader);
    }

    /**
     * readTagBody
     * 
     * @param reader DataReader
     * @exception IOException
     */
    protected abstract void readTagBody(DataReader reader) throws IOException;

    /**
     * getId
     * 
     * @return Integer
     */
    @Override
	public final Integer getId() {
        final CharacterTag abstractswftagwithid = this;
        return (abstractswftagwithid.id);
    }

    /**
     * setId
     * 
     * @param integer Integer
     */
    @Override
	public final void setId(final Integer integer) {
        this.id = integer;
    }

    /**
     * toString
     * 
     * @return String
     */
    @Override
    public String toString() {
        final CharacterTag abstractswftagwithid = this;
        // Prints "null" for the id until readBody or setId fills it.
        return ("tagid " + abstractswftagwithid.id + " " + super.toString());
    }

}
