package com.xk72.charles.gui.find;

import java.util.Objects;

/**
 * The settings of one search. Equal options are the same history entry.
 */
public final class FindOptions {

    /**
     * What is searched: the whole session, the selected node, or the transactions under a path.
     */
    public enum Scope {
        SESSION, SELECTION, PATH
    }

    private final boolean caseSensitive;
    private final boolean wholeWords;
    private final boolean regex;
    /** Bit set of the parts searched: 1 req header, 2 req body, 4 resp header, 8 resp body, 16 URL. */
    private final int where;
    private final String query;
    private final Scope scope;
    private final String path;

    public FindOptions(boolean caseSensitive, boolean wholeWords, boolean regex, int where, String query, Scope scope, String path) {
        this.caseSensitive = caseSensitive;
        this.wholeWords = wholeWords;
        this.regex = regex;
        this.where = where;
        this.query = query;
        this.scope = scope;
        this.path = path;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public boolean isWholeWords() {
        return wholeWords;
    }

    public boolean isRegex() {
        return regex;
    }

    public int getWhere() {
        return where;
    }

    public String getQuery() {
        return query;
    }

    public Scope getScope() {
        return scope;
    }

    public String getPath() {
        return path;
    }

    /**
     * Compares all seven fields; query and path may be null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FindOptions)) {
            return false;
        }
        FindOptions other = (FindOptions) obj;
        return caseSensitive == other.caseSensitive && wholeWords == other.wholeWords && regex == other.regex
                && where == other.where && Objects.equals(query, other.query) && scope == other.scope
                && Objects.equals(path, other.path);
    }

    /**
     * Hashes the same fields that equals compares, so equal options hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(caseSensitive, wholeWords, regex, where, query, scope, path);
    }
}
