/*
 * Sets up an AbstractContentViewer for HTML bodies, built with its second flag true: at init the
 * pane gets UIUtils's XML editor setup, and each setupEditor call turns line wrapping on.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.AbstractContentViewer;

import javax.swing.JEditorPane;

public final class HtmlPaneConfig extends AbstractContentViewer
{
   public HtmlPaneConfig(boolean preformatted)
   {
      super(preformatted, true);
   }

   @Override
   protected final void initEditor(JEditorPane paneBeyondDanger)
   {
      UIUtils.setupXmlEditorPane(paneBeyondDanger, true);
   }

   @Override
   protected final void setupEditor(JEditorPane editor)
   {
      UIUtils.updateLineWrapping(editor, true);
   }

}
