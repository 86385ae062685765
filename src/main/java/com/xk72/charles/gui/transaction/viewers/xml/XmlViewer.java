package com.xk72.charles.gui.transaction.viewers.xml;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.model.Transaction;

/**
 * Base for viewers of XML bodies: offered for a request or response with a body whose MIME type is
 * text/xml, application/xml or any type ending in +xml (e.g. application/soap+xml).
 */
public abstract class XmlViewer extends AbstractViewer {

    @Override
    public final TransactionViewer.ViewerContentType getContentType() {
        return TransactionViewer.ViewerContentType.XML;
    }

    @Override
    public boolean hasFlags(Transaction transaction, int flags) {
        // Offered only when the type is XML and there is a body; an XML type with no body is not
        // offered.
        return isXmlType(ViewerUtils.getMimeType(transaction, flags)) && hasBody(transaction, flags);
    }

    /**
     * Compares exactly, so the type must already be lower case and without parameters. Null gives
     * false.
     */
    static boolean isXmlType(String mimeType) {
        return mimeType != null && (mimeType.equals("text/xml") || mimeType.equals("application/xml") || mimeType.endsWith("+xml"));
    }
}
