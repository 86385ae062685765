package com.xk72.json;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A JSONObject that keeps its keys in the order they were read or added, so names(), keys() and
 * the JSON text follow the source. Objects nested inside it are of this class too.
 */
public class JsonMethodParser extends JSONObject {

    /**
     * The keys in order. JSONObject's constructor calls put while it parses, before this class's
     * fields are initialised, so the list has no initialiser and is created on first use.
     */
    private List<String> keyOrder;

    public JsonMethodParser(String source) throws JSONException {
        this(new Tokener(source));
    }

    JsonMethodParser(JSONTokener x) throws JSONException {
        super(x);
    }

    private List<String> order() {
        if (keyOrder == null) {
            keyOrder = new ArrayList<String>();
        }
        return keyOrder;
    }

    @Override
    public JSONObject put(String key, Object value) throws JSONException {
        // Checked before super.put, after which the key is always present; a replaced key keeps
        // its position.
        final boolean added = !has(key);
        // A null value removes the key, through remove below.
        super.put(key, value);
        // A null value leaves no key, so nothing goes into the order.
        if (added && value != null) {
            order().add(key);
        }
        return this;
    }

    /**
     * Puts the value and moves its key to the given position.
     */
    public JsonMethodParser insertAt(String key, int index, Object value) throws JSONException {
        put(key, value);
        // False only when a null value dropped the key, which is then not put back. The index
        // counts positions after the key is taken out and must lie in 0 to size, or List.add
        // throws IndexOutOfBoundsException.
        if (order().remove(key)) {
            order().add(index, key);
        }
        return this;
    }

    /**
     * Swaps the positions of two keys; their values stay with them.
     */
    public void swap(int index1, int index2) {
        // Indexes are positions in the key order; outside it Collections.swap throws
        // IndexOutOfBoundsException.
        Collections.swap(order(), index1, index2);
    }

    @Override
    public Object remove(String key) {
        // Also reached from put with a null value, so the order never holds a key that has no
        // value.
        order().remove(key);
        return super.remove(key);
    }

    @Override
    public void clear() {
        order().clear();
        super.clear();
    }

    @Override
    public Set<String> keySet() {
        // A new set on each call, so changes to it do not reach this object.
        return new LinkedHashSet<String>(order());
    }

    @Override
    protected Set<Map.Entry<String, Object>> entrySet() {
        // Built in key order, so everything that walks the entries follows it.
        final Set<Map.Entry<String, Object>> entries = new LinkedHashSet<Map.Entry<String, Object>>();
        for (final String key : order()) {
            entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(key, opt(key)));
        }
        return entries;
    }

    @Override
    public JSONArray names() {
        // null when there are no keys, as JSONObject.names() gives.
        return order().isEmpty() ? null : new JSONArray(order());
    }

    /**
     * Reads every object, at any depth, as a JsonMethodParser.
     */
    static final class Tokener extends JSONTokener {

        Tokener(String source) {
            super(source);
        }

        @Override
        public Object nextValue() throws JSONException {
            // Peeks at the next non-blank character and steps back, so the value is read from its
            // start.
            final char c = nextClean();
            back();
            if (c == '{') {
                // Values inside it are read through this same tokener, so nested objects become
                // JsonMethodParser too.
                return new JsonMethodParser(this);
            }
            return super.nextValue();
        }
    }
}
