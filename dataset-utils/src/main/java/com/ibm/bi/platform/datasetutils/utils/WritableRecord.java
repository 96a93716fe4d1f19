package com.ibm.bi.platform.datasetutils.utils;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;

/**
 * Define the API used by various converters to write typed values into a record,
 * field by field.
 */
public interface WritableRecord {

    /**
     * @return the number of fields in the record
     */
    public int size();

    /**
     * Set the field to null.
     * @param index the index of the field
     */
    public void setNull(int index);

    /**
     * Set the field to a boolean value.
     * @param index the index of the field
     * @param v     the value for the field
     */
    public void setBoolean(int index, boolean v);

    /**
     * Set the field to a byte value.
     * @param index the index of the field
     * @param v     the value for the field
     */
    public void setByte(int index, byte v);

    /**
     * Set the field to a byte array value.
     * @param index the index of the field
     * @param bytes the value for the field
     */
    public void setBinary(int index, byte[] bytes);

    /**
     * Set the field to the bytes of a ByteBuffer. Whether the bytes are copied and whether the
     * buffer's position moves is left to the implementation, so a caller should not change or
     * reuse the buffer after this call unless it knows the implementation copies.
     */
    public void setBinary(int index, ByteBuffer binary);

    /**
     * Set the field to a LocalDate value.
     * @param index the index of the field
     * @param v     the value for the field
     */
    public void setDate(int index, LocalDate v);


    /**
     * Set the field to a LocalDateTime value.
     * @param index the index of the field
     * @param v     the value for the field
     */
    public void setDateTime(int index, LocalDateTime v);

    /**
     * Set the field to a BigDecimal value.
     * @param index the index of the field
     * @param v     the value for the field
     */
    public void setDecimal(int index, BigDecimal v);

    /**
     * Set the field to a double value.
     * @param index the index of the field
     * @param v     the value for the field
     */
    public void setDouble(int index, double v);

    /**
     * Set the field to a float value.
     * @param index the index of the field
     * @param v     the value for the field
     */
    public void setFloat(int index, float v);

    /**
     * Set the field to an int value.
     * @param index the index of the field
     * @param v     the value for the field
     */
    public void setInt(int index, int v);

    /**
     * Set the field to a long value.
     * @param index the index of the field
     * @param v     the value for the field
     */
    public void setLong(int index, long v);

    /**
     * Set the field to an OffsetDateTime value.
     * @param index the index of the field
     * @param v     the value for the field
     */
    public void setOffsetDateTime(int index, OffsetDateTime v);

    /**
     * Set the field to an OffsetTime value, a time of day with its UTC offset and no date.
     */
    public void setOffsetTime(int index, OffsetTime v);

    /**
     * Set the field to a short value.
     * @param index the index of the field
     * @param v     the value for the field
     */
    public void setShort(int index, short v);

    /**
     * Set the field to a String value.
     * @param index the index of the field
     * @param v     the value for the field
     */
    public void setString(int index, String v);

    /**
     * Set the field to a LocalTime value.
     * @param index the index of the field
     * @param v     the value for the field
     */
    public void setTime(int index, LocalTime v);
}
