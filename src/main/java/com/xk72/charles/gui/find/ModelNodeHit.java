package com.xk72.charles.gui.find;

import com.xk72.charles.model.ModelNode;
import com.xk72.net.Location;

/**
 * One match inside a node's text: which part (where: 1 request header, 2 request body, 4 response
 * header, 8 response body, 16 URL) and the matched range [start, end) of that part's text.
 */
public class ModelNodeHit extends ModelNode {

    private static final long serialVersionUID = 1L;

    /** Characters of context shown either side of the match. */
    private static final int CONTEXT = 30;

    private final ModelNode node;
    /**
     * One bit of the part mask, not a combination.
     */
    private final int where;
    private final int start;
    private final int end;
    private final String text;

    public ModelNodeHit(ModelNode node, int where, int start, int end, String text) {
        this.node = node;
        this.where = where;
        this.start = start;
        this.end = end;
        this.text = text;
    }

    public ModelNode getNode() {
        return node;
    }

    public int getWhere() {
        return where;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /**
     * A hit locates as its node.
     */
    @Override
    public Location toLocation() {
        return node.toLocation();
    }

    /**
     * Only single bits have names; any other value gives an empty name.
     */
    private static String describeWhere(int where) {
        switch (where) {
            case 1:
                return "Request Header";
            case 2:
                return "Request Body";
            case 4:
                return "Response Header";
            case 8:
                return "Response Body";
            case 16:
                return "URL";
            default:
                return "";
        }
    }

    /**
     * The part's name and the match with some text around it, on one line; for example
     * Response Body: ...&lt;title&gt;Example Domain&lt;/title&gt;...
     */
    @Override
    public String toString() {
        if (text == null) {
            return describeWhere(where);
        }
        // Example: start 100, end 105, length 120 gives from 70 and to 120, so the text gets a
        // leading ellipsis and no trailing one.
        int from = Math.max(0, start - CONTEXT);
        int to = Math.min(text.length(), end + CONTEXT);
        StringBuilder sb = new StringBuilder(describeWhere(where)).append(": ");
        if (from > 0) {
            sb.append("\u2026");
        }
        sb.append(text, from, to);
        if (to < text.length()) {
            sb.append("\u2026");
        }
        // Whitespace runs, header line breaks among them, become single spaces so the result stays
        // on one line.
        return sb.toString().replaceAll("\\s+", " ");
    }
}
