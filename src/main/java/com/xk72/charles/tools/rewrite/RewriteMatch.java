package com.xk72.charles.tools.rewrite;

import java.util.regex.Matcher;

/**
 * The outcome of matching a rule's value: matched or not, and for a regex match the matcher that
 * holds its groups.
 */
final class RewriteMatch {
    static final RewriteMatch MATCH = new RewriteMatch(true, null);
    static final RewriteMatch NO_MATCH = new RewriteMatch(false, null);

    private final boolean matched;
    private final Matcher matcher;

    private RewriteMatch(boolean matched, Matcher matcher) {
        this.matched = matched;
        this.matcher = matcher;
    }

    RewriteMatch(Matcher matcher) {
        this(true, matcher);
    }

    boolean isMatched() {
        return matched;
    }

    Matcher getMatcher() {
        return matcher;
    }
}
