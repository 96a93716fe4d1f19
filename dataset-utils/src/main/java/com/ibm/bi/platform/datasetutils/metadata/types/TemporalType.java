package com.ibm.bi.platform.datasetutils.metadata.types;

/**
 * A date or time type: which parts a value has, and whether it carries a time zone offset.
 */
public abstract class TemporalType extends BaseType {

    private final boolean date;
    private final boolean time;
    private final boolean timeZone;

    /**
     * CTOR.
     * @param intrinsicType the intrinsic type
     * @param cclTypeCode the CCL type code
     * @param xqeTypeString the SQL type name used in an XQE row type
     * @param hasDate true when values have a date
     * @param hasTime true when values have a time of day
     * @param hasTimeZone true when values carry a time zone offset
     */
    protected TemporalType(final EIntrinsicType intrinsicType, final byte cclTypeCode, final String xqeTypeString,
            final boolean hasDate, final boolean hasTime, final boolean hasTimeZone) {
        super(intrinsicType, cclTypeCode, xqeTypeString);
        this.date = hasDate;
        this.time = hasTime;
        this.timeZone = hasTimeZone;
    }

    /**
     * @return true when values have a date
     */
    public boolean hasDate() {
        return this.date;
    }

    /**
     * @return true when values have a time of day
     */
    public boolean hasTime() {
        return this.time;
    }

    /**
     * @return true when values carry a time zone offset
     */
    public boolean hasTimeZone() {
        return this.timeZone;
    }
}
