package com.ibm.bi.platform.datasetutils.parquet;

/**
 * This enum lists the supported Parquet compatibility assurance versions.
 */
public enum ParquetVersionEnum {

    /**
     * PARQUET LEGACY CCL.
     */
    LEGACY("LEGACY"),

    /**
     * PARQUET VERSION 1 CCL.
     */
    VERSION_1("VERSION_1");

    /**
     * Holds the constant's own name, which getParquetCAVersion() relies on when passing the
     * default to valueOf.
     */
    String value;

    ParquetVersionEnum(String v) {
        this.value = v;
    }

    /**
     * Gets the enum value.
     * @return the enum value
     */
    public String getValue() {
        return value;
    }

}
