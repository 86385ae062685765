/*
 * Sets up an AbstractContentViewer for CSS text, built with its second flag false: initEditor does
 * nothing, and each setupEditor call sets the pane's content type to text/css.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.AbstractContentViewer;

import javax.swing.JEditorPane;

public final class CssViewer extends AbstractContentViewer
{

   public CssViewer(boolean preformatted)
   {
      super(preformatted, false);
   }

   @Override
   protected final void initEditor(JEditorPane n)
   {
   }

   @Override
   protected final void setupEditor(JEditorPane paneBeyondDanger)
   {
      UIUtils.configureEditorPaneContentType(paneBeyondDanger, "text/css");
   }
}
