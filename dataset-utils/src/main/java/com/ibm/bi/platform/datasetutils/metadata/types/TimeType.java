package com.ibm.bi.platform.datasetutils.metadata.types;

/**
 * A time of day, with or without a time zone offset.
 */
public class TimeType extends TemporalType {

    /**
     * CTOR.
     * @param cclTypeCode the CCL type code
     * @param xqeTypeString the SQL type name used in an XQE row type
     * @param hasTimeZone true when values carry a time zone offset
     */
    TimeType(final byte cclTypeCode, final String xqeTypeString, final boolean hasTimeZone) {
        super(EIntrinsicType.TIME, cclTypeCode, xqeTypeString, false, true, hasTimeZone);
    }
}
