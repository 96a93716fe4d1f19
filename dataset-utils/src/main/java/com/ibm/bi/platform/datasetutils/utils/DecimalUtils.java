package com.ibm.bi.platform.datasetutils.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.parquet.io.api.Binary;

/**
 * Contains utility methods to manipulate and encode/decode decimal types for storage.
 */
public class DecimalUtils {

    /** The maximum precision for any decimal type. */
    public static final int MAX_PRECISION = 38;

    /** The maximum byte length of an int. */
    public static final int MAX_INT_BYTES = 4;

    /** The maximum value of an int. */
    public static final int MAX_INT_VALUE = 999999999;

    /** The maximum number of digits in an int. */
    public static final int MAX_INT_DIGITS = 9;

    /** The maximum byte length of a long. */
    public static final int MAX_LONG_BYTES = 8;

    /** The maximum value of a long. */
    public static final long MAX_LONG_VALUE = 999999999999999999L;

    /** The maximum number of digits in a long. */
    public static final int MAX_LONG_DIGITS = 18;

    /** Number of bytes to use to store a value with a given number of decimal digits of precision. */
    private static final int[] MIN_BYTES_FOR_PRECISION = new int[MAX_PRECISION];

    /** MathContext for a given number of decimal digits of precision. */
    private static final MathContext[] MATH_CONTEXT_FOR_PRECISION = new MathContext[MAX_PRECISION];

    static {
        // Both tables are indexed by precision - 1 and cover precisions 1 to 38.
        for (int precision = 0; precision < MAX_PRECISION; precision++) {
            MIN_BYTES_FOR_PRECISION[precision] = calculateMinBytesForPrecision(precision + 1);
            MATH_CONTEXT_FOR_PRECISION[precision] = new MathContext(precision + 1);
        }
    }

    /** Private constructor to enforce static access only. */
    private DecimalUtils() {
    }

    /**
     * The number of bytes to use to store decimal types of the given precision.
     * 
     * @param precision
     *            the number of decimal digits of precision
     * @return the number of bytes needed
     * @throws IllegalArgumentException
     *             if the precision is illegal. Must be &gt;= 1 and &lt;= {@value #MAX_PRECISION}
     */
    public static int minBytesForPrecision(int precision) {
        if (precision < 1 || precision > MAX_PRECISION) {
            throw new IllegalArgumentException(String.format("Illegal precision (%d); must be >= 0 and <= %d",
                    precision, MAX_PRECISION));
        }

        return MIN_BYTES_FOR_PRECISION[precision - 1];
    }

    /**
     * Calculates the maximum number of decimal digits that can be represented by the given number of bytes.
     * 
     * @param numBytes
     *            the number of bytes
     * @return the maximum precision that can be supported by the decimal type
     * @throws IllegalArgumentException
     *             if the number of bytes is illegal. Must be &gt; 0
     */
    public static int maxPrecisionForBytes(int numBytes) {
        if (numBytes < 1) {
            throw new IllegalArgumentException(String.format("Illegal number of bytes (%d); must be > 0", numBytes));
        }

        // This is the largest digit count whose all-nines value fits the signed range,
        // floor(log10(2^(8n-1) - 1)). For example, 4 bytes gives 9 and 16 bytes gives 38.
        return (int) Math.round(Math.floor(Math.log10(Math.pow(2.0, 8.0 * numBytes - 1.0) - 1.0)));
    }

    /**
     * Converts a Java BigDecimal value to an integer unscaled value for applications that can store an integer.
     * 
     * @note The value is simply cast to/trimmed to the desired precision and scale and then put into the integer.
     * 
     * @param decimal
     *            the BigDecimal value
     * @param precision
     *            the desired precision
     * @param scale
     *            the desired scale
     * @return the resulting integer unscaled value
     * @throws IllegalArgumentException
     *             if the desired precision is greater than {@value #MAX_INT_DIGITS} or if the value exceeds the
     *             desired precision
     * @throws ArithmeticException
     *             if the value cannot be set to the desired scale without rounding
     */
    public static int decimalToUnscaledInt(BigDecimal decimal, int precision, int scale) {
        if (precision > MAX_INT_DIGITS) {
            throw new IllegalArgumentException(
                    String.format("The desired precision (%d) must be <= %d to store as integer", precision,
                            MAX_INT_DIGITS));
        }
        // The cast cannot lose bits, because a precision of at most 9 keeps the unscaled value
        // within ±999,999,999.
        return (int) decimalToUnscaledLong(decimal, precision, scale);
    }

