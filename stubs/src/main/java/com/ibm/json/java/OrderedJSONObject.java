/*
 * Stand-in for the JSON object model com.ibm.json.java, which no registry serves (see JSONObject).
 */
package com.ibm.json.java;

/**
 * A JSON object that writes its members in the order they were put. This stand-in's JSONObject
 * already keeps that order.
 */
public class OrderedJSONObject extends JSONObject {

    private static final long serialVersionUID = 1L;
}
