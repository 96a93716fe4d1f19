/*
 * Stand-in for the JSON object model com.ibm.json.java, which no registry serves. It holds only
 * the members this project calls; parsing and writing JSON text is handed to Jackson.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A JSON object: a map from member names to values (String, Number, Boolean, JSONObject,
 * JSONArray or null).
 */
public class JSONObject extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Parses JSON text holding one object.
     * @param json the JSON text
     * @return the object, with nested objects as JSONObject and arrays as JSONArray
     * @throws IOException if the text is not a JSON object
     */
    public static JSONObject parse(final String json) throws IOException {
        return (JSONObject) wrap(MAPPER.readValue(json, Map.class));
    }

    /**
     * Writes this object as JSON text.
     * @param verbose true for indented text, false for compact text
     * @return the JSON text
     * @throws IOException if a value cannot be written as JSON
     */
    public String serialize(final boolean verbose) throws IOException {
        if (verbose) {
            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        }
        return MAPPER.writeValueAsString(this);
    }

    /**
     * Turns the maps and lists that Jackson reads into JSONObject and JSONArray, all the way down.
     */
    @SuppressWarnings("unchecked")
    private static Object wrap(final Object value) {
        if (value instanceof Map) {
            final JSONObject object = new JSONObject();
            ((Map<String, Object>) value).forEach((key, member) -> object.put(key, wrap(member)));
            return object;
        }
        if (value instanceof List) {
            final JSONArray array = new JSONArray();
            for (Object element : (List<Object>) value) {
                array.add(wrap(element));
            }
            return array;
        }
        return value;
    }
}
