package com.ibm.bi.platform.datasetutils.utils;

/**
 * Abstract class for exceptions thrown when trying to convert values.
 *
 */
public abstract class ConversionException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    
    /** The name of the column whose value was going to be converted. */
    private final String columnName;
    
    
    /**
     * Creates a Conversion Exception.
     * 
     * @param colName
     *           the column name.
     * @param message
     *           the message.
     */
    public ConversionException(String colName, String message) {
        // Unchecked, so it passes through converter code without being declared. The column name
        // is kept apart from the message so handlers can report it on its own.
        super(message);
        this.columnName = colName;
    }
    
    
    /**
     * The name of the column whose value was going to be converted.
     * 
     * @return the column name.
     */
    public String getColumnName() {
        return this.columnName;
    }
}
