/*
 * Accumulates Spark-style JSON field descriptions in call order and wraps them into a struct
 * object on build. Each add method produces a field object with name, type, nullable and metadata
 * keys. addComplexField instead merges a nested struct, such as one built by a second instance of
 * this class, into the field. clear resets the list so the same instance can describe another row.
 */
package com.ibm.bi.platform.datasetutils.parquet;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Helper class to build Spark row metadata type.
 */
class SparkRowMetadataBuilder {

    /**
     * One JSON object per added field, in call order; build reads this list without emptying it.
     */
    private final List<JSONObject> fields = new ArrayList<>();

    /**
     * Removes all the previous added fields.
     * @return this builder instance
     */
    public SparkRowMetadataBuilder clear() {
        // Only the list is reset; JSON objects returned by earlier build calls keep their
        // contents.
        this.fields.clear();
        return this;
    }

    public SparkRowMetadataBuilder addDateField(final String name,
                                                final boolean nullable,
                                                final Map<String, Object> extraMetadata) {
        this.fields.add(toJsonSimpleField(name, "date", nullable, extraMetadata));
        return this;
    }

    public SparkRowMetadataBuilder addTimestampField(final String name,
                                          final boolean nullable,
                                          final Map<String, Object> extraMetadata) {
        this.fields.add(toJsonSimpleField(name, "timestamp", nullable, extraMetadata));
        return this;
    }

    public SparkRowMetadataBuilder addBinaryField(final String name,
                                       final boolean nullable,
                                       final Map<String, Object> extraMetadata) {
        this.fields.add(toJsonSimpleField(name, "binary", nullable, extraMetadata));
        return this;
    }

    public SparkRowMetadataBuilder addIntegerField(final String name,
                                        final boolean nullable,
                                        final Map<String, Object> extraMetadata) {
        this.fields.add(toJsonSimpleField(name, "integer", nullable, extraMetadata));
        return this;
    }

    public SparkRowMetadataBuilder addBooleanField(final String name,
                                        final boolean nullable,
                                        final Map<String, Object> extraMetadata) {
        this.fields.add(toJsonSimpleField(name, "boolean", nullable, extraMetadata));
        return this;
    }

    public SparkRowMetadataBuilder addLongField(final String name,
                                     final boolean nullable,
                                     final Map<String, Object> extraMetadata) {
        this.fields.add(toJsonSimpleField(name, "long", nullable, extraMetadata));
        return this;
    }

    public SparkRowMetadataBuilder addDoubleField(final String name,
                                       final boolean nullable,
                                       final Map<String, Object> extraMetadata) {
        this.fields.add(toJsonSimpleField(name, "double", nullable, extraMetadata));
        return this;
    }

    public SparkRowMetadataBuilder addFloatField(final String name,
                                      final boolean nullable,
                                      final Map<String, Object> extraMetadata) {
        this.fields.add(toJsonSimpleField(name, "float", nullable, extraMetadata));
        return this;
    }

    public SparkRowMetadataBuilder addShortField(final String name,
                                      final boolean nullable,
                                      final Map<String, Object> extraMetadata) {
        this.fields.add(toJsonSimpleField(name, "short", nullable, extraMetadata));
        return this;
    }

    public SparkRowMetadataBuilder addByteField(final String name,
                                     final boolean nullable,
                                     final Map<String, Object> extraMetadata) {
        this.fields.add(toJsonSimpleField(name, "byte", nullable, extraMetadata));
        return this;
    }

    public SparkRowMetadataBuilder addStringField(final String name,
                                       final boolean nullable,
                                       final Map<String, Object> extraMetadata) {
        this.fields.add(toJsonSimpleField(name, "string", nullable, extraMetadata));
        return this;
    }

    public SparkRowMetadataBuilder addDecimalField(final String name,
                                        final boolean nullable,
                                        final int precision,
                                        final int scale,
                                        final Map<String, Object> extraMetadata) {
        // The type text embeds precision and scale; for example, precision 18 and scale 2 give
        // "decimal(18, 2)".
        this.fields.add(toJsonSimpleField(name, String.format("decimal(%d, %d)", precision, scale), nullable, extraMetadata));
        return this;
    }

    public SparkRowMetadataBuilder addComplexField(final String name,
                                        final boolean nullable,
                                        final JSONObject complexType,
                                        final Map<String, Object> extraMetadata) {
        // The field's type keys come from complexType itself rather than from a single type
        // string.
        this.fields.add(toJsonComplexField(name, complexType, nullable, extraMetadata));
        return this;
    }


    /**
     * Produces an object with "type" set to "struct" and a "fields" array; calling it again
     * returns a new object holding the same field objects.
     */
    public JSONObject build() {
        JSONObject structJson = new OrderedJSONObject();
        JSONArray fieldsJsonArr = new JSONArray();
        // Copies into a fresh array, so fields added after this call don't appear in an object
        // already returned.
        this.fields.forEach(fieldsJsonArr::add);
        structJson.put("type", "struct");
        structJson.put("fields", fieldsJsonArr);
        return structJson;
    }

    /**
     * type is either a fixed Spark type name such as "long" or the decimal text built by
     * addDecimalField.
     */
    private static JSONObject toJsonSimpleField(final String name, final String type, final boolean nullable, final Map<String, Object> extraMetadata) {
        JSONObject json = new OrderedJSONObject();
        JSONObject metaJson = new OrderedJSONObject();
        // A null map yields an empty metadata object, so every field carries a metadata key.
        if (null != extraMetadata) {
            extraMetadata.forEach(metaJson::put);
        }
        json.put("name", name);
        json.put("type", type);
        json.put("nullable", nullable);
        json.put("metadata", metaJson);
        return json;
    }

    /**
     * Builds the field like a simple one, but copies each entry of complexType in place of a type
     * string.
     */
    private static JSONObject toJsonComplexField(final String name, final JSONObject complexType, final boolean nullable, final Map<String, Object> extraMetadata) {
        JSONObject json = new OrderedJSONObject();
        JSONObject metaJson = new OrderedJSONObject();
        if (null != extraMetadata) {
            extraMetadata.forEach(metaJson::put);
        }

        json.put("name", name);
        // For a struct from build, this adds "type": "struct" and its "fields" array, inlining the
        // nested schema; since name was put first, a "name" key in complexType would replace it,
        // whereas nullable and metadata are written afterwards and take precedence.
        complexType.forEach(json::put);
        json.put("nullable", nullable);
        json.put("metadata", metaJson);
        return json;
    }
}
