/*
 * Shows JavaScript bodies in a JavaScriptPaneConfig delegate after reformatting them with
 * JavaScriptFormatter. hasFlags offers the viewer when ContentTypeUtils accepts the MIME type and
 * a body exists, and createViewer formats the body text before passing it to the shared
 * ContentViewerBase view.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.util.JavaScriptFormatter;

public class JavaScriptViewer extends ContentViewerBase
{
   public JavaScriptViewer()
   {
      this(false);
   }

   /**
    * The flag is passed unchanged to JavaScriptPaneConfig; the public constructor passes false.
    */
   protected JavaScriptViewer(boolean beTheJavaScriptOrNot)
   {
      super(new JavaScriptPaneConfig(beTheJavaScriptOrNot));
   }

   @Override
   public final TransactionViewer.ViewerContentType getContentType()
   {
      return TransactionViewer.ViewerContentType.JAVASCRIPT;
   }

   @Override
   public final String getTitle()
   {
      return "JavaScript";
   }

   @Override
   public final boolean hasFlags(Transaction transaction, int whichResponse)
   {
      String responseType = ViewerUtils.getMimeType(transaction, whichResponse);
      // ContentTypeUtils.isJavaScript decides which MIME types count; a body is also required.
      return ContentTypeUtils.isJavaScript(responseType)
            && hasBody(transaction, whichResponse);
   }

   @Override
   protected ViewerComponent createViewer(Transaction transaction, int whichResponse)
   {
      String textualBody = getBodyText(transaction, whichResponse);
      // With no body text this returns null without formatting, so JavaScriptFormatter never
      // receives null.
      return textualBody != null ? super.createContentView(JavaScriptFormatter.format(textualBody)) : null;
   }
}
