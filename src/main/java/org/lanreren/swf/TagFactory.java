package org.lanreren.swf;

/**
 * Creates tag instances from tag codes.
 */
public interface TagFactory {
    /**
     * Creates a Tag based on the given tag code.
     * 
     * @param code the tag code.
     * 
     * @return a Tag instance.
     */
    public SwfTag createTag(int code);
}
