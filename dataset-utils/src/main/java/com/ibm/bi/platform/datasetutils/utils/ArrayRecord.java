/*
 * ArrayRecord holds one row as a fixed-length Object array indexed by field position. Each setter
 * boxes its value into a slot. Each getter casts the slot back to the matching boxed type, so a
 * value must be read with the getter of the type it was written with. Temporal getters instead
 * convert whatever temporal value is stored, and the offset getters assume UTC when the stored
 * value has no offset. Equality, hashing and text all follow the array contents.
 */
package com.ibm.bi.platform.datasetutils.utils;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Arrays;

/**
 * A simple row/record implementation backed by an array.
 */
public class ArrayRecord implements ReadableRecord, WritableRecord {

    /**
     * The array.
     */
    private final Object[] array;

    /**
     * Creates an {@code ArrayRecord} with null values of the given size.
     * 
     * @param length
     *            the size.
     */
    public ArrayRecord(int length) {
        this.array = new Object[length];
    }

    /**
     * Creates an {@code ArrayRecord} with the given values.
     * 
     * @param theArray
     *            the values.
     */
    public ArrayRecord(Object[] theArray) {
        // The given array is kept as is, not copied, so later writes to it by the caller show
        // through this record.
        this.array = theArray;
    }

    /**
     * Clears the array of all its values.
     */
    public void clear() {
        // The length stays the same, so size() is unchanged and every index stays valid.
        Arrays.fill(this.array, null);
    }   

    @Override
    public void setNull(int index) {
        this.array[index] = null;
    }

    @Override
    public void setBoolean(int index, boolean value) {
        this.array[index] = value;
    }

    @Override
    public void setBinary(int index, byte[] value) {
        // ByteBuffer.wrap shares the given byte array rather than copying it, so later changes to
        // that array alter the stored value.
        this.array[index] = ByteBuffer.wrap(value);
    }

    @Override
    public void setBinary(int index, ByteBuffer value) {
        this.array[index] = value;
    }

    @Override
    public void setByte(int index, byte value) {
        this.array[index] = value;
    }

    @Override
    public void setDate(int index, LocalDate value) {
        this.array[index] = value;
    }

    @Override
    public void setTime(int index, LocalTime value) {
        this.array[index] = value;
    }

    @Override
    public void setOffsetTime(int index, OffsetTime value) {
        this.array[index] = value;
    }

    @Override
    public void setDateTime(int index, LocalDateTime value) {
        this.array[index] = value;
    }

    @Override
    public void setOffsetDateTime(int index, OffsetDateTime value) {
        this.array[index] = value;
    }

    @Override
    public void setDecimal(int index, BigDecimal value) {
        this.array[index] = value;
    }

    @Override
    public void setDouble(int index, double value) {
        this.array[index] = value;
    }

    @Override
    public void setFloat(int index, float value) {
        this.array[index] = value;
    }

    @Override
    public void setInt(int index, int value) {
        this.array[index] = value;
    }

    @Override
    public void setLong(int index, long value) {
        this.array[index] = value;
    }

    @Override
    public void setShort(int index, short value) {
        this.array[index] = value;
    }

    @Override
    public void setString(int index, String value) {
        this.array[index] = value;
    }

    @Override
    public int size() {
        return this.array.length;
    }

    @Override
    public boolean isNull(int index) {
        return null == this.array[index];
    }

    @Override
    public boolean getBoolean(int index) {
        // The cast needs the exact boxed type, and unboxing a null slot throws
        // NullPointerException, so callers check isNull first.
        return (Boolean) this.array[index];
    }

    @Override
    public ByteBuffer getBinary(int index) {
        return (ByteBuffer) this.array[index];
    }

    @Override
    public byte getByte(int index) {
        // A value written with setInt and read here, or with getLong, fails with
        // ClassCastException, because an Integer is neither a Byte nor a Long.
        return (Byte) this.array[index];
    }

    @Override
    public LocalDate getDate(int index) {
        TemporalAccessor temporal = (TemporalAccessor) this.array[index];
        // LocalDate.from accepts any stored temporal that carries a date, so a stored
        // OffsetDateTime yields its local date part. A stored LocalTime has no date and throws
        // DateTimeException.
        return LocalDate.from(temporal);
    }

    @Override
    public LocalTime getTime(int index) {
        TemporalAccessor temporal = (TemporalAccessor) this.array[index];
        return LocalTime.from(temporal);
    }

    @Override
    public OffsetTime getOffsetTime(int index) {
        TemporalAccessor temporal = (TemporalAccessor) this.array[index];
        // Only values that carry an offset, such as OffsetTime or OffsetDateTime, support
        // OFFSET_SECONDS. A stored LocalTime of 10:15 takes the else branch and becomes 10:15Z.
        if (temporal.isSupported(ChronoField.OFFSET_SECONDS)) {
            return OffsetTime.from(temporal);
        } else { // If offset information is not present, assume UTC
            LocalTime localTime = LocalTime.from(temporal);
            return OffsetTime.of(localTime, ZoneOffset.UTC);
        }
    }

    @Override
    public LocalDateTime getDateTime(int index) {
        TemporalAccessor temporal = (TemporalAccessor) this.array[index];
        return LocalDateTime.from(temporal);
    }

    @Override
    public OffsetDateTime getOffsetDateTime(int index) {
        TemporalAccessor temporal = (TemporalAccessor) this.array[index];
        // A stored LocalDateTime keeps its wall-clock value and gets offset +00:00. A stored
        // LocalDate fails in LocalDateTime.from, because it has no time.
        if (temporal.isSupported(ChronoField.OFFSET_SECONDS)) {
            return OffsetDateTime.from(temporal);
        } else {
            // If it's a LocalDateTime, make it a UTC OffsetDateTime
            LocalDateTime localDateTime = LocalDateTime.from(temporal);
            return OffsetDateTime.of(localDateTime, ZoneOffset.UTC);
        }
    }

    @Override
    public BigDecimal getDecimal(int index) {
        return (BigDecimal) this.array[index];
    }

    @Override
    public double getDouble(int index) {
        // A value written with setFloat is a Float and fails this Double cast. No widening
        // happens.
        return (Double) this.array[index];
    }

    @Override
    public float getFloat(int index) {
        return (Float) this.array[index];
    }

    @Override
    public int getInt(int index) {
        return (Integer) this.array[index];
    }

    @Override
    public long getLong(int index) {
        return (Long) this.array[index];
    }

    @Override
    public short getShort(int index) {
        return (Short) this.array[index];
    }

    @Override
    public String getString(int index) {
        return (String) this.array[index];
    }

    @Override
    public String toString() {
        return Arrays.toString(this.array);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode combines each element's hashCode, which keeps it consistent with the
        // element-wise equals below.
        return Arrays.hashCode(this.array);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof check lets a subclass instance compare equal when its contents match.
        if (!(o instanceof ArrayRecord)) {
            return false;
        }
        ArrayRecord other = (ArrayRecord) o;
        // Elements are compared with their own equals, so BigDecimal 1.0 and 1.00 differ because
        // their scales differ. ByteBuffers compare their remaining bytes.
        return Arrays.equals(this.array, other.array);
    }
    

    /**
     * Convenience method for creating an ArrayRecord.
     * @param objects - the objects to be placed in the ArrayRecord
     * @return the created ArrayRecord
     */
    public static ArrayRecord of(Object... objects) {
        // The varargs array becomes the backing array directly, so a caller passing an explicit
        // array shares it with the record.
        return new ArrayRecord(objects);
    }
    
}
