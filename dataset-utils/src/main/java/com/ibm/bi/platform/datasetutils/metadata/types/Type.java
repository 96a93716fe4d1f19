package com.ibm.bi.platform.datasetutils.metadata.types;

/**
 * The data type of a column.
 */
public interface Type {

    /**
     * @return the intrinsic type, which decides how values are stored and read
     */
    EIntrinsicType getIntrinsicType();

    /**
     * @return the CCL type code of the type
     */
    byte getCCLTypeCode();

    /**
     * @return the SQL type name used in an XQE row type, such as BIGINT or DECIMAL(10,2)
     */
    String toXQETypeString();
}
