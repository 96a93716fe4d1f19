package com.ibm.bi.platform.datasetutils.metadata;

import com.ibm.json.java.JSONObject;

/**
 * The ordered columns of a row.
 */
public interface RowSchema {

    /**
     * @return the number of columns
     */
    int getNumOfColumns();

    /**
     * @param index the zero-based column index
     * @return the column at that index
     */
    ColumnMetadata getColumnMetadata(int index);

    /**
     * @param name the column name
     * @return the column with that name, or null when there is none
     */
    ColumnMetadata getColumnMetadata(String name);

    /**
     * @return the schema as JSON, which gives back every column exactly when read again
     */
    JSONObject toJson();
}
