package com.ibm.bi.platform.datasetutils.metadata.types;

/**
 * The intrinsic types of column values.
 */
public enum EIntrinsicType {
    BINARY, BOOLEAN, BYTE, DATE, DECIMAL, DOUBLE, FLOAT, INT, LONG, SHORT, STRING, TIME, TIMESTAMP
}
