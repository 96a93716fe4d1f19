/*
 * Translates ReadableRecord rows into Parquet RecordConsumer calls according to a RowSchema and
 * ParquetOptions. init must run first: it applies LEGACY settings, derives the message schema and
 * footer metadata through ParquetMetadataGenerator, caches the normalizer form and time zone, and
 * builds one value writer per column from its intrinsic type and the options. prepareForWrite then
 * stores the consumer. Each write wraps one record in a message, skips null fields and hands each
 * non-null field to the writer cached for that column index. Dates, times and timestamps without
 * their own zone are placed in the configured zone or offset.
 */
package com.ibm.bi.platform.datasetutils.parquet;

import com.ibm.bi.platform.datasetutils.metadata.ColumnMetadata;
import com.ibm.bi.platform.datasetutils.metadata.RowSchema;
import com.ibm.bi.platform.datasetutils.metadata.types.DecimalType;
import com.ibm.bi.platform.datasetutils.metadata.types.TimeType;
import com.ibm.bi.platform.datasetutils.metadata.types.TimestampType;
import com.ibm.bi.platform.datasetutils.metadata.types.Type;
import com.ibm.bi.platform.datasetutils.utils.DateTimeUtils;
import com.ibm.bi.platform.datasetutils.utils.DecimalUtils;
import com.ibm.bi.platform.datasetutils.utils.ReadableRecord;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;

import org.apache.parquet.hadoop.api.WriteSupport;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.io.api.RecordConsumer;
import org.apache.parquet.schema.MessageType;

import shaded.org.apache.hadoop.conf.Configuration;

class DatasetWriteSupport extends WriteSupport<ReadableRecord> {

    private final RowSchema recordSchema;
    private final ParquetOptions options;
    /**
     * One writer per schema column, indexed by column position; filled by init and read by
     * writeRecordField, so writing before init throws NullPointerException.
     */
    private RecordFieldValueWriter[] valueWriters;
    /**
     * Set by prepareForWrite; every write goes through it.
     */
    private RecordConsumer recordConsumer;
    /**
     * Assigned only when Unicode normalization is enabled; only writeNormalizedString reads it.
     */
    private Normalizer.Form normalizerForm;
    /**
     * Used for zone-less timestamps, epoch-millis dates and offset-bearing INT96 timestamps.
     */
    private ZoneId timeZoneId;
    /**
     * Used for zone-less times in group form and for offset-bearing times in INT96 form.
     */
    private ZoneOffset timeZoneOffset;


    public DatasetWriteSupport(final RowSchema recordSchema, final ParquetOptions options) {
        if (null == recordSchema) {
            throw new NullPointerException("recordSchema was null");
        }
        this.recordSchema = recordSchema;
        if (null == options) {
            this.options = new ParquetOptions();
        } else {
            // Wraps the given options in a new ParquetOptions, which init may then adjust for
            // LEGACY mode.
            this.options = new ParquetOptions(options);
        }
    }