    /**
     * Converts a Java BigDecimal value to a long unscaled value for applications that can store a long.
     * 
     * @note The value is simply cast to/trimmed to the desired precision and scale and then put into the long.
     * 
     * @param decimal
     *            the BigDecimal value
     * @param precision
     *            the desired precision
     * @param scale
     *            the desired scale
     * @return the resulting long unscaled value
     * @throws IllegalArgumentException
     *             if the desired precision is greater than {@value #MAX_LONG_DIGITS} or if the value exceeds the
     *             desired precision
     * @throws ArithmeticException
     *             if the value cannot be set to the desired scale without rounding
     */
    public static long decimalToUnscaledLong(BigDecimal decimal, int precision, int scale) {
        if (precision > MAX_LONG_DIGITS) {
            throw new IllegalArgumentException(
                    String.format("The desired precision (%d) must be <= %d to store as long", precision,
                            MAX_LONG_DIGITS));
        }

        // setScale without a rounding mode throws ArithmeticException when digits would be
        // dropped, as with 1.25 at scale 1. Raising the scale pads zeros and can exceed the
        // precision: 123.4 at scale 3 becomes 123.400, which is 6 digits.
        BigDecimal adjustedDecimal = adjustDecimalForPrecisionAndScale(decimal, precision, scale);

        // With precision at most 18 the unscaled value always fits a long, so longValueExact does
        // not overflow here.
        return adjustedDecimal.unscaledValue().longValueExact();
    }

    /**
     * Converts a Java BigDecimal value to a binary value for applications that can store a binary value.
     * 
     * @note The value is simply cast to/trimmed to the desired precision and scale and then put into the binary object.
     * 
     * @param decimal
     *            the BigDecimal value
     * @param precision
     *            the desired precision
     * @param scale
     *            the desired scale
     * @return the resulting Parquet binary object
     * @throws IllegalArgumentException
     *             if the value exceeds the desired precision
     * @throws ArithmeticException
     *             if the value cannot be set to the desired scale without rounding
     */
    public static Binary decimalToUnscaledBytes(BigDecimal decimal, int precision, int scale) {
        // An illegal precision throws here, before any conversion work.
        int numBytes = minBytesForPrecision(precision);

        BigDecimal adjustedDecimal = adjustDecimalForPrecisionAndScale(decimal, precision, scale);

        // Get the unscaled value out as big-endian two's complement bytes
        byte[] unscaledBytes = adjustedDecimal.unscaledValue().toByteArray();
        if (unscaledBytes.length == numBytes) {
            // The unscaled bytes already fit the needed number of bytes
            return Binary.fromConstantByteArray(unscaledBytes);
        }
        // Unscaled bytes do not match the needed number of bytes; copy the
        // bytes so that the end is equivalent.
        byte[] paddedBytes = new byte[numBytes];
        // First, fill the leading bytes with the sign byte (assumes the needed
        // number of bytes is at least as large as the Java value).
        byte signByte = unscaledBytes[0] < 0 ? (byte) -1 : (byte) 0;
        // Sign extension pads with 0xFF for negatives and 0x00 otherwise, so the two's-complement
        // value is unchanged. For example, -1 at precision 5 becomes FF FF FF. The unscaled value
        // is below 10^precision ≤ 2^(8n-1), so it never needs more than numBytes bytes.
        Arrays.fill(paddedBytes, 0, numBytes - unscaledBytes.length, signByte);
        // Then copy the rest of the array across
        System.arraycopy(unscaledBytes, 0, paddedBytes, numBytes - unscaledBytes.length, unscaledBytes.length);

        return Binary.fromConstantByteArray(paddedBytes);
    }

    /**
     * Converts an integer storing an unscaled (scaled by 10^scale) number to a {@link BigDecimal}.
     * 
     * @param unscaled
     *            the unscaled value
     * @param precision
     *            the precision of the number
     * @param scale
     *            the scale of the number
     * @return the {@link BigDecimal} representation
     */
    public static BigDecimal decimalFromUnscaledInt(int unscaled, int precision, int scale) {
        return decimalFromUnscaledLong(unscaled, precision, scale);
    }

    /**
     * Converts a long storing an unscaled (scaled by 10^scale) number to a {@link BigDecimal}.
     * 
     * @param unscaled
     *            the unscaled value
     * @param precision
     *            the precision of the number
     * @param scale
     *            the scale of the number
     * @return the {@link BigDecimal} representation
     */
    public static BigDecimal decimalFromUnscaledLong(long unscaled, int precision, int scale) {
        // The MathContext rounds HALF_UP to the given precision, so an unscaled value with more
        // digits is rounded rather than rejected.
        return new BigDecimal(BigInteger.valueOf(unscaled), scale, mathContextForPrecision(precision));
    }

