package com.ibm.bi.platform.datasetutils.metadata.types;

/**
 * A decimal type of any precision and scale. Two decimal types are equal when their precision and
 * scale are equal.
 */
public class DecimalType extends BaseType {

    /** The CCL type code of decimals. */
    public static final byte CCL_TYPE_CODE = 12;

    private final int precision;
    private final int scale;

    /**
     * CTOR.
     * @param precision the number of digits
     * @param scale the number of digits after the decimal point
     */
    DecimalType(final int precision, final int scale) {
        super(EIntrinsicType.DECIMAL, CCL_TYPE_CODE, String.format("DECIMAL(%d,%d)", precision, scale));
        this.precision = precision;
        this.scale = scale;
    }

    /**
     * @return the number of digits
     */
    public int getPrecision() {
        return this.precision;
    }

    /**
     * @return the number of digits after the decimal point
     */
    public int getScale() {
        return this.scale;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof DecimalType)) {
            return false;
        }
        final DecimalType decimal = (DecimalType) other;
        return this.precision == decimal.precision && this.scale == decimal.scale;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return 31 * this.precision + this.scale;
    }
}