    @Override
    public WriteSupport.WriteContext init(final Configuration config) {

        // Read before the LEGACY adjustment and also written to footer metadata as is.
        final ParquetVersionEnum parquetCAVersion = options.getParquetCAVersion();

        // Versioned options
        switch (parquetCAVersion) {
            case LEGACY:
                options.setLegacyParquetCompatibility(); // Sets all versioned options to their legacy state
                break;
            case VERSION_1:
            default:
                // Nothing to do
                break;
        }

        // Create MessageType
        final ParquetMetadataGenerator metaGenerator = new ParquetMetadataGenerator(options);
        // process runs on the schema before the getters below read the metadata map and message
        // type.
        metaGenerator.process(recordSchema);
        final Map<String, String> extraMetadata = metaGenerator.getExtraMetadata();
        final MessageType schema = metaGenerator.getMessageType();

        // Parquet CA version
        extraMetadata.put(ParquetOptions.PARQUET_CA_VERSION, parquetCAVersion.getValue());

        // Unicode normalization
        if (options.isUnicodeNormalizeEnabled()) {
            // createStringWriter checks the same flag, so this form is set whenever
            // writeNormalizedString is in use.
            this.normalizerForm = options.getUnicodeNormalizerForm();
            extraMetadata.put(ParquetOptions.UNICODE_NORMALIZE, "true");
            extraMetadata.put(ParquetOptions.UNICODE_NORMALIZER_FORM, normalizerForm.name());
        }

        // Time zone handling
        timeZoneId = options.getTimeZoneId();
        timeZoneOffset = options.getTimeZoneOffset();
        // Written to footer metadata for every file, whatever the column types.
        extraMetadata.put(ParquetOptions.TIME_ZONE_ID, timeZoneId.getId());
        extraMetadata.put(ParquetOptions.TIME_ZONE_OFFSET_ID, timeZoneOffset.getId());

        // Value writers
        final int numFields = recordSchema.getNumOfColumns();
        // Built after all option changes above, so each column's encoding is fixed for the whole
        // file.
        valueWriters = new RecordFieldValueWriter[numFields];
        for (int fieldIndex = 0; fieldIndex < numFields; fieldIndex++) {
            final ColumnMetadata fieldMeta = recordSchema.getColumnMetadata(fieldIndex);
            valueWriters[fieldIndex] = createValueWriter(fieldMeta);
        }

        // Return write context
        return new WriteSupport.WriteContext(schema, extraMetadata);
    }

    private RecordFieldValueWriter createValueWriter(final ColumnMetadata fieldMeta) {
        final Type fieldType = fieldMeta.getType();
        final RecordFieldValueWriter writer;
        // Time, date, decimal and timestamp defer to factories that also read options or the
        // column's type details; any other type fails here during init rather than when a row is
        // written.
        switch (fieldType.getIntrinsicType()) {
            case STRING:
                writer = createStringWriter();
                break;
            case INT:
                writer = this::writeInt;
                break;
            case LONG:
                writer = this::writeLong;
                break;
            case DOUBLE:
                writer = this::writeDouble;
                break;
            case FLOAT:
                writer = this::writeFloat;
                break;
            case BOOLEAN:
                writer = this::writeBoolean;
                break;
            case SHORT:
                writer = this::writeShort;
                break;
            case BINARY:
                writer = this::writeBinary;
                break;
            case BYTE:
                writer = this::writeByte;
                break;
            case TIME:
                writer = createTimeWriter((TimeType) fieldType);
                break;
            case DATE:
                writer = createDateWriter();
                break;
            case DECIMAL:
                writer = createDecimalWriter((DecimalType) fieldType);
                break;
            case TIMESTAMP:
                writer = createTimestampWriter((TimestampType) fieldType);
                break;
            default:
                throw new IllegalArgumentException("Unsupported data type: " + fieldType.getIntrinsicType());
        }
        return writer;
    }

    /**
     * Epoch millis use the start of the date in timeZoneId, while epoch days do not depend on any
     * zone.
     */
    private RecordFieldValueWriter createDateWriter() {
        if (options.isDateAsEpochMillisEnabled()) {
            return this::writeDateAsEpochMillis;
        }
        return this::writeDateAsEpochDays;
    }

    /**
     * hasTimeZone is read once here and captured, so each row skips the type lookup; the group
     * form writes millis, nanos and an optional offset, the other form an INT96 binary from
     * DateTimeUtils.
     */
    private RecordFieldValueWriter createTimestampWriter(final TimestampType type) {
        if (options.isTimestampAsGroupEnabled()) {
            return (record, fieldIndex, consumer) -> writeTimestampAsGroup(record, fieldIndex, consumer, type.hasTimeZone());
        }
        return (record, fieldIndex, consumer) -> writeTimestampAsInt96(record, fieldIndex, consumer, type.hasTimeZone());
    }

    /**
     * Time columns follow the timestamp group setting too; there is no separate option for time.
     */
    private RecordFieldValueWriter createTimeWriter(final TimeType type) {
        if (options.isTimestampAsGroupEnabled()) {
            return (record, fieldIndex, consumer) -> writeTimeAsGroup(record, fieldIndex, consumer, type.hasTimeZone());
        }
        return (record, fieldIndex, consumer) -> writeTimeAsInt96(record, fieldIndex, consumer, type.hasTimeZone());
    }