    /**
     * Converts a Parquet Binary value to a {@link BigDecimal}.
     * 
     * @param binary
     *            the Binary decimal value to convert
     * @param precision
     *            the precision of the decimal value
     * @param scale
     *            the scale of the decimal value
     * @return the {@link BigDecimal} representation
     */
    public static BigDecimal decimalFromBinary(Binary binary, int precision, int scale) {
        // Values of up to 18 digits are decoded through a long. Longer ones are read as big-endian
        // two's-complement bytes.
        if (precision <= MAX_LONG_DIGITS) {
            // Small enough to be an int or a long
            long unscaled = binaryToLong(binary);
            return decimalFromUnscaledLong(unscaled, precision, scale);
        } else {
            // Must be a larger value
            return new BigDecimal(new BigInteger(binary.getBytes()), scale, mathContextForPrecision(precision));
        }
    }

    /**
     * Calculates the number of bytes needed to store a decimal value with the given precision.
     * 
     * @param precision
     *            the precision of the decimal value
     * @return the number of bytes needed to store the decimal
     */
    private static int calculateMinBytesForPrecision(int precision) {
        int numBytes = 1; // Allow at least one byte
        // Picks the smallest byte count whose signed range, 2^(8n-1), reaches 10^precision. For
        // example, precision 2 gives 1 byte (128 ≥ 100), precision 9 gives 4 bytes (2^31 ≈ 2.1e9),
        // and precision 10 gives 5 bytes.
        while (Math.pow(2.0, 8 * numBytes - 1) < Math.pow(10.0, precision)) {
            numBytes++;
        }
        return numBytes;
    }

    /**
     * Returns a {@link MathContext} for the given decimal precision.
     * 
     * @param precision
     *            the decimal precision
     * @return the {@link MathContext}
     */
    private static MathContext mathContextForPrecision(int precision) {
        return MATH_CONTEXT_FOR_PRECISION[precision - 1];
    }

    /**
     * Adjusts a decimal value to meet the provided precision and scale.
     * 
     * @param decimal
     *            the decimal value
     * @param precision
     *            the desired precision
     * @param scale
     *            the desired scale
     * @return the adjusted {@link BigDecimal}
     * @throws IllegalArgumentException
     *             if the value exceeds the desired precision
     * @throws ArithmeticException
     *             if the value cannot be set to the desired scale without rounding
     */
    private static BigDecimal adjustDecimalForPrecisionAndScale(BigDecimal decimal, int precision, int scale) {
        // Adjust decimal to desired scale
        BigDecimal adjustedDecimal;
        if (decimal.scale() == scale) {
            // no adjustment needed
            adjustedDecimal = decimal;
        } else {
            // setScale adjusts the precision as needed
            adjustedDecimal = decimal.setScale(scale);
        }

        if (adjustedDecimal.precision() > precision) {
            throw new IllegalArgumentException(
                    String.format("The decimal value (%s) cannot be stored with the desired precision (%d) and "
                            + "scale (%d)", decimal.toString(), precision, scale));
        }

        return adjustedDecimal;
    }

    /**
     * Converts a Parquet Binary object encoding a decimal value into a long.
     * 
     * @param binary
     *            the Binary object
     * @return the long value
     */
    private static long binaryToLong(Binary binary) {
        if (binary.length() > Long.BYTES) {
            // Long's should be no more than Long.BYTES long
            throw new IllegalArgumentException(String.format("The length of binary value (%d) must be <= 8 to decode as"
                    + " long", binary.length()));
        }
        long unscaled = 0L;
        // Iterate from the first to last byte, most significant first
        ByteBuffer buffer = binary.toByteBuffer();
        byte[] bytes;
        int start, end;
        // Reads the backing array in place when one exists. Adding the array offset and position
        // respects a buffer that is a slice of a larger array.
        if (buffer.hasArray()) {
            bytes = buffer.array();
            start = buffer.arrayOffset() + buffer.position();
            end = buffer.arrayOffset() + buffer.limit();
        } else {
            bytes = binary.getBytes();
            start = 0;
            end = bytes.length;
        }
        for (int i = start; i < end; i++) {
            // Accumulates big-endian. The & 0xff stops each signed byte from sign-extending into
            // the higher bits.
            unscaled = (unscaled << 8) | (bytes[i] & 0xff);
        }
        // Unscaled should only use as many bits as we read from the buffer -
        // push the bits over to left, then take them back
        int bits = 8 * (end - start);
        // Sign-extends from the highest bit read. A single byte 0xFF accumulates as 255, and
        // shifting left 56 and arithmetically back gives -1. An empty value gives 0, because a
        // shift by 64 is masked to 0.
        unscaled = (unscaled << (64 - bits)) >> (64 - bits);
        return unscaled;
    }

