package com.ibm.bi.platform.datasetutils.utils;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;

/**
 * Provides a generic representation for reading dataset records. See below for a description of object types
 * that should be used, based on the {@code BaseType} of the field.
 * 
 * <table summary="Object types to use for BaseType">
 * <tr>
 * <th>BaseType</th>
 * <th>Java Object Type (Signed)</th>
 * </tr>
 * <tr>
 * <td>BOOLEAN</td>
 * <td>Boolean</td>
 * </tr>
 * <tr>
 * <td>BYTE, SHORT, INTEGER, LONG</td>
 * <td>Byte, Short, Integer, Long (respectively)</td>
 * </tr>
 * <tr>
 * <td>FLOAT, DOUBLE</td>
 * <td>Float, Double (respectively)</td>
 * </tr>
 * <tr>
 * <td>DECIMAL</td>
 * <td>{@code java.math.BigDecimal}</td>
 * </tr>
 * <tr>
 * <td>DATE</td>
 * <td>{@code java.time.LocalDate}</td>
 * </tr>
 * <tr>
 * <td>TIMESTAMP</td>
 * <td>{@code java.time.LocalDateTime}</td>
 * </tr>
 * <tr>
 * <td>TIMESTAMP_TZ</td>
 * <td>{@code java.time.OffsetDateTime}</td>
 * </tr>
 * <tr>
 * <td>TIME</td>
 * <td>{@code java.time.LocalTime}</td>
 * </tr>
 * <tr>
 * <td>TIME_TZ</td>
 * <td>{@code java.time.OffsetTime}</td>
 * </tr>
 * <tr>
 * <td>STRING</td>
 * <td>{@code java.lang.String}</td>
 * </tr>
 * <tr>
 * <td>BINARY</td>
 * <td>{@code java.nio.ByteBuffer}</td>
 * </tr>
 * <tr>
 * <td>INTERVAL_DAY_TIME, INTERVAL_YEAR_MONTH</td>
 * <td>Currently not used/supported (represent with {@link #getString(int)} for now)</td>
 * </tr>
 * </table>
 * 
 * When asked, the following representations will be returned:
 * 
 * <table summary="Record representation to return">
 * <tr>
 * <th>Method</th>
 * <th>Object Representation Returned</th>
 * </tr>
 * <tr>
 * <td>{@link #getBoolean(int)}</td>
 * <td>booleans</td>
 * </tr>
 * <tr>
 * <td>{@link #getByte(int)}, {@link #getShort(int)}, {@link #getInt(int)}, {@link #getLong(int)}</td>
 * <td>byte, short, int, long</td>
 * </tr>
 * <tr>
 * <td>{@link #getFloat(int)}, {@link #getDouble(int)}</td>
 * <td>float, double</td>
 * </tr>
 * <tr>
 * <td>{@link #getDecimal(int)}</td>
 * <td>{@code java.math.BigDecimal}</td>
 * </tr>
 * <tr>
 * <td>{@link #getDate(int)}</td>
 * <td>{@code java.time.LocalDate}</td>
 * </tr>
 * <tr>
 * <td>{@link #getDateTime(int)}</td>
 * <td>{@code java.time.LocalDateTime}</td>
 * </tr>
 * <tr>
 * <td>{@link #getOffsetDateTime(int)}</td>
 * <td>{@code java.time.OffsetDateTime}</td>
 * </tr>
 * <tr>
 * <td>{@link #getTime(int)}</td>
 * <td>{@code java.time.LocalTime}</td>
 * </tr>
 * <tr>
 * <td>{@link #getOffsetTime(int)}</td>
 * <td>{@code java.time.OffsetTime}</td>
 * </tr>
 * <tr>
 * <td>{@link #getString(int)}</td>
 * <td>{@code java.lang.String}</td>
 * </tr>
 * <tr>
 * <td>{@link #getBinary(int)}</td>
 * <td>{@code java.nio.ByteBuffer}</td>
 * </tr>
 * <tr>
 * <td>{@link #isNull(int)}</td>
 * <td>Is the field null?</td>
 * </tr>
 * </table>
 */
public interface ReadableRecord {

    /**
     * Returns the size of the record (number of fields).
     * 
     * @return the size.
     */
    int size();

