package com.xk72.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Compiles regular expressions through a small cache, and escapes text for literal use in one.
 */
public final class RegexEscaper {

    private static final int CACHE_SIZE = 100;
    private static final String SPECIAL_CHARACTERS = "\\^$.|?*+()[]{}";

    /**
     * Access order plus removeEldestEntry keeps the 100 most recently used patterns. The map
     * itself is not synchronized, so every access locks CACHE.
     */
    private static final Map<String, Pattern> CACHE = new LinkedHashMap<String, Pattern>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Pattern> eldest) {
            return size() > CACHE_SIZE;
        }
    };

    private RegexEscaper() {
    }

    /**
     * Same as Pattern.compile(regex, flags), reusing a pattern compiled before with the same
     * arguments.
     */
    public static Pattern compile(String regex, int flags) {
        // Flags are part of the key, so one regex compiled with different flags is stored
        // separately.
        String key = flags + ":" + regex;
        synchronized (CACHE) {
            Pattern pattern = CACHE.get(key);
            if (pattern == null) {
                // A PatternSyntaxException propagates and nothing is cached.
                pattern = Pattern.compile(regex, flags);
                CACHE.put(key, pattern);
            }
            return pattern;
        }
    }

    /**
     * Puts a backslash before each regex metacharacter, so the text matches literally.
     */
    public static String escape(String text) {
        // Eight characters of headroom for the added backslashes.
        StringBuilder sb = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (SPECIAL_CHARACTERS.indexOf(c) != -1) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
