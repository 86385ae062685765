/*
 * Wraps Gson's JsonReader so that the rest of the code can read JSON without try blocks. The three
 * helper methods check for a JSON null before they read. Every other override only forwards to the
 * superclass.
 */
package com.xk72.lib;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.Reader;

import lombok.SneakyThrows;

/**
 * A JsonReader whose methods declare no IOException (it is thrown on unchecked), with readers
 * for values that may be null.
 */
public final class ExtendedJsonReader
    extends JsonReader
{
    public ExtendedJsonReader(Reader in) {
        super(in);
    }

    /**
     * Returns null for a JSON null.
     */
    public final String nextStringOrNull()
    {
        // Peek first, then consume the null with nextNull. Without that step, nextString would
        // reject the null token and leave the reader stuck on it.
        if (peek() == JsonToken.NULL) {
            nextNull();
            return null;
        }
        return nextString();
    }

    /**
     * Returns the default for a JSON null.
     */
    public final int nextIntOrDefault(int defaultValue)
    {
        if (peek() == JsonToken.NULL) {
            nextNull();
            return defaultValue;
        }
        // Gson also reads a quoted number here. A value like 1.5 throws NumberFormatException
        // rather than being rounded.
        return nextInt();
    }

    /**
     * Reads an integer value as a Long, or null for a JSON null.
     */
    public final Long nextIntOrNull()
    {
        if (peek() == JsonToken.NULL) {
            nextNull();
            return null;
        }
        // Reads with nextLong, so a value past the int range, such as 3000000000, is returned
        // rather than rejected.
        return nextLong();
    }

    /**
     * No throws clause is declared, so a caller cannot catch IOException by name; it has to catch
     * Exception to handle read failures.
     */
    @Override
    @SneakyThrows
    public final void beginArray() {
        super.beginArray();
    }

    @Override
    @SneakyThrows
    public final void endArray() {
        super.endArray();
    }

    @Override
    @SneakyThrows
    public final void beginObject() {
        super.beginObject();
    }

    @Override
    @SneakyThrows
    public final void endObject() {
        super.endObject();
    }

    @Override
    @SneakyThrows
    public final boolean hasNext() {
        return super.hasNext();
    }

    @Override
    @SneakyThrows
    public final JsonToken peek() {
        return super.peek();
    }

    @Override
    @SneakyThrows
    public final String nextName() {
        return super.nextName();
    }

    @Override
    @SneakyThrows
    public final String nextString() {
        return super.nextString();
    }

    @Override
    @SneakyThrows
    public final boolean nextBoolean() {
        return super.nextBoolean();
    }

    @Override
    @SneakyThrows
    public final void nextNull() {
        super.nextNull();
    }

    @Override
    @SneakyThrows
    public final double nextDouble() {
        return super.nextDouble();
    }

    @Override
    @SneakyThrows
    public final long nextLong() {
        return super.nextLong();
    }

    @Override
    @SneakyThrows
    public final int nextInt() {
        return super.nextInt();
    }

    @Override
    @SneakyThrows
    public final void skipValue() {
        super.skipValue();
    }

    /**
     * Declares no checked exception, so try-with-resources around this reader needs no catch
     * clause for the close.
     */
    @Override
    @SneakyThrows
    public final void close() {
        super.close();
    }
}
