/*
 * Wraps another glyph painter and passes layout, hit-testing and metric queries straight through.
 * It changes only how much text is measured and painted. For views far wider than the clip, paint
 * binary-searches the model offsets near the clip's left and right edges with findOffset, pads
 * them by CHUNK_SIZE characters and paints only that range. getBoundedPosition measures growing
 * windows of text instead of the whole view. Both rely on fontMetrics, which updateFontMetrics
 * refreshes first, and read text through loadText's per-thread Segment.
 */
package com.xk72.charles.gui.lib;

import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;

import javax.swing.text.BadLocationException;
import javax.swing.text.GlyphView;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.TabExpander;
import javax.swing.text.Utilities;

final class ClippingGlyphPainter extends GlyphView.GlyphPainter {
  private final GlyphView.GlyphPainter painter;
  private FontMetrics fontMetrics;
  private static final int CHUNK_SIZE = 1000;
  private static final ThreadLocal<Segment> SEGMENT_CACHE = new SegmentThreadLocal();

  ClippingGlyphPainter(GlyphView.GlyphPainter painter) {
    this.painter = painter;
  }

  public final int viewToModel(GlyphView v, float x, float y, Shape a, Position.Bias[] biasReturn) {
    return painter.viewToModel(v, x, y, a, biasReturn);
  }

  public final Shape modelToView(GlyphView v, int pos, Position.Bias b, Shape a) throws BadLocationException {
    return painter.modelToView(v, pos, b, a);
  }

  public final float getSpan(GlyphView v, int p0, int p1, TabExpander e, float x) {
    return painter.getSpan(v, p0, p1, e, x);
  }

  public final float getHeight(GlyphView v) {
    return painter.getHeight(v);
  }

  public final float getDescent(GlyphView v) {
    return painter.getDescent(v);
  }

  public final float getAscent(GlyphView v) {
    return painter.getAscent(v);
  }

  /**
   * Rebuilds the cached metrics only when the view's font differs from the one they were made for,
   * taking them from the view's container, or from the default toolkit when the view has no
   * container.
   */
  private void updateFontMetrics(GlyphView v) {
    Font f = v.getFont();
    if (fontMetrics == null || !f.equals(fontMetrics.getFont())) {
      Container c = v.getContainer();
      fontMetrics = c != null ? c.getFontMetrics(f) : Toolkit.getDefaultToolkit().getFontMetrics(f);
    }
  }

  /**
   * Measures a window of len+1 characters from p0; if every character in it fits, the window may
   * be too short, so it grows by len+1 and tries again. E.g. p0=10, len=50: the window ends at 61,
   * and if the returned offset is 61 while the view goes on, the next window ends at 112. A result
   * short of the window end, or at the view's end, is final.
   */
  public final int getBoundedPosition(GlyphView v, int p0, float x, float len) {
    if ((int)len == Integer.MAX_VALUE) return v.getEndOffset();
    updateFontMetrics(v);
    TabExpander tabEx = v.getTabExpander();
    int guess = p0 + (int)(len + 1);
    int endOffset;
    while (true) {
      endOffset = Math.min(guess, v.getEndOffset());
      int newP1 = p0 + Utilities.getTabbedTextOffset(loadText(v, p0, endOffset), fontMetrics, x, x + len, tabEx, p0, false);
      if (newP1 < endOffset || newP1 == v.getEndOffset()) return newP1;
      guess = endOffset + (int)(len + 1);
    }
  }

  /**
   * Binary search between startOffset and endOffset for the offset whose text width, measured from
   * the view's start, reaches width. It stops once the range is under CHUNK_SIZE, so the result
   * can be off by up to that many characters, which paint covers by padding.
   */
  private int findOffset(GlyphView v, int startOffset, int endOffset, float width, float x, TabExpander tabEx) {
    int middle, y, h;
    h = endOffset;
    y = startOffset;
    while (true) {
      middle = (h + y) / 2;
      if (h - y < CHUNK_SIZE) break;
      if (Utilities.getTabbedTextWidth(loadText(v, v.getStartOffset(), middle), fontMetrics, x, tabEx, v.getStartOffset()) < width) {
        y = middle;
      } else {
        h = middle;
      }
    }
    return middle;
  }

  public final void paint(GlyphView v, Graphics g, Shape allocation, int p0, int p1) {
    Rectangle clip = g.getClipBounds();
    Rectangle a = allocation instanceof Rectangle ? (Rectangle)allocation : allocation.getBounds();
    // E.g. a 500-pixel clip over a 6000-pixel allocation qualifies; narrower views are painted
    // over the full requested range.
    if (clip.width * 10 < a.width) {
      // Only very wide text views are clipped.
      updateFontMetrics(v);
      TabExpander tabEx = v.getTabExpander();
      int viewStart = v.getStartOffset();
      int viewEnd = v.getEndOffset();
      int start = findOffset(v, viewStart, viewEnd, clip.x - a.x, a.x, tabEx) - CHUNK_SIZE;
      int end = findOffset(v, Math.max(start, v.getStartOffset()), viewEnd, clip.width + clip.x - a.x, a.x, tabEx) + CHUNK_SIZE;
      if (p0 < start) p0 = start;
      if (p1 > end) p1 = end;
    }
    painter.paint(v, g, allocation, p0, p1);
  }

  // Parameters are inclusive and exclusive.
  private static Segment loadText(GlyphView v, int start, int end) {
    // The returned Segment is this thread's shared one, so the next loadText call on the same
    // thread overwrites its contents.
    Segment segment = SEGMENT_CACHE.get();
    try {
      v.getDocument().getText(start, end - start, segment);
    } catch (BadLocationException e) {
      throw new RuntimeException(e); // Should never happen.
    }
    return segment;
  }
}
