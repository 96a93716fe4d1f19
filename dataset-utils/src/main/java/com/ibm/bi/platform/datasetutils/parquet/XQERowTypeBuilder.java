package com.ibm.bi.platform.datasetutils.parquet;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the XQE row type text of a row, such as ("a" BIGINT, "b" DATE).
 */
class XQERowTypeBuilder {

    private final List<String> fields = new ArrayList<>();

    /**
     * Removes all the previously added fields.
     */
    void clear() {
        this.fields.clear();
    }

    /**
     * Adds a field after the existing ones.
     * @param name the field name
     * @param xqeType the XQE type of the field
     */
    void addField(final String name, final String xqeType) {
        this.fields.add("\"" + name + "\" " + xqeType);
    }

    /**
     * @return the fields in parentheses, joined by ", "
     */
    String build() {
        return "(" + String.join(", ", this.fields) + ")";
    }
}
