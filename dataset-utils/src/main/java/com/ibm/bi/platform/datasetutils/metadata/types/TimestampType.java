package com.ibm.bi.platform.datasetutils.metadata.types;

/**
 * A date and time of day, with or without a time zone offset.
 */
public class TimestampType extends TemporalType {

    /**
     * CTOR.
     * @param cclTypeCode the CCL type code
     * @param xqeTypeString the SQL type name used in an XQE row type
     * @param hasTimeZone true when values carry a time zone offset
     */
    TimestampType(final byte cclTypeCode, final String xqeTypeString, final boolean hasTimeZone) {
        super(EIntrinsicType.TIMESTAMP, cclTypeCode, xqeTypeString, true, true, hasTimeZone);
    }
}
