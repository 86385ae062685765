package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.EditorPaneView;

import javax.swing.JEditorPane;

/**
 * Editor pane setup that switches the content type to text/css on each update; nothing is needed
 * at creation.
 */
public final class CssViewer extends EditorPaneView
{

   public CssViewer(boolean preformatted)
   {
      super(preformatted, false);
   }

   @Override
   protected final void configurePane(JEditorPane n)
   {
   }

   @Override
   protected final void updatePane(JEditorPane paneBeyondDanger)
   {
      UIUtils.configureEditorPaneContentType(paneBeyondDanger, "text/css");
   }
}
