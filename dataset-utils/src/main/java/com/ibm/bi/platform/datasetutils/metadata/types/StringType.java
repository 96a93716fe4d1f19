package com.ibm.bi.platform.datasetutils.metadata.types;

/**
 * A text type. The interval types are text types that carry one of the interval flags.
 */
public class StringType extends BaseType {

    private final boolean intervalDT;
    private final boolean intervalYM;

    /**
     * CTOR.
     * @param cclTypeCode the CCL type code
     * @param xqeTypeString the SQL type name used in an XQE row type
     * @param intervalDT true for a day to second interval
     * @param intervalYM true for a year to month interval
     */
    StringType(final byte cclTypeCode, final String xqeTypeString, final boolean intervalDT, final boolean intervalYM) {
        super(EIntrinsicType.STRING, cclTypeCode, xqeTypeString);
        this.intervalDT = intervalDT;
        this.intervalYM = intervalYM;
    }

    /**
     * @return true for a day to second interval
     */
    public boolean isIntervalDT() {
        return this.intervalDT;
    }

    /**
     * @return true for a year to month interval
     */
    public boolean isIntervalYM() {
        return this.intervalYM;
    }
}
