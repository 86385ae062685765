/*
 * Label view for BetterTextArea text that supports wrapping at whitespace. Its minimum horizontal
 * span is the width of its widest word, so a layout can narrow the line to that width but no
 * further. That width is computed once and cached. Glyph painting goes through a
 * ClippingGlyphPainter wrapped around the default painter.
 */
package com.xk72.charles.gui.lib;

import javax.swing.text.Element;
import javax.swing.text.GlyphView;
import javax.swing.text.LabelView;
import javax.swing.text.Segment;
import javax.swing.text.TabExpander;

final class WordWrapLabelView extends LabelView {
	private BetterTextArea textArea;
	private float cachedMinimumSpan = -1.0F;

	public WordWrapLabelView(BetterTextArea area, Element element) {
		super(element);
		// checkPainter installs the default glyph painter if none is set, so getGlyphPainter
		// returns a painter that can be wrapped.
		this.checkPainter();
		GlyphView.GlyphPainter painter = this.getGlyphPainter();
		this.setGlyphPainter(new ClippingGlyphPainter(painter));
	}

	// Very long runs report a fixed span instead of being measured
	public final float getTabbedSpan(float x, TabExpander expander) {
		final int p0 = this.getStartOffset();
		final int p1 = this.getEndOffset();
		// A run of 1500 characters reports 10000 without being measured; runs of 1000 or fewer are
		// measured normally.
		return p1 - p0 > 1000 ? 10000.0F : super.getTabbedSpan(x, expander);
	}

	// Along the x axis the minimum span is the widest run of text between whitespace characters
	public final float getMinimumSpan(int axis) {
		switch (axis) {
		case 0:
			// A negative value marks the cache as empty, so the scan below runs only on the first
			// call.
			if (this.cachedMinimumSpan < 0.0F) {
				this.cachedMinimumSpan = 0.0F;
				int start = this.getStartOffset();
				int end = this.getEndOffset();
				Segment text = this.getText(start, end);
				char ch = text.first();
				boolean pendingSurrogate = false;
				char highSurrogate = 0;
				int wordStart = start;

				for (int offset = start; offset < end; ++offset) {
					// A supplementary character spans two chars, so the high surrogate is held
					// until the low one arrives and the pair is tested as one code point.
					if (pendingSurrogate) {
						pendingSurrogate = false;
						int codePoint;
						if (Character.isWhitespace(codePoint = Character.toCodePoint(highSurrogate, ch))) {
							this.cachedMinimumSpan = Math.max(this.cachedMinimumSpan, this.getPartialSpan(wordStart, offset));
							wordStart = offset + 1;
						}
					} else if (Character.isHighSurrogate(ch)) {
						pendingSurrogate = true;
						highSurrogate = ch;
					} else if (Character.isWhitespace(ch)) {
						// For "ab cdef" starting at 0, the space at offset 2 closes "ab" (offsets
						// 0 to 2) and the next word starts at 3. "cdef" is measured after the
						// loop, and the larger width is kept.
						this.cachedMinimumSpan = Math.max(this.cachedMinimumSpan, this.getPartialSpan(wordStart, offset));
						wordStart = offset + 1;
					}

					ch = text.next();
				}

				// The last word has no whitespace after it, so it is measured here. Text that ends
				// in whitespace leaves wordStart equal to end and adds nothing.
				if (wordStart < end) {
					this.cachedMinimumSpan = Math.max(this.cachedMinimumSpan, this.getPartialSpan(wordStart, end));
				}
			}

			return this.cachedMinimumSpan;
		// Along the y axis the normal label minimum applies.
		case 1:
			return super.getMinimumSpan(axis);
		default:
			throw new IllegalArgumentException("Invalid axis: " + axis);
		}
	}
}
