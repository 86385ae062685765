/*
 * Gives the message viewer's HTML panel a popup menu. Its prepare step adds a copy action holding
 * the text currently selected in viewer.htmlPanel.
 */
package com.xk72.charles.gui.transaction.viewers.websocket;

import com.xk72.charles.gui.transaction.actions.CopyToClipboardAction$Text;

import java.awt.event.MouseEvent;

import org.xhtmlrenderer.extend.UserAgentCallback;

class WebSocketHtmlPanel extends SelectAwareXHTMLPanel {
  final WebSocketMessageViewer viewer;

  WebSocketHtmlPanel(WebSocketMessageViewer viewer, UserAgentCallback uac) {
    super(uac);
    this.viewer = viewer;
  }

  @Override
  protected SelectAwareXHTMLPopupMenu createPopupMenu() {
    return new SelectAwareXHTMLPopupMenu() {
      @Override
      protected void prepare(MouseEvent event) {
        // The selected text is read when prepare runs, so the action copies the selection as it
        // stood at that moment.
        add(new CopyToClipboardAction$Text(viewer.htmlPanel.getSelectedText()));
      }
    };
  }
}
