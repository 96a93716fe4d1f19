package com.ibm.bi.platform.datasetutils.metadata;

import com.ibm.bi.platform.datasetutils.metadata.types.Type;

/**
 * The description of one column.
 */
public interface ColumnMetadata {

    /**
     * @return the column name
     */
    String getName();

    /**
     * @return true when the column may hold nulls
     */
    boolean isNullable();

    /**
     * @return the column type
     */
    Type getType();
}
