/*
 * Holds a parent element's text buffer and pending-space flag while a child parses.
 */
package com.xk72.lib;

final class TextState {
    public StringBuffer text;
    public boolean endedWithSpace;

    public TextState(StringBuffer text, boolean endedWithSpace) {
        this.text = text;
        this.endedWithSpace = endedWithSpace;
    }
}
