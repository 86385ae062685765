/*
 * Maps a tag type code to a new tag object on each call: codes 10, 48 and 75 get their own tag
 * classes, and any other code gets a GenericTag built with that code.
 */
package org.lanreren.swf;

public final class DefaultTagFactory implements com.xk72.amf.AmfConstants, TagFactory {
    /**
     * createTag
     * 
     * @param i int
     * @return SwfTag
     */
    @Override
    public final SwfTag createTag(final int i) {
        return switch (i) {
            case 10 -> new AnonymousFontTag();
            case 48 -> new FontDefinitionTag();
            case 75 -> new FontDefinition3Tag();
            default -> new GenericTag(i);
        };
    }

}
