package com.xk72.charles.gui.session;

import com.xk72.charles.model.ModelNode;

/**
 * Recomputes the highlight colours of every node in the frame's session when the highlight rules
 * change, then repaints the frame.
 */
final class FrameHighlightRefresher implements HighlightRefreshListener {

  private AbstractSessionFrame f;

  FrameHighlightRefresher(final AbstractSessionFrame f) {
    this.f = f;
  }

  public final void refresh() {
    updateHighlights(f.session);
    // A single repaint after every node has been updated.
    f.repaint();
  }

  /**
   * Depth-first over the descendants only; the node passed in is not updated itself.
   */
  private void updateHighlights(final ModelNode node) {
    for (ModelNode child : node.getChildren()) {
      f.highlightManager.updateHighlight(child);
      updateHighlights(child);
    }
  }

}
