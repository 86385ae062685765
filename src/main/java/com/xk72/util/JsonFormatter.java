/*
 * Parses the text as a single strict JSON value with a Gson reader, then writes the tree back out
 * through one shared pretty-printing Gson. Null is returned for blank input, for a failed parse
 * and for text left after the value, never an exception.
 */
package com.xk72.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;

/**
 * Pretty-prints strict JSON, keeping member order and number text as they were.
 */
public final class JsonFormatter {

    /**
     * Null members are written out rather than dropped, and HTML escaping is off, so characters
     * such as < and = stay as typed.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().disableHtmlEscaping().create();

    private JsonFormatter() {
    }

    /**
     * @return the indented JSON, or null if the text is not JSON
     */
    public static String format(String json) {
        if (json == null) {
            return null;
        }
        if (json.trim().isEmpty()) {
            return null;
        }
        try {
            JsonReader reader = new JsonReader(new StringReader(json));
            reader.setStrictness(Strictness.STRICT);
            JsonElement element = JsonParser.parseReader(reader);
            // Trailing content such as the second value in "{} []" makes format return null,
            // whether here or through the exception it raises.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                return null;
            }
            return GSON.toJson(element);
        } catch (JsonParseException | IllegalStateException | IOException e) {
            return null;
        }
    }
}
