/*
 * Callback that CategoryHighlighter calls on each registered listener after a new configuration is
 * set.
 */
package com.xk72.charles.gui.session;

public interface HighlightRefreshListener {
   void refresh();
}
