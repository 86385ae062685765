/*
 * Adds rectangle-drag text selection and copying to the XHTML panel. A drag is driven by calling
 * selectionStart, then updateSelection for each pointer position, then selectionEnd. Each update
 * rebuilds the drag rectangle from the start point, clears every box selection, selects the boxes
 * the rectangle wholly covers, and draws the rectangle as a dashed outline. getSelectedText
 * gathers the selected inline text from the box tree, sorts it with InlineTextOrderComparator, and
 * joins it with line separators or four-space gaps. A TransferHandler exports that text, and a
 * PositionListener turns panel moves into drag updates while the view scrolls.
 */
package com.xk72.charles.gui.transaction.viewers.websocket;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.xhtmlrenderer.css.style.CssContext;
import org.xhtmlrenderer.extend.UserAgentCallback;
import org.xhtmlrenderer.render.Box;
import org.xhtmlrenderer.render.InlineLayoutBox;
import org.xhtmlrenderer.render.InlineText;
import org.xhtmlrenderer.render.LineBox;
import org.xhtmlrenderer.render.RenderingContext;

public class SelectAwareXHTMLPanel extends SafeXHTMLPanel {
  private static final String lineSeparator = System.getProperty("line.separator");
  /**
   * Null when no outline is drawn; otherwise the panel's own rectangle, reused across updates.
   */
  private Rectangle selectionArea;
  private final Comparator<? super InlineText> textBlockComparator;
  /**
   * True between selectionStart and selectionEnd; autoScrollSelection does nothing while it is
   * false.
   */
  boolean dragging;
  /**
   * A normalized rectangle spanning the drag start and the current pointer, so its width and
   * height are never negative.
   */
  private final Rectangle dragArea;
  private int dragStartX;
  private int dragStartY;
  /**
   * A zero-size rectangle at the last pointer position given to updateSelection, used both for
   * scrolling and as the base for autoScrollSelection offsets.
   */
  final Rectangle visiblePoint;

  public SelectAwareXHTMLPanel() {
    this.textBlockComparator = new InlineTextOrderComparator(this);
    this.dragging = false;
    this.dragArea = new Rectangle();
    this.dragStartX = 0;
    this.dragStartY = 0;
    this.visiblePoint = new Rectangle();
  }

  public SelectAwareXHTMLPanel(UserAgentCallback uac) {
    super(uac);
    this.textBlockComparator = new InlineTextOrderComparator(this);
    this.dragging = false;
    this.dragArea = new Rectangle();
    this.dragStartX = 0;
    this.dragStartY = 0;
    this.visiblePoint = new Rectangle();
  }

  /**
   * The base panel returns null, so its mouse handler gets no popup menu; subclasses override this
   * to supply one.
   */
  protected SelectAwareXHTMLPopupMenu createPopupMenu() {
    return null;
  }

  @Override
  protected void init() {
    super.init();
    SelectAwareMouseHandler mouseHandler = new SelectAwareMouseHandler(this, this.createPopupMenu());
    this.addMouseListener(mouseHandler);
    this.addMouseMotionListener(mouseHandler);
    this.setFocusable(true);
    this.addComponentListener(new PositionListener(this));
    this.setTransferHandler(new TransferHandler() {
      @Override
      public int getSourceActions(JComponent c) {
        return TransferHandler.COPY_OR_MOVE;
      }

      @Override
      protected Transferable createTransferable(JComponent c) {
        // The text is read when the transfer is created, so the copy holds whatever is selected at
        // that moment.
        String selectedText = SelectAwareXHTMLPanel.this.getSelectedText();
        return new StringTransferable(this, selectedText);
      }
    });
  }

