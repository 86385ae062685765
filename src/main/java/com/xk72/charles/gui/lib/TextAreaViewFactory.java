/*
 * Chooses a view from each element's name. Paragraphs become a WrappingParagraphView and other
 * text a WordWrapLabelView, both tied to the kit's text area. Sections stack their children, while
 * components and icons get the standard Swing views.
 */
package com.xk72.charles.gui.lib;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Builds the views of a BetterTextArea: wrapping paragraphs of word-wrapping labels.
 */
final class TextAreaViewFactory implements ViewFactory {
    private final BetterTextAreaKit kit;

    TextAreaViewFactory(BetterTextAreaKit kit) {
        this.kit = kit;
    }

    public final View create(Element elem) {
        // Element names come from the document; only paragraph, section, component and icon are
        // matched.
        String kind = elem.getName();
        if (AbstractDocument.ParagraphElementName.equals(kind)) {
            return new WrappingParagraphView(kit.textArea, elem);
        } else if (AbstractDocument.SectionElementName.equals(kind)) {
            // Y_AXIS stacks the paragraphs top to bottom.
            return new BoxView(elem, View.Y_AXIS);
        } else if (StyleConstants.ComponentElementName.equals(kind)) {
            return new ComponentView(elem);
        } else if (StyleConstants.IconElementName.equals(kind)) {
            return new IconView(elem);
        }
        // content, and anything unknown, is shown as text
        return new WordWrapLabelView(kit.textArea, elem);
    }
}
