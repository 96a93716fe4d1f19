package com.ibm.bi.platform.datasetutils.metadata.types;

/**
 * The base of the column types: an intrinsic type with its CCL type code and XQE type name.
 */
public abstract class BaseType implements Type {

    private final EIntrinsicType intrinsicType;
    private final byte cclTypeCode;
    private final String xqeTypeString;

    /**
     * CTOR.
     * @param intrinsicType the intrinsic type
     * @param cclTypeCode the CCL type code
     * @param xqeTypeString the SQL type name used in an XQE row type
     */
    protected BaseType(final EIntrinsicType intrinsicType, final byte cclTypeCode, final String xqeTypeString) {
        this.intrinsicType = intrinsicType;
        this.cclTypeCode = cclTypeCode;
        this.xqeTypeString = xqeTypeString;
    }

    /** {@inheritDoc} */
    @Override
    public EIntrinsicType getIntrinsicType() {
        return this.intrinsicType;
    }

    /** {@inheritDoc} */
    @Override
    public byte getCCLTypeCode() {
        return this.cclTypeCode;
    }

    /** {@inheritDoc} */
    @Override
    public String toXQETypeString() {
        return this.xqeTypeString;
    }

    /**
     * @return the XQE type name
     */
    @Override
    public String toString() {
        return this.xqeTypeString;
    }
}