    /**
     * Truncates the provided decimal value until it is at most 38 digits to fit into a decimal type in Parquet. This
     * truncation removes the last digits of the decimal.
     * 
     * @param inputValue
     *            the value to truncate.
     * @param originalPrecision
     *            the original precision.
     * @param newScale
     *            the new scale to be set.
     * @return the value truncated.
     */
    public static BigDecimal truncateDecimalValue(BigDecimal inputValue, int originalPrecision, int newScale) {

        if (DecimalUtils.MAX_PRECISION < originalPrecision) {
            BigInteger unscaledValue = inputValue.unscaledValue();
            // With a negative scale, the unscaled value is multiplied by ten once per step between
            // the two scale magnitudes. For example, scale -3 with newScale 0 turns 12 into 12000.
            if (inputValue.scale() < 0) {
                for (int i = 0; i < Math.abs(inputValue.scale()) - Math.abs(newScale); i++) {
                    unscaledValue = unscaledValue.multiply(BigInteger.TEN);
                }
            }

            // Drops the lowest digits by integer division, truncating toward zero. Precision 40
            // drops two digits, so 123456 becomes 1234. The loop stops early once the value
            // reaches zero.
            int numberOfTruncatedDigits = originalPrecision - DecimalUtils.MAX_PRECISION;
            for (int i = 0; i < numberOfTruncatedDigits; i++) {
                unscaledValue = unscaledValue.divide(BigInteger.TEN);
                // Check if the value has become zero.
                if (BigInteger.ZERO.equals(unscaledValue)) {
                    break;
                }
            }

            // newScale is applied to the truncated unscaled value as given, so it must account for
            // the dropped digits.
            return new BigDecimal(unscaledValue, newScale);
        }
        // Values of at most 38 digits come back unchanged, and newScale is ignored.
        return inputValue;
    }

    /**
     * Checks if the provided decimal value can fit the Parquet decimal representation based on its current precision
     * and scale. This check is done by first determining how many of the non-fractional digits of the value will
     * fit, and then checking if any of the remaining digits are non zero, if so an exception will be thrown. If the
     * non-fractional digits all fit, then the value is returned.
     * 
     * @param columnName
     *            the column name.
     * @param rowId
     *            the row number in which the value is located.
     * @param inputValue
     *            the value to check.
     * @return the value.
     */
    public static BigDecimal fitDecimalValue(String columnName, long rowId, BigDecimal inputValue) {

        // Without this check, 38 - scale would be negative and BigInteger.pow below would throw
        // ArithmeticException.
        if (inputValue.scale() > DecimalUtils.MAX_PRECISION) {
            throw new ValueConversionException(columnName,
                    rowId,
                    inputValue.unscaledValue().toString(),
                    String.format("Cannot convert decimal value with unscaled part, precision and scale (%s, %s, %s)"
                            + " for column '%s' located at row (%s).",
                            inputValue.unscaledValue(),
                            inputValue.precision(),
                            inputValue.scale(),
                            columnName,
                            rowId));
        }

        // The scale gives the number of fractional digits; the remaining digits of the max precision are left for the
        // whole part. These allow us to construct divisors to extract the fractional and the non-fractional parts.
        // If the whole part contains a non zero value beyond the digits that can fit, then the value does not fit.
        int numOfNonFractionalDigitsThatCanFit = DecimalUtils.MAX_PRECISION - inputValue.scale();

        BigInteger fractionalPartDivisor = BigInteger.TEN.pow(inputValue.scale());
        // For scale 2, 36 whole digits may remain. Unscaled 12345 gives the whole part 123, and
        // 123 divided by 10^36 is 0, so the value fits.
        BigInteger fittingNonFractionalPartDivisor = BigInteger.TEN.pow(numOfNonFractionalDigitsThatCanFit);

        // Extract the fractional part
        BigInteger[] quotientAndRemainder = inputValue.unscaledValue().divideAndRemainder(fractionalPartDivisor);
        BigInteger quotient = quotientAndRemainder[0];

        // Extract the fit and not fit parts of the non-fractional part
        BigInteger[] nonFittingQuotientPartAndFittingQuotientPart = quotient
                .divideAndRemainder(fittingNonFractionalPartDivisor);
        // Any nonzero digit above the fitting whole digits means the value cannot be stored in 38
        // digits at this scale.
        BigInteger nonFittingQuotientPart = nonFittingQuotientPartAndFittingQuotientPart[0];

        // If non fitting part is non zero, we have a problem
        if (BigInteger.ZERO.compareTo(nonFittingQuotientPart) != 0) {

            throw new ValueConversionException(columnName,
                    rowId,
                    inputValue.unscaledValue().toString(),
                    String.format("Cannot convert decimal value with unscaled part, precision and scale (%s, %s, %s)"
                            + " for column '%s' located at row (%s).",
                            inputValue.unscaledValue(),
                            inputValue.precision(),
                            inputValue.scale(),
                            columnName,
                            rowId));
        }

        // The value is returned unchanged. Its fractional digits are neither checked nor trimmed
        // here.
        return inputValue;
    }
}