    private RecordFieldValueWriter createDecimalWriter(final DecimalType decimalType) {
        final int precision = decimalType.getPrecision();
        final int scale = decimalType.getScale();

        // INT32
        if (precision <= DecimalUtils.MAX_INT_DIGITS) {
            return (record, fieldIndex, consumer) -> {
                final BigDecimal decimal = record.getDecimal(fieldIndex);
                final int unscaledInt = DecimalUtils.decimalToUnscaledInt(decimal, precision, scale);
                consumer.addInteger(unscaledInt);
            };
        }
        // INT64
        if (precision <= DecimalUtils.MAX_LONG_DIGITS) {
            return (record, fieldIndex, consumer) -> {
                final BigDecimal decimal = record.getDecimal(fieldIndex);
                final long unscaledLong = DecimalUtils.decimalToUnscaledLong(decimal, precision, scale);
                consumer.addLong(unscaledLong);
            };
        }
        // string-backed decimal
        if (options.isDecimalAsStringEnabled()) {
            return (record, fieldIndex, consumer) -> {
                final BigDecimal decimal = record.getDecimal(fieldIndex);
                // BigDecimal.toString gives exponent notation, such as 1E+40, for a negative
                // scale, and that text is stored as is.
                final Binary decStr = Binary.fromString(decimal.toString());
                consumer.addBinary(decStr);
            };
        }
        // binary-backed decimal
        return (record, fieldIndex, consumer) -> {
            final BigDecimal decimal = record.getDecimal(fieldIndex);
            final Binary unscaledBytes = DecimalUtils.decimalToUnscaledBytes(decimal, precision, scale);
            consumer.addBinary(unscaledBytes);
        };
    }

    private RecordFieldValueWriter createStringWriter() {
        if (options.isUnicodeNormalizeEnabled()) {
            return this::writeNormalizedString;
        }
        return this::writeString;
    }

    @Override
    public void prepareForWrite(final RecordConsumer consumer) {
        this.recordConsumer = consumer;
    }

    @Override
    public void write(final ReadableRecord record) {
        // Every record becomes one message even if all its fields are null.
        recordConsumer.startMessage();
        writeRecord(record);
        recordConsumer.endMessage();
    }

    private void writeRecord(final ReadableRecord record) {
        final int numFields = recordSchema.getNumOfColumns();
        // Checked before the loop, so no field of a record with the wrong width reaches the
        // consumer.
        if (numFields != record.size()) {
            throw new IllegalArgumentException(String.format("Expected record with %d fields, but got %d fields", numFields, record.size()));
        }

        for (int fieldIndex = 0; fieldIndex < numFields; fieldIndex++) {
            // Fields go out in schema order, and the schema index is also the Parquet field index.
            ColumnMetadata fieldMeta = recordSchema.getColumnMetadata(fieldIndex);
            writeRecordField(record, fieldIndex, fieldMeta);
        }
    }

    private void writeRecordField(final ReadableRecord record, final int fieldIndex, final ColumnMetadata fieldMeta) {
        final String name = fieldMeta.getName();
        // A null is written as an absent field, which Parquet reads back as null for an optional
        // column.
        if (record.isNull(fieldIndex)) {
            if (!fieldMeta.isNullable()) {
                throw new IllegalArgumentException(String.format("Got null value for non-nullable field (%s) at index %d", name, fieldIndex));
            }
            // Don't call startField or endField for null values; we don't write any data
            return;
        }
        // startField and endField bracket exactly one value added by the cached writer.
        recordConsumer.startField(name, fieldIndex);
        valueWriters[fieldIndex].writeValue(record, fieldIndex, recordConsumer);
        recordConsumer.endField(name, fieldIndex);
    }