  /**
   * Joins the selected text blocks in the order the comparator gives, placing a line separator or
   * four spaces between neighbours.
   */
  public String getSelectedText() {
    ArrayList<InlineText> selectedTextBlocks = new ArrayList<InlineText>();
    this.collectSelectedTexts(selectedTextBlocks, this.getRootBox());
    Collections.sort(selectedTextBlocks, this.textBlockComparator);
    StringBuffer selectedText = new StringBuffer();
    InlineText prev = null;

    InlineText r;
    for(Iterator it = selectedTextBlocks.iterator(); it.hasNext(); prev = r) {
      r = (InlineText)it.next();
      if(prev != null) {
        // A block on a lower baseline starts a new line; otherwise blocks are separated by spaces
        InlineLayoutBox newParent;
        // Baseline is absY plus the parent's baseline offset; with prev at 100+12=112 and r at
        // 120+12=132, r starts a new line, while equal or higher baselines get four spaces.
        if((newParent = prev.getParent()).getAbsY() + newParent.getBaseline() < (newParent = r.getParent()).getAbsY() + newParent.getBaseline()) {
          // The separator is skipped when the text already ends with one, which also keeps spaces
          // from being put at the start of a line.
          if(!endsWithLineSeparator(selectedText)) {
            selectedText.append(lineSeparator);
          }
        } else if(!endsWithLineSeparator(selectedText)) {
          selectedText.append("    ");
        }
      }

      selectedText.append(r.getSelection());
    }

    return selectedText.toString();
  }

  /**
   * Compares the buffer's tail with the separator character by character; for "\r\n" and "ab\r\n"
   * it checks indexes 2 and 3. A buffer shorter than the separator, including an empty one,
   * returns false.
   */
  private static boolean endsWithLineSeparator(StringBuffer sb) {
    if(sb.length() < lineSeparator.length()) {
      return false;
    } else {
      for(int i = 0; i < lineSeparator.length(); ++i) {
        if(sb.charAt(i + sb.length() - lineSeparator.length()) != lineSeparator.charAt(i)) {
          return false;
        }
      }

      return true;
    }
  }

  /**
   * Walks the box tree depth first and adds every selected InlineText it finds; for a LineBox,
   * non-flow content is visited before the regular children. The order collected here does not
   * matter, because getSelectedText sorts the list afterwards.
   */
  private void collectSelectedTexts(List<InlineText> selectedTextBlocks, Box parent) {
    if(parent instanceof InlineLayoutBox) {
      Iterator it = ((InlineLayoutBox)parent).getInlineChildren().iterator();

      while(it.hasNext()) {
        Object o = it.next();
        if(o instanceof Box) {
          this.collectSelectedTexts(selectedTextBlocks, (Box)o);
        } else if(o instanceof InlineText && ((InlineText)o).isSelected()) {
          selectedTextBlocks.add((InlineText)o);
        }
      }
    } else {
      Iterator it;
      if(parent instanceof LineBox) {
        it = ((LineBox)parent).getNonFlowContent().iterator();

        Box line;
        while(it.hasNext()) {
          line = (Box)it.next();
          this.collectSelectedTexts(selectedTextBlocks, line);
        }

        it = parent.getChildren().iterator();

        while(it.hasNext()) {
          line = (Box)it.next();
          this.collectSelectedTexts(selectedTextBlocks, line);
        }
      } else {
        it = parent.getChildren().iterator();

        while(it.hasNext()) {
          Box child = (Box)it.next();
          this.collectSelectedTexts(selectedTextBlocks, child);
        }
      }

    }
  }

  /**
   * Repaints the old outline's area first so it is erased, then copies r into the panel's own
   * rectangle and repaints there; passing null only erases.
   */
  private void setSelectionArea(Rectangle r) {
    if(this.selectionArea != null) {
      this.repaintArea(this.selectionArea);
    }

    if(r == null) {
      this.selectionArea = null;
    } else {
      if(this.selectionArea == null) {
        this.selectionArea = new Rectangle(r);
      } else {
        this.selectionArea.setBounds(r);
      }

      this.repaintArea(this.selectionArea);
    }

  }

  /**
   * Grows the area by 2 pixels on each side so the edges of the dashed stroke are redrawn;
   * (10,10,50,20) repaints (8,8,54,24).
   */
  private void repaintArea(Rectangle r) {
    this.repaint(r.x - 2, r.y - 2, r.width + 4, r.height + 4);
  }

