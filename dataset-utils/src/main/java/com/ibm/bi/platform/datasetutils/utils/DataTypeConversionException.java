package com.ibm.bi.platform.datasetutils.utils;

import com.ibm.bi.platform.datasetutils.metadata.types.BaseType;

/**
 * Exception class for issues when trying to convert DataType / Column to equivalent type in other format/system.
 *
 */
public class DataTypeConversionException extends ConversionException {

    private static final long serialVersionUID = 1L;
    
    /** The type was going to be converted. */
    private final BaseType dataType;
    

    
    /**
     * Creates a DataTypeConversionException.
     * 
     * @param colName
     *           the column name.
     * @param type
     *           the type being converted.
     * @param message
     *            the message.
     */
    public DataTypeConversionException(String colName, BaseType type, String message) {
        // The column name is stored by the parent. The type is kept here so a handler can report
        // which type failed without parsing the message.
        super(colName, message);
        this.dataType = type;
    }
    
    /**
     * The type being converted.
     * 
     * @return the type.
     */
    public BaseType getType() {
        return this.dataType;
    }
}
