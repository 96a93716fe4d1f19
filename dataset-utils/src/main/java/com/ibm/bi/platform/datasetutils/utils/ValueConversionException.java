package com.ibm.bi.platform.datasetutils.utils;

/**
 * An exception thrown for conversion errors.
 * Besides the column name, it gives access to the row number and the value in error.
 */
public class ValueConversionException extends ConversionException {

    private static final long serialVersionUID = 1L;
    private final String value;
    private final long   rowId;

    /**
     * Constructor for a new exception.
     */
    public ValueConversionException(String colName, long row, String val, String message) {

        // The column name and message go to the parent, while the row and the bad value are kept
        // here.
        super(colName, message);
        rowId  = row;
        value  = val;
    }

    /**
     * The input string for which parsing failed.
     * @return The value in error.
     */
    public String getValue() {
        return value;
    }

    /**
     * The row number of the line in error.
     * @return The row number.
     */
    public long getRowNumber() {
        return rowId;
    }
}
