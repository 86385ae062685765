/*
 * Shows JSON carried in the X-JSON header instead of the body. hasFlags accepts a transaction only
 * when that header exists and its text, after stripParentheses, parses. createViewer then passes
 * the same stripped text to errorViewer.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import org.json.JSONException;

public final class JsonHeaderViewer extends AbstractJSONTreeViewer {

    private static final String headerName = "X-JSON";

    @Override
    public final boolean hasFlags(Transaction item, int viewIndex) {
        Fields headers;
        // Null headers or an absent X-JSON field decline at once, without any parsing.
        if ((headers = ViewerUtils.getHeaders(item, viewIndex)) != null) {
            if (headers.getField(headerName) != null) {
                try {
                    String jsonContent;
                    // Matching works by parsing the header. A JSONException means
                    // the header cannot be used, so the viewer declines instead of failing.
                    parseJson(stripParentheses(jsonContent = headers.getField(headerName)));
                    return true;
                } catch (JSONException ex) {
                }
            }
        }
        return false;
    }

    @Override
    public final String getTitle() {
        return "JSON Header";
    }

    @Override
    public final int getSelectedIndex() {
        return 4;
    }

    @Override
    public final int getIndex() {
        return 70;
    }

    @Override
    public final ViewerComponent createViewer(Transaction item, int viewIndex) {
        Fields headers;
        if ((headers = ViewerUtils.getHeaders(item, viewIndex)) != null) {
            return errorViewer(item, viewIndex, stripParentheses(headers.getField(headerName)));
        }
        return null;
    }

    private static String stripParentheses(String json) {
        // Trims first, then removes one enclosing pair of parentheses. For "  ((x)) " the result
        // is "(x)", so only the outer pair goes. Text with just one of the two parentheses comes
        // back trimmed but otherwise unchanged.
        if (((json = json.trim())).startsWith("(") && json.endsWith(")")) {
            json = json.substring(1, json.length() - 1);
        }
        return json;
    }
}
