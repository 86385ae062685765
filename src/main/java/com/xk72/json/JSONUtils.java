package com.xk72.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONUtils {

    private JSONUtils() {
    }

    /**
     * Parses JSON text into a JsonMethodParser, a JSONArray or a simple value. Objects keep the
     * order of their keys.
     */
    public static Object parse(String json) throws JSONException {
        return new JsonMethodParser.Tokener(json).nextValue();
    }

    /**
     * Gives the JSON text of a value, so strings come back quoted.
     */
    public static String valueToString(Object value) throws JSONException {
        return JSONObject.valueToString(value);
    }

    /**
     * Inserts the value at the index, moving the later elements up by one.
     */
    public static void insert(JSONArray array, int index, Object value) throws JSONException {
        // Runs from the end down, so each element is copied up before its old slot is overwritten.
        for (int i = array.length() - 1; i >= index; i--) {
            array.put(i + 1, array.opt(i));
        }
        array.put(index, value);
    }

    public static void swap(JSONArray array, int index1, int index2) throws JSONException {
        // Held aside before index1 is overwritten.
        final Object value1 = array.opt(index1);
        array.put(index1, array.opt(index2));
        array.put(index2, value1);
    }
}
