/*
 * Checks the 12-byte INT96 timestamp layout written by DateTimeUtils.toInt96, its round trip
 * through fromInt96, and that fromInt96 rejects input of the wrong length.
 */
package com.ibm.bi.platform.datasetutils.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDateTime;

import org.apache.parquet.io.api.Binary;
import org.junit.Test;

public class DateTimeUtilsTest {

    @Test
    public void int96HoldsNanosOfDayThenJulianDayLittleEndian() {
        final LocalDateTime dateTime = LocalDateTime.of(1970, 1, 1, 0, 0, 1, 5);
        final ByteBuffer bytes = DateTimeUtils.toInt96(dateTime).toByteBuffer().order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(12, bytes.remaining());
        // 00:00:01.000000005 is 1,000,000,005 nanoseconds of the day; it is followed by Julian day
        // 2440588, which is 1970-01-01.
        assertEquals(1_000_000_005L, bytes.getLong());
        assertEquals(2440588, bytes.getInt());
        assertEquals(dateTime, DateTimeUtils.fromInt96(DateTimeUtils.toInt96(dateTime)));
        // "short" is five bytes, not twelve.
        assertThrows(IllegalArgumentException.class, () -> DateTimeUtils.fromInt96(Binary.fromString("short")));
    }
}
