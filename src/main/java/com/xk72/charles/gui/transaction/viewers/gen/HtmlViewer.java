/*
 * Shows text/html bodies as text through an HtmlPaneConfig delegate. The public constructor passes
 * false for preformatted, while subclasses may choose the flag through the protected constructor.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.model.Transaction;

public class HtmlViewer extends ContentViewerBase
{
   public HtmlViewer()
   {
      this(false);
   }

   protected HtmlViewer(boolean preformatted)
   {
      super(new HtmlPaneConfig(preformatted));
   }

   @Override
   public final String getTitle()
   {
      return "HTML";
   }

   @Override
   public final TransactionViewer.ViewerContentType getContentType()
   {
      return TransactionViewer.ViewerContentType.HTML;
   }

   @Override
   protected ViewerComponent createViewer(Transaction transaction, int whichResponse)
   {
      // Body text is handed straight to the delegate without reformatting.
      return super.createContentView(getBodyText(transaction, whichResponse));
   }

   @Override
   public final boolean hasFlags(Transaction transaction, int whichResponse)
   {
      String contentType = ViewerUtils.getMimeType(transaction, whichResponse);
      // equals requires the MIME type string to be exactly text/html, and a body must also be
      // present.
      return contentType != null
            && contentType.equals("text/html")
            && hasBody(transaction, whichResponse);
   }
}
