package com.ibm.bi.platform.datasetutils.utils;

import com.ibm.bi.platform.datasetutils.converters.ConverterOptions;
import com.ibm.bi.platform.datasetutils.converters.DecimalPolicy;
import com.ibm.bi.platform.datasetutils.metadata.Column;
import com.ibm.bi.platform.datasetutils.metadata.ColumnMetadata;
import com.ibm.bi.platform.datasetutils.metadata.types.DecimalType;
import com.ibm.bi.platform.datasetutils.metadata.types.TypeFactory;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains generic helper methods for working with metadata.
 */
public abstract class MetadataUtils {

    protected static final Logger LOGGER = LoggerFactory.getLogger(MetadataUtils.class);

    /**
     * Checks if the provided xml element indicates a property.
     * 
     * @param element
     *            the metadata element.
     * @return true if the provided xml element indicates a property.
     */
    public static boolean isProperty(Element element) {
        Attribute attr = element.attribute("isProperty");
        // A missing attribute means false. Any value other than exactly "0", such as "1" or
        // "false", counts as a property.
        return attr != null && !"0".equals(attr.getValue());
    }

    /**
     * Checks if the provided cclTypeCode is a text type.
     * 
     * @param type
     *            the cclTypeCode.
     * @return true if the provided cclTypeCode is a text type.
     */
    public static boolean isTextType(byte type) {
        // These codes are also accepted by isSupportedType, and the default branch of
        // generateColumnFromRSVPMasterDataset maps them to STRING.
        switch (type) {
        case 1:
        case 22:
        case 45:
        case 46:
        case 55:
        case 56:
        case 100:
            return true;
        default:
            return false;
        }
    }

