/*
 * Lays out a paragraph of the text area wrapped to the available width, or, when the area's wrap
 * flag is off, as if the width were unlimited, so lines never break.
 */
package com.xk72.charles.gui.lib;

import javax.swing.text.Element;
import javax.swing.text.ParagraphView;

final class WrappingParagraphView extends ParagraphView {
	private BetterTextArea textArea;

	public WrappingParagraphView(BetterTextArea textArea, Element elem) {
		super(elem);
		this.textArea = textArea;
	}

	protected final void layout(int width, int height) {
		if(textArea.wrap) {
			super.layout(width, height);
		} else {
			super.layout(Integer.MAX_VALUE, height);
		}
	}

	public final float getMinimumSpan(int axis) {
		if(textArea.wrap) {
			return super.getMinimumSpan(axis);
		} else {
			// Without wrapping, the minimum span equals the preferred span, so the view never
			// shrinks below its longest line.
			return super.getPreferredSpan(axis);
		}
	}
}
