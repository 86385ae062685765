package com.xk72.charles.gui.transaction.viewers.xml;

/**
 * Shows an XML body exactly as received, with XML highlighting but no re-indenting.
 */
public final class RawXmlViewer extends TextXmlViewer {

    public RawXmlViewer() {
        // false turns off re-indenting, so the body text is shown unchanged.
        super(false);
    }

    @Override
    public final String getTitle() {
        return "Raw XML";
    }
}
