/*
 * Stand-in for the JSON object model com.ibm.json.java, which no registry serves (see JSONObject).
 */
package com.ibm.json.java;

import java.util.ArrayList;

/**
 * A JSON array: a list of values (String, Number, Boolean, JSONObject, JSONArray or null).
 */
public class JSONArray extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;
}
