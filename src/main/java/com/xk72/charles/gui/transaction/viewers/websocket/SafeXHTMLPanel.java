package com.xk72.charles.gui.transaction.viewers.websocket;

import java.awt.Graphics;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xhtmlrenderer.extend.UserAgentCallback;
import org.xhtmlrenderer.simple.XHTMLPanel;

/**
 * An XHTML panel whose layout and painting log a failure instead of letting it escape into the
 * Swing event thread; the document is replaced while the panel may still be painting the old one.
 */
public class SafeXHTMLPanel extends XHTMLPanel {
  private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.websocket.SafeXHTMLPanel");

  public SafeXHTMLPanel() {
    super();
  }

  public SafeXHTMLPanel(UserAgentCallback uac) {
    super(uac);
  }

  @Override
  public void doDocumentLayout(Graphics g) {
    try {
      // Only RuntimeException is caught, so errors still propagate. A failed layout is logged, and
      // the call returns normally.
      super.doDocumentLayout(g);
    } catch (RuntimeException e) {
      logger.log(Level.WARNING, "Failed to lay out document", e);
    }
  }

  @Override
  public void paintComponent(Graphics g) {
    try {
      // A failed paint leaves whatever was drawn so far until the next repaint.
      super.paintComponent(g);
    } catch (RuntimeException e) {
      logger.log(Level.WARNING, "Failed to paint document", e);
    }
  }
}
