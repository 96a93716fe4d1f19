package com.ibm.bi.platform.datasetutils.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoField;
import java.time.temporal.JulianFields;

import org.apache.parquet.io.api.Binary;

/**
 * Contains convenience methods for converting between legacy and modern date-time formats.
 */
public class DateTimeUtils {

    /** The constant representation of the epoch (unix epoch) zero date. */
    public static final LocalDate EPOCH_ZERO_DATE = LocalDate.ofEpochDay(0);

    /** Private constructor to enforce static access only. */
    private DateTimeUtils() {
    }

    /**
     * Converts an OffsetTime to an INT96 timestamp.
     * 
     * @param offsetTime
     *            the OffsetTime
     * @param normalizeOffset
     *            the offset in which to store the time after normalization
     * @return the INT96 binary
     */
    public static Binary toInt96(OffsetTime offsetTime, ZoneOffset normalizeOffset) {
        // The instant is kept and then the offset is dropped, so 10:00+02:00 normalized to UTC
        // stores 08:00. Any change of day from crossing midnight is lost, because only the time is
        // kept.
        return toInt96(offsetTime.withOffsetSameInstant(normalizeOffset).toLocalTime());
    }

    /**
     * Converts a LocalTime to an INT96 timestamp with the epoch (unix epoch) zero date.
     * 
     * @param time
     *            the LocalTime
     * @return the INT96 binary
     */
    public static Binary toInt96(LocalTime time) {
        // Time-only values get 1970-01-01 as their date, so reading them back with fromInt96
        // yields that date.
        return toInt96(EPOCH_ZERO_DATE.atTime(time));
    }

    /**
     * Converts an OffsetDateTime to an INT96 timestamp.
     * 
     * @param offsetDateTime
     *            the OffsetDateTime
     * @param normalizeZone
     *            the ZoneId in which to store the timestamp after normalization
     * @return the INT96 binary
     */
    public static Binary toInt96(OffsetDateTime offsetDateTime, ZoneId normalizeZone) {
        return toInt96(offsetDateTime.atZoneSameInstant(normalizeZone).toLocalDateTime());
    }

    /**
     * Converts a LocalDateTime to an INT96 timestamp.
     * 
     * @param dateTime
     *            the LocalDateTime
     * @return the INT96 binary
     */
    public static Binary toInt96(LocalDateTime dateTime) {
        // Julian days are stored as an int
        int julianDay = (int) dateTime.getLong(JulianFields.JULIAN_DAY);
        // Nanos in a day are stored as a long
        long timeOfDayNanos = dateTime.getLong(ChronoField.NANO_OF_DAY);
        return toInt96(julianDay, timeOfDayNanos);
    }

    /**
     * Converts a Julian Day and nanos from midnight into an INT96 timestamp as a Parquet Binary.
     * 
     * @param julianDay
     *            the Julian Day
     * @param timeOfDayNanos
     *            the nanoseconds from midnight
     * @return the INT96 binary
     */
    private static Binary toInt96(int julianDay, long timeOfDayNanos) {
        // INT96 is 12 bytes in length
        ByteBuffer int96Buf = ByteBuffer.allocate(12);
        // Layout is 8 bytes of nanos-of-day followed by 4 bytes of Julian day, both little-endian.
        // fromInt96 reads in the same order, so the two must change together.
        int96Buf.order(ByteOrder.LITTLE_ENDIAN);
        int96Buf.putLong(timeOfDayNanos);
        int96Buf.putInt(julianDay);
        // Make ready for reading
        int96Buf.flip();
        // After flip the position is 0 and the limit is 12, so the Binary covers exactly the
        // written bytes.
        return Binary.fromConstantByteBuffer(int96Buf);
    }

    /**
     * Creates a UTC LocalDateTime from an INT96 Binary timestamp.
     * 
     * @note the INT96 timestamp is without timezone information. Hence, this method assigns UTC by default.
     * 
     * @param int96Value
     *            the INT96 Binary value
     * @return the LocalDateTime in UTC
     * @throws IllegalArgumentException
     *             if the value is not 12 bytes in length
     */
    public static LocalDateTime fromInt96(Binary int96Value) {
        // Any other length throws rather than being read partially.
        if (int96Value.length() == 12) {
            ByteBuffer int96Buf = int96Value.toByteBuffer();
            int96Buf.order(ByteOrder.LITTLE_ENDIAN);
            long timeOfDayNanos = int96Buf.getLong();
            int julianDay = int96Buf.getInt();
            // now() only supplies a starting object. Both the Julian day and the nanos-of-day are
            // replaced next, so the result does not depend on the clock.
            LocalDateTime localDateTime = LocalDateTime.now();
            // Default to UTC (see method-level javadoc comment)
            return localDateTime.with(JulianFields.JULIAN_DAY, julianDay).with(ChronoField.NANO_OF_DAY, timeOfDayNanos);
        } else {
            throw new IllegalArgumentException("INT96 value must be 12 bytes in length");
        }
    }

}