    /**
     * Is the field at the provided index null?
     * 
     * @param index
     *            the zero-based index of the field to query.
     * @return true, if the field at the provided index is null; false, otherwise.
     */
    boolean isNull(int index);

    /**
     * Returns the boolean value for the field at the provided index.
     * 
     * @param index
     *            the zero-based index of the field to query.
     * @return the boolean value.
     */
    boolean getBoolean(int index);

    /**
     * Returns the byte buffer representing binary data for the field at the provided index, if available.
     * Otherwise, must throw a {@code ClassCastException}.
     * 
     * @param index
     *            the zero-based index of the field to query.
     * @return the byte buffer.
     * @throws ClassCastException
     *             if the field is not binary data.
     */
    ByteBuffer getBinary(int index);

    /**
     * Returns the byte value for the field at the provided index.
     * 
     * @param index
     *            the zero-based index of the field to query.
     * @return the byte value.
     */
    byte getByte(int index);

    /**
     * Returns the Java 8 LocalDate representation of the field at the provided index, if available.
     * Otherwise, must throw a {@code ClassCastException}.
     * 
     * @param index
     *            the zero-based index of the field to query.
     * @return the java.time.LocalDate value.
     * @throws ClassCastException
     *             if the field is not a Java 8 LocalDate.
     */
    LocalDate getDate(int index);

    /**
     * Returns the Java 8 LocalTime representation of the field at the provided index, if available.
     * Otherwise, must throw a {@code ClassCastException}.
     * 
     * @param index
     *            the zero-based index of the field to query.
     * @return the java.time.LocalTime value.
     * @throws ClassCastException
     *             if the field is not a Java 8 LocalTime.
     */
    LocalTime getTime(int index);

    /**
     * Returns the Java 8 OffsetTime representation of the field at the provided index, if available.
     * Otherwise, must throw a {@code ClassCastException}.
     * 
     * @param index
     *            the zero-based index of the field to query.
     * @return the java.time.OffsetTime value.
     * @throws ClassCastException
     *             if the field is not a Java 8 OffsetTime.
     */
    OffsetTime getOffsetTime(int index);

    /**
     * Returns the Java 8 LocalDateTime representation of the field at the provided index, if available.
     * Otherwise, must throw a {@code ClassCastException}.
     * 
     * @param index
     *            the zero-based index of the field to query.
     * @return the java.time.LocalDateTime value.
     * @throws ClassCastException
     *             if the field is not a Java 8 LocalDateTime.
     */
    LocalDateTime getDateTime(int index);

    /**
     * Returns the Java 8 OffsetDateTime representation of the field at the provided index, if available.
     * Otherwise, must throw a {@code ClassCastException}.
     * 
     * @param index
     *            the zero-based index of the field to query.
     * @return the java.time.OffsetDateTime value.
     * @throws ClassCastException
     *             if the field is not a Java 8 OffsetDateTime.
     */
    OffsetDateTime getOffsetDateTime(int index);

    /**
     * Returns the Java BigDecimal representation of the field at the provided index, if available.
     * Otherwise, must throw a {@code ClassCastException}.
     * 
     * @param index
     *            the zero-based index of the field to query.
     * @return the java.math.BigDecimal value.
     * @throws ClassCastException
     *             if the field is not a Java BigDecimal.
     */
    BigDecimal getDecimal(int index);

    /**
     * Returns the double value for the field at the provided index.
     * 
     * @param index
     *            the zero-based index of the field to query.
     * @return the double value.
     */
    double getDouble(int index);

    /**
     * Returns the float value for the field at the provided index.
     * 
     * @param index
     *            the zero-based index of the field to query.
     * @return the float value.
     */
    float getFloat(int index);

    /**
     * Returns the int value for the field at the provided index.
     * 
     * @param index
     *            the zero-based index of the field to query.
     * @return the int value.
     */
    int getInt(int index);

    /**
     * Returns the long value for the field at the provided index.
     * 
     * @param index
     *            the zero-based index of the field to query.
     * @return the long value.
     */
    long getLong(int index);

    /**
     * Returns the short value for the field at the provided index.
     * 
     * @param index
     *            the zero-based index of the field to query.
     * @return the short value.
     */
    short getShort(int index);

    /**
     * Returns the {@code java.lang.String} value for the field at the provided index.
     * 
     * @param index
     *            the zero-based index of the field to query.
     * @return the String value.
     */
    String getString(int index);

}