    private void writeBinary(final ReadableRecord record, final int fieldIndex, final RecordConsumer consumer) {
        // fromReusedByteBuffer marks the bytes as reused, which in the Parquet Binary API tells
        // consumers to copy them before keeping them.
        consumer.addBinary(Binary.fromReusedByteBuffer(record.getBinary(fieldIndex)));
    }

    private void writeBoolean(final ReadableRecord record, final int fieldIndex, final RecordConsumer consumer) {
        consumer.addBoolean(record.getBoolean(fieldIndex));
    }

    private void writeByte(final ReadableRecord record, final int fieldIndex, final RecordConsumer consumer) {
        // Bytes and shorts widen to int, because Parquet has no narrower integer add call.
        consumer.addInteger(record.getByte(fieldIndex));
    }

    private void writeShort(final ReadableRecord record, final int fieldIndex, final RecordConsumer consumer) {
        consumer.addInteger(record.getShort(fieldIndex));
    }

    private void writeInt(final ReadableRecord record, final int fieldIndex, final RecordConsumer consumer) {
        consumer.addInteger(record.getInt(fieldIndex));
    }

    private void writeLong(final ReadableRecord record, final int fieldIndex, final RecordConsumer consumer) {
        consumer.addLong(record.getLong(fieldIndex));
    }

    private void writeFloat(final ReadableRecord record, final int fieldIndex, final RecordConsumer consumer) {
        consumer.addFloat(record.getFloat(fieldIndex));
    }

    private void writeDouble(final ReadableRecord record, final int fieldIndex, final RecordConsumer consumer) {
        consumer.addDouble(record.getDouble(fieldIndex));
    }

    private void writeDateAsEpochDays(final ReadableRecord record, final int fieldIndex, final RecordConsumer consumer) {
        final LocalDate localDate = record.getDate(fieldIndex);
        // toEpochDay counts days from 1970-01-01, so 1970-01-11 writes 10.
        consumer.addInteger((int) localDate.toEpochDay());
    }

    private void writeDateAsEpochMillis(final ReadableRecord record, final int fieldIndex, final RecordConsumer consumer) {
        final LocalDate localDate = record.getDate(fieldIndex);
        // With UTC, 1970-01-02 gives 86400000; with +01:00 it gives 82800000, since midnight there
        // is 23:00 UTC the day before.
        final Instant instant = localDate.atStartOfDay(timeZoneId).toInstant();
        consumer.addLong(instant.toEpochMilli());
    }

    private void writeTimeAsGroup(final ReadableRecord record, final int fieldIndex, final RecordConsumer consumer, final boolean hasTimeZoneOffset) {
        final OffsetTime time;
        if (hasTimeZoneOffset) {
            time = record.getOffsetTime(fieldIndex);
        } else {
            // No time zone defined: attach the configured offset to the local time
            time = record.getTime(fieldIndex).atOffset(timeZoneOffset);
        }

        // Always put Time value on Java epoch day (Midnight Zero)
        final OffsetDateTime timeOfEpochDay = time.atDate(DateTimeUtils.EPOCH_ZERO_DATE);

        consumer.startGroup();
        {
            consumer.startField(ParquetConstants.MS, 0);
            consumer.addLong(timeOfEpochDay.toEpochSecond() * 1000); // epochSec * 1000 millis
            consumer.endField(ParquetConstants.MS, 0);

            consumer.startField(ParquetConstants.NS, 1);
            consumer.addInteger(timeOfEpochDay.getNano());
            consumer.endField(ParquetConstants.NS, 1);

            if (hasTimeZoneOffset) {
                consumer.startField(ParquetConstants.TZ, 2);

                if (options.isTimeZoneOffsetInMinutesBehindUTCEnabled()) {
                    // For +02:00 this writes -120; the other branch writes 7200000.
                    consumer.addInteger(-time.getOffset().getTotalSeconds() / 60); // offset in minutes behind UTC
                } else {
                    consumer.addInteger(time.getOffset().getTotalSeconds() * 1000); // total seconds ahead of UTC * 1000 millis/sec, offset is expressed in millis ahead of UTC
                }

                consumer.endField(ParquetConstants.TZ, 2);
            }
        }
        consumer.endGroup();
    }

