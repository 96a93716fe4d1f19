package com.ibm.bi.platform.datasetutils.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.math.BigDecimal;

import org.apache.parquet.io.api.Binary;
import org.junit.Test;

public class DecimalUtilsTest {

    @Test
    public void unscaledCodecsRoundTripAndPadWithTheSign() {
        assertEquals(-12345, DecimalUtils.decimalToUnscaledInt(new BigDecimal("-123.45"), 9, 2));
        assertEquals(new BigDecimal("-123.45"), DecimalUtils.decimalFromUnscaledInt(-12345, 9, 2));
        assertEquals(1234500L, DecimalUtils.decimalToUnscaledLong(new BigDecimal("123.45"), 18, 4));
        assertEquals(new BigDecimal("123.4500"), DecimalUtils.decimalFromUnscaledLong(1234500L, 18, 4));

        final Binary minusOne = DecimalUtils.decimalToUnscaledBytes(new BigDecimal("-0.1"), 5, 1);
        assertArrayEquals(new byte[] {-1, -1, -1}, minusOne.getBytes());
        assertEquals(new BigDecimal("-0.1"), DecimalUtils.decimalFromBinary(minusOne, 5, 1));
        final BigDecimal wide = new BigDecimal("-12345678901234567890123456789012345.678");
        assertEquals(wide, DecimalUtils.decimalFromBinary(DecimalUtils.decimalToUnscaledBytes(wide, 38, 3), 38, 3));
        assertEquals(16, DecimalUtils.decimalToUnscaledBytes(wide, 38, 3).length());
    }

    @Test
    public void encodingRejectsValuesThatDoNotFit() {
        assertThrows(IllegalArgumentException.class,
                () -> DecimalUtils.decimalToUnscaledInt(new BigDecimal("12345"), 4, 0));
        assertThrows(ArithmeticException.class, () -> DecimalUtils.decimalToUnscaledLong(new BigDecimal("1.25"), 5, 1));
        assertThrows(IllegalArgumentException.class,
                () -> DecimalUtils.decimalToUnscaledBytes(BigDecimal.ONE, DecimalUtils.MAX_PRECISION + 1, 0));
    }

    @Test
    public void bytesForPrecision() {
        assertEquals(4, DecimalUtils.minBytesForPrecision(9));
        assertEquals(5, DecimalUtils.minBytesForPrecision(10));
        assertEquals(16, DecimalUtils.minBytesForPrecision(38));
        assertEquals(38, DecimalUtils.maxPrecisionForBytes(16));
    }

    @Test
    public void truncationDropsTheLowestDigitsAndFittingChecksTheWholePart() {
        assertEquals(new BigDecimal("-1.234"), DecimalUtils.truncateDecimalValue(new BigDecimal("-1.23456"), 40, 3));
        assertEquals(new BigDecimal("120"), DecimalUtils.truncateDecimalValue(new BigDecimal("12E+3"), 40, 0));
        final BigDecimal fits = new BigDecimal("123456789012345678901234567890123456.12");
        assertEquals(fits, DecimalUtils.fitDecimalValue("c", 1, fits));
        final ValueConversionException tooWide = assertThrows(ValueConversionException.class,
                () -> DecimalUtils.fitDecimalValue("c", 7, fits.multiply(BigDecimal.TEN)));
        assertEquals(7, tooWide.getRowNumber());
        assertThrows(ValueConversionException.class,
                () -> DecimalUtils.fitDecimalValue("c", 1, BigDecimal.ONE.setScale(39)));
    }
}
