/*
 * Checks how DecimalUtils encodes decimals to unscaled int, long or byte form and decodes them
 * back. It also checks how values are truncated or fitted against precision and scale limits.
 */
package com.ibm.bi.platform.datasetutils.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;

import org.apache.parquet.io.api.Binary;
import org.junit.Test;

public class DecimalUtilsTest {

    @Test
    public void smallNegativeValueInWideColumnIsPaddedWithTheSign() {
        // -0.1 at scale 1 is unscaled -1. In the 16 bytes used for precision 38, its two's
        // complement sign extension is all 0xFF bytes, and decoding those bytes gives -0.1 back.
        final Binary minusOneTenth = DecimalUtils.decimalToUnscaledBytes(new BigDecimal("-0.1"), 38, 1);
        final byte[] allOnes = new byte[16];
        Arrays.fill(allOnes, (byte) -1);
        assertArrayEquals(allOnes, minusOneTenth.getBytes());
        assertEquals(new BigDecimal("-0.1"), DecimalUtils.decimalFromBinary(minusOneTenth, 38, 1));
    }

    @Test
    public void encodingRejectsValuesThatDoNotFit() {
        // 12345 has five digits, too many for precision 4, and 1.25 cannot take scale 1 without
        // rounding, so each encoding throws.
        assertThrows(IllegalArgumentException.class,
                () -> DecimalUtils.decimalToUnscaledInt(new BigDecimal("12345"), 4, 0));
        assertThrows(ArithmeticException.class, () -> DecimalUtils.decimalToUnscaledLong(new BigDecimal("1.25"), 5, 1));
        // A precision one past MAX_PRECISION is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> DecimalUtils.decimalToUnscaledBytes(BigDecimal.ONE, DecimalUtils.MAX_PRECISION + 1, 0));
    }

    @Test
    public void truncationOfNegativeScalesAndFittingAtTheWholePartLimit() {
        assertEquals(new BigDecimal("120"), DecimalUtils.truncateDecimalValue(new BigDecimal("12E+3"), 40, 0));
        // 36 whole digits fit beside a scale of 2; 37 do not
        final BigDecimal fits = new BigDecimal("123456789012345678901234567890123456.12");
        // The second argument is the row number the exception carries; 7 is read back below.
        assertEquals(fits, DecimalUtils.fitDecimalValue("c", 1, fits));
        // Ten times fits has 37 whole digits, one too many.
        final ValueConversionException tooWide = assertThrows(ValueConversionException.class,
                () -> DecimalUtils.fitDecimalValue("c", 7, fits.multiply(BigDecimal.TEN)));
        assertEquals(7, tooWide.getRowNumber());
        // A scale of 39 is rejected even for the value one.
        assertThrows(ValueConversionException.class,
                () -> DecimalUtils.fitDecimalValue("c", 1, BigDecimal.ONE.setScale(39)));
    }
}
