/*
 * Shared string keys: the ms, ns and tz child names that DatasetWriteSupport writes at indexes 0
 * to 2 of a time or timestamp group, row metadata property names, and hint keys.
 */
package com.ibm.bi.platform.datasetutils.parquet;

public class ParquetConstants {

    public static final String MS = "ms"; // epoch millis
    public static final String NS = "ns"; // nanos of second
    public static final String TZ = "tz"; // timezone offset

    // Parquet row metadata property names
    public static final String DATASET_PARQUET_ROW_METADATA = "com.ibm.bi.platform.dataset.parquet.row.metadata";
    public static final String SPARK_SQL_PARQUET_ROW_METADATA = "org.apache.spark.sql.parquet.row.metadata";
    public static final String XQE_ROW_TYPE = "rowType";

    public static final String HINT_IS_INTERVAL_YM = "isIntervalYM";
    public static final String HINT_IS_INTERVAL_DT = "isIntervalDT";
    public static final String HINT_IS_TIME = "isTime";
    public static final String HINT_HAS_TIME_ZONE = "hasTimeZone";

    /**
     * Private, so the class holds constants only and cannot be created.
     */
    private ParquetConstants() { }
}
