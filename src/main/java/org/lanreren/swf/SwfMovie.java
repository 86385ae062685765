package org.lanreren.swf;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.lanreren.io.DataReader;

/**
 * Represents a whole SWF movie.
 */
public class SwfMovie {
    /**
     * The movie header.
     */
    private SwfHeader header = null;

    /**
     * The tag parser that will, when the movie is read from an input stream, configure this movie
     * and read the tags.
     */
    private TagReader parser;
    
    /**
     * The registry of characters in this movie.
     */
    private CharacterDictionary tagRegistry = new CharacterDictionary();
    
    /**
     * The currently selected TagFactory, used to customise the kind of Tag implementations used in
     * this movie.
     */
    private TagFactory tagFactory;
    
    public static void main(String[] args) throws IOException {
        SwfMovie movie = new SwfMovie();
        try (FileInputStream in = new FileInputStream("/Users/demo/Desktop/main.swf")) {
            movie.read(in);
        }
    }
    
    public SwfMovie() {
        // Tag creation defaults to DefaultTagFactory.
        this(new DefaultTagFactory());
    }
    
    private SwfMovie(TagFactory tagFactory) {
        this.tagFactory = tagFactory;
    }
    
    /**
     * Reads this movie from the given input stream.
     * 
     * @param in the input stream to read the movie from.
     * 
     * @throws IOException if there is a problem reading the movie.
     */
    public final void read(InputStream in) throws IOException {
        // The header must be read first. Its returned reader, which may be inflating, is
        // positioned after the header, and tags are read from it rather than from the raw stream.
        DataReader body = readHeader(in);
        // A new TagReader is created on every read. It is linked back to this movie before any
        // tags are read.
        this.parser = new TagReader();
        parser.setMovie(this);
        parser.readTags(body);
    }
    
    /**
     * Accept the given handler.
     */
    private void accept(MovieHandler handler) {
        handler.apply(this);
    }

    /**
     * Reads the SWF header from the given input stream.
     */
    private DataReader readHeader(InputStream in) throws IOException {
        header = new SwfHeader();
        return header.read(in);
    }

    private Identifiable getTagType(int id) {
        // Looks up a character by its id in this movie's registry.
        return tagRegistry.getCharacter(id);
    }

    private SwfHeader getHeader() {
        return header;
    }
    
    public final TagReader getContents() {
        // Null until read has run.
        return parser;
    }

    private static boolean isAvailable() {
        return true;
    }

    private void setHeader(SwfHeader header) {
        this.header = header;
    }
    
    private void setParser(TagReader parser) {
        // Keeps the parser's back-reference to this movie consistent with this field.
        this.parser = parser;
        parser.setMovie(this);
    }

    private CharacterDictionary getTagRegistry() {
        return tagRegistry;
    }

    private void setTagRegistry(CharacterDictionary tagRegistry) {
        this.tagRegistry = tagRegistry;
    }

    /**
     * @return the TagFactory currently in use by this movie.
     */
    public final TagFactory getTagFactory() {
        return tagFactory;
    }

    private void setTagFactory(TagFactory tagFactory) {
        this.tagFactory = tagFactory;
    }

    private static void reset() {}
}
