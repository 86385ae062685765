/*
 * Decodes a transaction body with the help of its headers and hands the text to errorViewer, which
 * builds the JSON tree view for the item and view index.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

public class JsonBodyViewer extends AbstractJSONTreeViewer {

    @Override
    public final String getTitle() {
        return "JSON";
    }

    @Override
    public ViewerComponent createViewer(Transaction item, int viewIndex) {
        Fields headers = ViewerUtils.getHeaders(item, viewIndex);
        byte[] decodedBody = getDecodedBody(item, viewIndex);
        String bodyText;
        // If either the headers or the decoded bytes are missing, an empty string is passed on, so
        // errorViewer still runs instead of the method returning null.
        if (headers != null && decodedBody != null) {
            bodyText = ContentTypeUtils.decodeBody(headers, decodedBody);
        } else {
            bodyText = "";
        }
        return errorViewer(item, viewIndex, bodyText);
    }
}
