package com.ibm.bi.platform.datasetutils.metadata.types;

import java.util.Arrays;
import java.util.List;

import org.apache.parquet.schema.DecimalMetadata;

/**
 * The column types. Each type carries its CCL type code; BINARY, which no Master Dataset code
 * maps to, carries 0.
 */
public final class TypeFactory {

    public static final Type BYTE_TYPE = new BaseType(EIntrinsicType.BYTE, (byte) 2, "TINYINT") { };
    public static final Type SHORT_TYPE = new BaseType(EIntrinsicType.SHORT, (byte) 4, "SMALLINT") { };
    public static final Type INTEGER_TYPE = new BaseType(EIntrinsicType.INT, (byte) 6, "INTEGER") { };
    public static final Type LONG_TYPE = new BaseType(EIntrinsicType.LONG, (byte) 8, "BIGINT") { };
    public static final Type FLOAT_TYPE = new BaseType(EIntrinsicType.FLOAT, (byte) 10, "REAL") { };
    public static final Type DOUBLE_TYPE = new BaseType(EIntrinsicType.DOUBLE, (byte) 11, "DOUBLE") { };
    public static final Type BOOLEAN_TYPE = new BaseType(EIntrinsicType.BOOLEAN, (byte) 51, "BOOLEAN") { };
    public static final Type BINARY_TYPE = new BaseType(EIntrinsicType.BINARY, (byte) 0, "VARBINARY") { };
    public static final Type STRING_TYPE = new StringType((byte) 1, "VARCHAR", false, false);
    public static final Type INTERVAL_DAY_TIME_TYPE = new StringType((byte) 16, "INTERVAL DAY TO SECOND", true, false);
    public static final Type INTERVAL_YEAR_MONTH_TYPE = new StringType((byte) 17, "INTERVAL YEAR TO MONTH", false, true);
    public static final Type DATE_TYPE = new TemporalType(EIntrinsicType.DATE, (byte) 57, "DATE", true, false, false) { };
    public static final Type TIME_TYPE = new TimeType((byte) 58, "TIME", false);
    public static final Type TIME_TZ_TYPE = new TimeType((byte) 52, "TIME WITH TIME ZONE", true);
    public static final Type TIMESTAMP_TYPE = new TimestampType((byte) 59, "TIMESTAMP", false);
    public static final Type TIMESTAMP_TZ_TYPE = new TimestampType((byte) 53, "TIMESTAMP WITH TIME ZONE", true);

    /** Every type above; decimals are made on demand. */
    private static final List<Type> TYPES = Arrays.asList(BYTE_TYPE, SHORT_TYPE, INTEGER_TYPE, LONG_TYPE, FLOAT_TYPE,
            DOUBLE_TYPE, BOOLEAN_TYPE, BINARY_TYPE, STRING_TYPE, INTERVAL_DAY_TIME_TYPE, INTERVAL_YEAR_MONTH_TYPE,
            DATE_TYPE, TIME_TYPE, TIME_TZ_TYPE, TIMESTAMP_TYPE, TIMESTAMP_TZ_TYPE);

    private TypeFactory() {
    }

    /**
     * @param precision the number of digits, which may be above 38
     * @param scale the number of digits after the decimal point
     * @return the decimal type
     */
    public static DecimalType getDecimalType(final int precision, final int scale) {
        return new DecimalType(precision, scale);
    }

    /**
     * @param decimalMetadata the precision and scale of a Parquet decimal
     * @return the decimal type
     */
    public static DecimalType getDecimalType(final DecimalMetadata decimalMetadata) {
        return getDecimalType(decimalMetadata.getPrecision(), decimalMetadata.getScale());
    }

    /**
     * @param cclTypeCode a CCL type code
     * @return the type that carries the code, or null for decimals and codes no type carries
     */
    public static Type getType(final int cclTypeCode) {
        for (Type type : TYPES) {
            if (type.getCCLTypeCode() == cclTypeCode) {
                return type;
            }
        }
        return null;
    }
}
