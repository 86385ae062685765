/*
 * Builds the tools popup menu. It adds a checkbox for each proxy tool and then each user tool that
 * supports activation, with a separator between the two groups.
 */
package com.xk72.charles.gui;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.tools.lib.CharlesTool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;

final class ToolOwner implements PopupMenuProvider {
  private CharlesContext context;
  private ToolbarHost toolbarHost;

  ToolOwner(ToolbarHost toolbarHost, CharlesContext context) {
    this.context = context;
  }

  // PopupMenuProvider implementation ----------------------------------------

  @Override
  public final JPopupMenu getPopupMenu() {
    final JPopupMenu popup = new JPopupMenu();

    final List tools = new ArrayList();
    tools.addAll(context.getProxyTools());
    tools.add(null); // separator marker!
    tools.addAll(context.getUserTools());

    boolean separator = false;
    for (Iterator it = tools.iterator(); it.hasNext();) {
      final CharlesTool t = (CharlesTool) it.next();

      if (t == null) { // null marks a separator
        separator = true;
      }
      else {
        // Tools without activation support get no item.
        if (t.isSupportsActivate()) {
          final JCheckBoxMenuItem cb = new JCheckBoxMenuItem(t.getName());
          // A tool that cannot be activated is listed unticked and disabled, without a listener.
          if (t.isActivatable()) {
            cb.setSelected(t.isActive());
            cb.addItemListener(new ToolActivationListener(this, t));
          }
          else
            cb.setEnabled(false);

          // The separator is added only in front of the first item after the marker, so it never
          // ends the menu when no user tool qualifies. If no proxy tool qualifies, it heads the
          // menu.
          if (separator) {
            popup.addSeparator();
            separator = false;
          }

          popup.add(cb);
        }
      }
    }

    return popup;
  }
}
