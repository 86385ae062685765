/*
 * Pairs a parsed protobuf Message with the ExtensionRegistryBuilder it was parsed as, and offers
 * static search helpers that test field text against a query: matchesAny walks a collection and
 * stops at the first value that matches, leaving each single test to matches.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Message;
import com.xk72.protobuf.ExtensionRegistryBuilder;
import com.xk72.util.RegexEscaper;
import com.xk72.util.StringUtils;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A decoded protocol buffer message.
 */
public class DecodedMessage {


    /**
     * Tests if any of the field values matches the search.
     */
    public static boolean matchesAny(final String search, final Collection<String> fieldValues, final boolean caseSensitive, final boolean exactMatch, final boolean regexMatch) {
        // A null collection matches nothing, and an empty one also falls through to false.
        if (fieldValues == null) {
            return false;
        }

        for (final String fieldValue : fieldValues) {
            if (matches(search, fieldValue, caseSensitive, exactMatch, regexMatch)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests if a field value matches the search.
     */
    public static boolean matches(final String search, final String fieldValue, final boolean caseSensitive, final boolean exactMatch, final boolean regexMatch) {
        // An empty value and an empty search match only each other: search "" against field ""
        // gives true, but "" against "abc" or "abc" against "" gives false, so the branches below
        // can assume both strings are non-empty.
        if (StringUtils.isEmpty(fieldValue) || StringUtils.isEmpty(search)) {   // special case for empty values
            return StringUtils.isEmpty(fieldValue) && StringUtils.isEmpty(search);
        } else if (regexMatch) {
            final Pattern pattern = RegexEscaper.compile(search, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
            final Matcher matcher = pattern.matcher(fieldValue);
            // Exact match needs the pattern to cover the whole value, otherwise any occurrence is
            // enough: pattern a.c finds a match in "xabcx" but does not match it.
            return exactMatch ? matcher.matches() : matcher.find();
        } else if (exactMatch) {
            // Without regex, exact match is plain string equality, optionally ignoring case; the
            // final branch is a substring test, so case-insensitive search "ab" matches "xAbY".
            return caseSensitive ? search.equals(fieldValue) : search.equalsIgnoreCase(fieldValue);
        } else {
            // contains
            return caseSensitive ? fieldValue.indexOf(search) != -1
                    : fieldValue.toLowerCase().indexOf(search.toLowerCase()) != -1;
        }
    }

    /**
     * The type of the message that was parsed.
     */
    private ExtensionRegistryBuilder type;

    /**
     * The message that was parsed.
     */
    private Message message;

    public DecodedMessage(ExtensionRegistryBuilder type, Message message) {
        this.type = type;
        this.message = message;
    }

    public final ExtensionRegistryBuilder getType() {
        return type;
    }

    public final Message getMessage() {
        return message;
    }

    public DecodedMessage() {}
}