    /**
     * The method identifies whether the data type is supported or not.
     * 
     * @param type
     *            the data type
     * @return true if the data type is supported.
     */
    public static boolean isSupportedType(byte type){
        // Codes 16, 17 and 60 get interval types in generateColumnFromRSVPMasterDataset but return
        // false here.
        switch(type){
            case 1:
            case 2:
            case 4:
            case 6:
            case 8:
            case 10:
            case 11:
            case 12:
            case 22:
            case 45:
            case 46:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 100:
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Generates a {@link Column} for the given attributes from a CCL row.
     * 
     * @param name
     *            the name
     * @param type
     *            the CCLTYPE code
     * @param precision
     *            the precision (if applicable)
     * @param scale
     *            the scale (if applicable)
     * @param nullsOk the nullable flag
     * @return the {@link Column}
     */
    public static ColumnMetadata generateColumnFromRSVPMasterDataset(String name, byte type, int precision, int scale, 
            int nullsOk) {
        
        // Only exactly 1 makes the column nullable. Every other value gives a non-nullable column.
        boolean isNullable = nullsOk == 1;

        // Determine the type from the CCL type code
        switch (type) {
        case 2:
            // For this code and the next three, the precision argument is ignored. A nonzero scale
            // yields a decimal with precision fixed at 38.
            if (0 == scale) {
                return new Column(name, isNullable, TypeFactory.BYTE_TYPE);
            } else {
                return new Column(name, isNullable, TypeFactory.getDecimalType(DecimalUtils.MAX_PRECISION, scale));
            }
        case 4:
            if (0 == scale) {
                return new Column(name, isNullable, TypeFactory.SHORT_TYPE);
            } else {
                return new Column(name, isNullable, TypeFactory.getDecimalType(DecimalUtils.MAX_PRECISION, scale));
            }
        case 6:
            if (0 == scale) {
                return new Column(name, isNullable, TypeFactory.INTEGER_TYPE);
            } else {
                return new Column(name, isNullable, TypeFactory.getDecimalType(DecimalUtils.MAX_PRECISION, scale));
            }
        case 8:
            if (0 == scale) {
                return new Column(name, isNullable, TypeFactory.LONG_TYPE);
            } else {
                return new Column(name, isNullable, TypeFactory.getDecimalType(DecimalUtils.MAX_PRECISION, scale));
            }
        case 10:
            return new Column(name, isNullable, TypeFactory.FLOAT_TYPE);
        case 11:
            return new Column(name, isNullable, TypeFactory.DOUBLE_TYPE);
        case 12:
        case 54:
            // With scale 0 the narrowest type wins: up to 9 digits gives INTEGER, 10 to 18 gives
            // LONG, and more gives a decimal. The precision is passed through unchanged and may
            // exceed 38.
            if (0 == scale) {
                // Integer type
                if (precision <= DecimalUtils.MAX_INT_DIGITS) {
                    // This is within integer digit limits
                    return new Column(name, isNullable, TypeFactory.INTEGER_TYPE);
                } else if (precision <= DecimalUtils.MAX_LONG_DIGITS) {
                    // This is within long digit limits
                    return new Column(name, isNullable, TypeFactory.LONG_TYPE);
                } else {
                    return new Column(name, isNullable, TypeFactory.getDecimalType(precision, scale));
                }
            } else {
                return new Column(name, isNullable, TypeFactory.getDecimalType(precision, scale));
            }
        case 16:
        case 60:
            return new Column(name, isNullable, TypeFactory.INTERVAL_DAY_TIME_TYPE);
        case 17:
            return new Column(name, isNullable, TypeFactory.INTERVAL_YEAR_MONTH_TYPE);
        case 51:
            return new Column(name, isNullable, TypeFactory.BOOLEAN_TYPE);
        case 52:
            return new Column(name, isNullable, TypeFactory.TIME_TZ_TYPE);
        case 53:
            return new Column(name, isNullable, TypeFactory.TIMESTAMP_TZ_TYPE);
        case 57:
            return new Column(name, isNullable, TypeFactory.DATE_TYPE);
        case 58:
            return new Column(name, isNullable, TypeFactory.TIME_TYPE);
        case 59:
            return new Column(name, isNullable, TypeFactory.TIMESTAMP_TYPE);
        default:
            // An unknown code falls back to STRING with a warning instead of failing, so the
            // column is still produced.
            if(isTextType(type)) {
                return new Column(name, isNullable, TypeFactory.STRING_TYPE);
            }
            else {
                // Unknown type or unresolved type for col, so make it a string
                LOGGER.warn("Column (name={}) has an unsupported data type (cclTypeCode={}). It will be coerced to a "
                        + "STRING type.", name, type);
                return new Column(name, isNullable, TypeFactory.STRING_TYPE);
            }
        }
    }

    /**
     * Adjusts a decimal type as needed based on the desired type and decimal policy set in converter options.
     * 
     * @param columnName
     *            the name of the column with the given type.
     * @param providedType
     *            the original decimal type as provided.
     * @param converterOptions
     *            the options that dictate the adjustments to be made.
     * @return the adjusted {@link DecimalType}.
     */
    public static DecimalType adjustDecimalType(String columnName, DecimalType providedType,
            final ConverterOptions converterOptions) {

        // Types of up to 38 digits are returned as they are, whatever the policy.
        if (DecimalUtils.MAX_PRECISION >= providedType.getPrecision()) {
            return providedType;
        } else {

            if (DecimalPolicy.LEAST_SIGNIFICANT_DIGITS_REMOVAL == converterOptions.getDecimalPolicy()) {
                // Precision 40 with scale 5 drops 2 digits and gives DECIMAL(38,3). Precision 40
                // with scale 1 gives DECIMAL(38,0). Precision 40 with scale -3 gives scale -1.
                int truncatedDigits = providedType.getPrecision() - DecimalUtils.MAX_PRECISION;

                if (providedType.getScale() < 0) {
                    truncatedDigits *= -1;
                }

                if (Math.abs(providedType.getScale()) <= Math.abs(truncatedDigits)) {
                    // if, after the provided value has been truncated, the provided scale is <= to 0 then the scale
                    // should be 0.
                    return TypeFactory.getDecimalType(DecimalUtils.MAX_PRECISION, 0);
                } else {
                    return TypeFactory.getDecimalType(DecimalUtils.MAX_PRECISION, providedType.getScale()
                            - truncatedDigits); 
                }
            } else if (DecimalUtils.MAX_PRECISION < providedType.getScale()) {
                throw new DataTypeConversionException(columnName,
                        providedType,
                        String.format("Cannot truncate decimal values. Original scale (%s) for column '%s' is bigger "
                                + "than supported max precision (%s).",
                                providedType.getScale(),
                                columnName,
                                DecimalUtils.MAX_PRECISION));
            } else {
                return TypeFactory.getDecimalType(DecimalUtils.MAX_PRECISION, providedType.getScale());
            }
        }
    }

}