    private void writeTimestampAsGroup(final ReadableRecord record, final int fieldIndex, final RecordConsumer consumer, final boolean hasTimeZoneOffset) {
        final ZonedDateTime timestamp;
        if (hasTimeZoneOffset) {
            // convert offset to zone
            timestamp = record.getOffsetDateTime(fieldIndex).toZonedDateTime();
        } else {
            // No time zone defined: place the local date-time in the configured timeZoneId
            timestamp = record.getDateTime(fieldIndex).atZone(timeZoneId);
        }

        consumer.startGroup();
        {
            consumer.startField(ParquetConstants.MS, 0);
            // E.g. 2000-01-01T00:00:00.25Z gives ms 946684800000 and ns 250000000.
            consumer.addLong(timestamp.toEpochSecond() * 1000); // epochSec * 1000 millis
            consumer.endField(ParquetConstants.MS, 0);

            consumer.startField(ParquetConstants.NS, 1);
            consumer.addInteger(timestamp.getNano());
            consumer.endField(ParquetConstants.NS, 1);

            if (hasTimeZoneOffset) {
                consumer.startField(ParquetConstants.TZ, 2);

                if (options.isTimeZoneOffsetInMinutesBehindUTCEnabled()) {
                    consumer.addInteger(-timestamp.getOffset().getTotalSeconds() / 60); // offset in minutes behind UTC
                } else {
                    consumer.addInteger(timestamp.getOffset().getTotalSeconds() * 1000); // total seconds ahead of UTC * 1000 millis/sec, offset is expressed in millis ahead of UTC
                }

                consumer.endField(ParquetConstants.TZ, 2);
            }
        }
        consumer.endGroup();
    }

    private void writeTimeAsInt96(final ReadableRecord record, final int fieldIndex, final RecordConsumer consumer, final boolean hasTimeZoneOffset) {
        if (hasTimeZoneOffset) {
            final OffsetTime time = record.getOffsetTime(fieldIndex);
            // The configured offset goes to DateTimeUtils along with the record's own
            // offset-bearing time.
            consumer.addBinary(DateTimeUtils.toInt96(time, timeZoneOffset));
        } else {
            // No time zone defined
            final LocalTime time = record.getTime(fieldIndex);
            consumer.addBinary(DateTimeUtils.toInt96(time));
        }
    }

    private void writeTimestampAsInt96(final ReadableRecord record, final int fieldIndex, final RecordConsumer consumer, final boolean hasTimeZoneOffset) {
        if (hasTimeZoneOffset) {
            final OffsetDateTime timestamp = record.getOffsetDateTime(fieldIndex);
            // Unlike times, timestamps with offsets pass the configured zone ID rather than a
            // fixed offset.
            consumer.addBinary(DateTimeUtils.toInt96(timestamp, timeZoneId));
        } else {
            // No time zone defined
            final LocalDateTime timestamp = record.getDateTime(fieldIndex);
            consumer.addBinary(DateTimeUtils.toInt96(timestamp));
        }
    }

    private void writeString(final ReadableRecord record, final int fieldIndex, final RecordConsumer consumer) {
        consumer.addBinary(Binary.fromString(record.getString(fieldIndex)));
    }

    private void writeNormalizedString(final ReadableRecord record, final int fieldIndex, final RecordConsumer consumer) {
        // Under NFC, for example, an e followed by a combining acute accent becomes one
        // precomposed character, so strings that look the same are stored as the same bytes.
        final String normalizedStr = Normalizer.normalize(record.getString(fieldIndex), normalizerForm);
        consumer.addBinary(Binary.fromString(normalizedStr));
    }

    /**
     * The single shape of every per-column writer, so writeRecordField can call any of them with
     * the record, column index and consumer.
     */
    @FunctionalInterface
    interface RecordFieldValueWriter {
        void writeValue(final ReadableRecord record, final int fieldIndex, final RecordConsumer consumer);
    }
}
