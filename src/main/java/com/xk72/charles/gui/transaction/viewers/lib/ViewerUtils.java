package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

/**
 * Static helpers for viewers. In the flags argument bit 1 selects the request side of the
 * transaction; a clear bit selects the response.
 */
public final class ViewerUtils {

    /**
     * Not instantiable; every member is static.
     */
    private ViewerUtils() {
    }

    /** The request or response headers, or null when that side has none yet */
    public static Fields getHeaders(Transaction transaction, int flags) {
        // Other bits of flags have no effect on which side is chosen.
        return ((flags & 1) != 0) ? transaction.getRequestHeader() : transaction.getResponseHeader();
    }

    /**
     * The MIME type of the request or response, without parameters; when the headers name none it
     * is guessed from the path. Null when that side has no headers.
     */
    public static String getMimeType(Transaction transaction, int flags) {
        Fields fields = getHeaders(transaction, flags);
        if (fields != null) {
            // The second argument is true when these are request headers.
            return ContentTypeUtils.getMimeType(fields, (flags & 1) != 0, transaction.getPath());
        }
        return null;
    }
}
