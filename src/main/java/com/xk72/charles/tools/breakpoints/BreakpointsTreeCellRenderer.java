/*
 * Tree renderer for queued breakpoint hits: each leaf row gets an icon from its content type or
 * direction, the content text as its label and the hit's string as its tooltip, while non-leaf
 * rows keep the base rendering.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.MimeTypeRegistry;
import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.IconLibrary;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class BreakpointsTreeCellRenderer extends CharlesTreeCellRenderer {
  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    // Only leaves are hits; the root's user object is the tree model itself, so the cast below
    // would fail for it.
    if (leaf) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
      BreakpointHit breakpoint = (BreakpointHit) node.getUserObject();
      String iconName = null;
      // Without a MIME type the icon shows only the direction; with one, the registry picks the
      // icon from the content and may return null, which leaves the base icon.
      if (!breakpoint.hasMimeType()) {
        // direction 1 is shown with the upload icon
        if (breakpoint.getDirection() == 1) {
          iconName = "breakpoint_upload";
        } else {
          iconName = "breakpoint_download";
        }
      } else {
        iconName = MimeTypeRegistry.getIconName(breakpoint.getContent());
      }
      if (iconName != null) {
        setIcon(IconLibrary.getTreeIcon(iconName, tree));
      }

      if (breakpoint.getContent() != null) {
        setText(breakpoint.getContent().toString());
      }
      setToolTipText(breakpoint.toString());
    }
    return this;
  }
}
