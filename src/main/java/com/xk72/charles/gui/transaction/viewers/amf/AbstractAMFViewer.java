package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.amf.AmfConstants;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.model.Transaction;

/**
 * Base for viewers of AMF bodies: offered for a request or response with a body whose MIME type
 * is application/x-amf or application/x-amf3-object.
 */
public abstract class AbstractAMFViewer extends AbstractViewer {

    @Override
    public final TransactionViewer.ViewerContentType getContentType() {
        // Final, so every AMF viewer reports the AMF content type.
        return TransactionViewer.ViewerContentType.AMF;
    }

    @Override
    public boolean hasFlags(Transaction transaction, int flags) {
        // The MIME type is checked first, so the body of a non-AMF side is never looked at.
        return isAmfType(ViewerUtils.getMimeType(transaction, flags)) && hasBody(transaction, flags);
    }

    static boolean isAmfType(String mimeType) {
        // The constant comes first, so a null MIME type gives false instead of throwing.
        return AmfConstants.MIME_TYPE_AMF.equals(mimeType) || AmfConstants.MIME_TYPE_AMF3_OBJECT.equals(mimeType);
    }
}