  @Override
  public void paintComponent(Graphics g) {
    // Antialiasing is set before the content paints so the rendered document uses it too.
    if(g instanceof Graphics2D) {
      ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    super.paintComponent(g);
    // The outline is drawn after the content so it sits on top of it.
    if(this.selectionArea != null) {
      g.setColor(Color.DARK_GRAY);
      ((Graphics2D)g).setStroke(new BasicStroke(1.0F, 2, 0, 10.0F, new float[]{4.0F, 2.0F}, 2.0F));
      g.drawRect(this.selectionArea.x, this.selectionArea.y, this.selectionArea.width, this.selectionArea.height);
    }

  }

  /**
   * Box.clearSelection fills the list with the boxes it changed, and each one is repainted over
   * its painting border edge.
   */
  public void clearSelection(Box parent, CssContext ctx) {
    ArrayList dirty = new ArrayList();
    parent.clearSelection(dirty);
    Iterator it = dirty.iterator();

    while(it.hasNext()) {
      Box b = (Box)it.next();
      this.repaint(b.getPaintingBorderEdge(ctx));
    }

  }

  /**
   * Only records the anchor; nothing is selected until updateSelection runs.
   */
  public void selectionStart(int x, int y) {
    this.dragStartX = x;
    this.dragStartY = y;
    this.dragging = true;
  }

  /**
   * The coordinates are ignored. Only the outline is removed, so the selected boxes stay selected
   * and can still be copied.
   */
  public void selectionEnd(int x, int y) {
    this.dragging = false;
    this.setSelectionArea((Rectangle)null);
  }

  // Extends an ongoing drag selection by the distance the panel has moved
  void autoScrollSelection(int dx, int dy) {
    if(this.dragging) {
      // visiblePoint holds the last pointer position, so adding the panel's move keeps the pointer
      // fixed on the same content while the view scrolls.
      this.updateSelection(this.visiblePoint.x + dx, this.visiblePoint.y + dy);

      try {
        // Pauses the calling thread for 20 ms, and an interruption is ignored; when called from
        // PositionListener that thread is the AWT event thread.
        Thread.sleep(20L);
      } catch (InterruptedException e) {
      }
    }

  }

  /**
   * Order matters: the drag area is computed first, the old selection is cleared so boxes no
   * longer covered lose it, and the new outline and selection are then drawn. Scrolling comes last
   * and can move the panel, which re-enters here through PositionListener.
   */
  public void updateSelection(int x, int y) {
    this.updateDragArea(x, y);
    RenderingContext ctx = this.getSharedContext().newRenderingContextInstance();
    Box root = this.getRootBox();
    this.clearSelection(root, ctx);
    this.setSelectionArea(this.dragArea);
    this.selectIntersecting(this.dragArea, ctx, root);
    this.repaint(this.dragArea);
    this.visiblePoint.setLocation(x, y);
    this.scrollRectToVisible(this.visiblePoint);
  }

  /**
   * Uses the smaller coordinate as the origin and the distance as the size. With a start of
   * (100,50) and a pointer at (40,80) the result is x 40, width 60, y 50, height 30; an equal
   * coordinate gives size 0.
   */
  private void updateDragArea(int x, int y) {
    if(x > this.dragStartX) {
      this.dragArea.x = this.dragStartX;
      this.dragArea.width = x - this.dragStartX;
    } else {
      this.dragArea.x = x;
      this.dragArea.width = this.dragStartX - x;
    }

    if(y > this.dragStartY) {
      this.dragArea.y = this.dragStartY;
      this.dragArea.height = y - this.dragStartY;
    } else {
      this.dragArea.y = y;
      this.dragArea.height = this.dragStartY - y;
    }

  }

  private void selectIntersecting(Rectangle r, CssContext ctx, Box parent) {
    Iterator it;
    // A box whose painting border edge lies wholly inside r is selected as a whole, and its
    // descendants are not visited. A box only partly covered is never selected itself; its inline
    // children, non-flow content and children are searched instead.
    if(r.contains(parent.getPaintingBorderEdge(ctx))) {
      parent.selectAll();
    } else {
      if(parent instanceof InlineLayoutBox) {
        it = ((InlineLayoutBox)parent).getInlineChildren().iterator();

        while(it.hasNext()) {
          Object o;
          if((o = it.next()) instanceof Box) {
            this.selectIntersecting(r, ctx, (Box)o);
          }
        }
      }

      if(parent instanceof LineBox) {
        it = ((LineBox)parent).getNonFlowContent().iterator();

        while(it.hasNext()) {
          Box box = (Box)it.next();
          this.selectIntersecting(r, ctx, box);
        }
      }

      it = parent.getChildren().iterator();

      while(it.hasNext()) {
        Box box = (Box)it.next();
        this.selectIntersecting(r, ctx, box);
      }

    }
  }
}
