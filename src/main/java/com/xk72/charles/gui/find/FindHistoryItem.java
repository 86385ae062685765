/*
 * Records one finished search, its options and its result count, as an entry for the find history.
 * toString builds the HTML label shown for that entry. The label joins the query with optional
 * scope, where-mask and count parts. Each part is wrapped and prefixed with a non-breaking space
 * only when its description is non-empty.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.lib.DefaultValueFormatter;

public final class FindHistoryItem {

    private final FindOptions options;
    /**
     * This is the count as reported when the search ended, and it may be above 100000. The label
     * caps it.
     */
    private final int resultCount;

    public FindHistoryItem(FindOptions options, int resultCount) {
        this.options = options;
        this.resultCount = resultCount;
    }

    public final String getQuery() {
        return this.options.getQuery();
    }

    public final FindOptions getOptions() {
        return this.options;
    }

    /**
     * Example: query "foo", SESSION scope, where 3, 42 results gives
     * <html>foo&nbsp;(requests)&nbsp;<b>42 results</b></html>. The query is inserted without HTML
     * escaping.
     */
    public final String toString() {
        String query = this.options.getQuery();
        FindOptions.Scope s = this.options.getScope();
        // The path only appears in the label when the scope is PATH.
        String scope = this.options.getPath();
        String scopeDescription = describeScope(s, scope);
        String wrappedScopeDescription = wrapDescription("<i>", scopeDescription, "</i>");
        int where = this.options.getWhere();
        String whereDescription = describeWhere(where);
        String wrappedWhereDescription = wrapDescription("(", whereDescription, ")");
        String resultCountDescription = describeCount(this.resultCount);
        String wrappedResultCountDescription = wrapDescription("<b>", resultCountDescription, "</b>");
        return "<html>" + query + wrappedScopeDescription + wrappedWhereDescription + wrappedResultCountDescription + "</html>";
    }

    /**
     * Counts above 100000 are shown as "more than" the formatted cap, matching the cap at which
     * SearchState stops collecting. A count of exactly 100000 is shown as its own number.
     */
    private static String describeCount(int count) {
        String resultCountDescription;
        if(count > 100000) {
            resultCountDescription = "more than " + DefaultValueFormatter.getInstance().format(100000L) + " results";
        } else {
            resultCountDescription = DefaultValueFormatter.getInstance().format(count) + " results";
        }
        return resultCountDescription;
    }

    private static String wrapDescription(String prefix, String description, String suffix) {
        // An empty description yields an empty string with no separator, so SESSION scope and the
        // full mask 31 add nothing to the label.
        return description.isEmpty() ? description : "&nbsp;" + prefix + description + suffix;
    }

    private static String describeScope(FindOptions.Scope s, String scope) {
        switch(s) {
            case PATH:
                // For example, path "/api" gives " in /api", which the caller wraps to "&nbsp;<i>
                // in /api</i>".
                return " in " + scope;
            case SELECTION:
                return " in current selection";
            case SESSION:
                return "";
            default:
                return "recognised scope";
        }
    }

    /**
     * where is a bit mask: 1 request header, 2 request body, 4 response header, 8 response body,
     * 16 URLs. Pairs collapse to one word: 3 to requests, 12 to responses, 5 to headers, 10 to
     * bodies. For example, 22 = 16+4+2 gives "urls, req body, resp header". 31 covers every part
     * and gives an empty text, while 0 or anything above 31 falls to the default.
     */
    private static String describeWhere(int where) {
        switch(where) {
            case 1:
                return "req header";
            case 2:
                return "req body";
            case 3:
                return "requests";
            case 4:
                return "resp header";
            case 5:
                return "headers";
            case 6:
                return "req body, resp header";
            case 7:
                return "requests, resp header";
            case 8:
                return "resp body";
            case 9:
                return "req header, resp body";
            case 10:
                return "bodies";
            case 11:
                return "requests, resp body";
            case 12:
                return "responses";
            case 13:
                return "req header, responses";
            case 14:
                return "req body, responses";
            case 15:
                return "requests, responses";
            case 16:
                return "urls";
            case 17:
                return "urls, req header";
            case 18:
                return "urls, req body";
            case 19:
                return "urls, requests";
            case 20:
                return "urls, resp header";
            case 21:
                return "urls, headers";
            case 22:
                return "urls, req body, resp header";
            case 23:
                return "urls, requests, resp header";
            case 24:
                return "urls, resp body";
            case 25:
                return "urls, req header, resp body";
            case 26:
                return "urls, bodies";
            case 27:
                return "urls, requests, resp body";
            case 28:
                return "urls, responses";
            case 29:
                return "urls, req header, responses";
            case 30:
                return "urls, req body, responses";
            case 31:
                return "";
            default:
                return "unrecognised where mask";
        }
    }
}
