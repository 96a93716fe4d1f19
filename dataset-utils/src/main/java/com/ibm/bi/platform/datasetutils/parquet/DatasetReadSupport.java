/*
 * Reads Parquet data into ReadableRecord rows. init projects the file schema. prepareForRead
 * applies the file's key-value metadata to a new options object, derives a RowSchema, and builds a
 * materializer whose root converter owns a single ArrayRecord. For each top-level field, the root
 * converter picks a child converter by the column's intrinsic type. The Parquet physical type only
 * matters for decimals. Every leaf converter writes into the shared record through a
 * ParentContainerUpdater callback bound to its field index. Time and timestamp columns arrive
 * either as INT96 binaries or as groups of millis, nanos and an optional zone part; group parts
 * are buffered in fields and combined when the group ends.
 */
package com.ibm.bi.platform.datasetutils.parquet;

import com.ibm.bi.platform.datasetutils.metadata.ColumnMetadata;
import com.ibm.bi.platform.datasetutils.metadata.RowSchema;
import com.ibm.bi.platform.datasetutils.metadata.types.TimeType;
import com.ibm.bi.platform.datasetutils.metadata.types.TimestampType;
import com.ibm.bi.platform.datasetutils.utils.ArrayRecord;
import com.ibm.bi.platform.datasetutils.utils.DateTimeUtils;
import com.ibm.bi.platform.datasetutils.utils.DecimalUtils;
import com.ibm.bi.platform.datasetutils.utils.ReadableRecord;
import com.ibm.bi.platform.datasetutils.utils.UTF8Decoder;
import com.ibm.bi.platform.datasetutils.utils.WritableRecord;

import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.ByteBuffer;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Map;

import org.apache.parquet.column.Dictionary;
import org.apache.parquet.hadoop.api.InitContext;
import org.apache.parquet.hadoop.api.ReadSupport;
import org.apache.parquet.io.ParquetDecodingException;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.io.api.Converter;
import org.apache.parquet.io.api.GroupConverter;
import org.apache.parquet.io.api.PrimitiveConverter;
import org.apache.parquet.io.api.RecordMaterializer;
import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.apache.hadoop.conf.Configuration;

/**
 * The Parquet reader calls init first to get the projected schema. It then calls prepareForRead
 * with the resulting ReadContext, which builds the materializer used for every row of the file.
 */
class DatasetReadSupport extends ReadSupport<ReadableRecord> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatasetReadSupport.class);

    /**
     * Base options for every read. prepareForRead applies file metadata to a separate instance
     * built from this one, so metadata seen during one read is not written into this field.
     */
    private final ParquetOptions initialOptions;

    /**
     * Callback sink that leaf converters push decoded values into. Every method defaults to a
     * no-op, and each anonymous implementation below overrides only the methods for the value type
     * its column stores. A call to any other method is silently dropped rather than failing.
     */
    interface ParentContainerUpdater {
        default void addBoolean(boolean value) {}

        default void addBinary(ByteBuffer value) {}

        default void addByte(byte value) {}

        default void addDate(LocalDate value) {}

        default void addTime(LocalTime value) {}

        default void addOffsetTime(OffsetTime value) {}

        default void addDateTime(LocalDateTime value) {}

        default void addOffsetDateTime(OffsetDateTime value) {}

        default void addDecimal(BigDecimal value) {}

        default void addDouble(double value) {}

        default void addFloat(float value) {}

        default void addInt(int value) {}

        default void addLong(long value) {}

        default void addShort(short value) {}

        default void addString(String value) {}
    }

    public DatasetReadSupport(ParquetOptions options) {
        // A separate instance is constructed here so that this class keeps its own ParquetOptions
        // object, distinct from the one the caller passed in.
        this.initialOptions = new ParquetOptions(options);
    }

    /**
     * The ReadContext pairs the projected schema with the merged key-value metadata. The field
     * order of that projection later defines the record positions, the RowSchema lookups and the
     * converter indexes.
     */
    @Override
    public ReadContext init(InitContext context) {
        Configuration config = context.getConfiguration();
        Map<String, String> metadata = context.getMergedKeyValueMetaData();

        // Get the projection of the file schema
        MessageType requestedSchema = DatasetParquetReadHelper.getProjectedMessageType(context.getFileSchema(),
                initialOptions, config);

        return new ReadContext(requestedSchema, metadata);
    }

    /**
     * Runs once per file after init. The returned materializer reuses one record and one converter
     * tree for every row, so setup cost is paid here rather than per row.
     */
    @Override
    public RecordMaterializer<ReadableRecord> prepareForRead(Configuration config, Map<String, String> extraMetadata,
            MessageType fileSchema, ReadContext readContext) {

        MessageType requestedSchema = readContext.getRequestedSchema();
        // A new instance built from initialOptions, so the metadata applied on the next line lands
        // on this copy and the base options stay as configured.
        ParquetOptions options = new ParquetOptions(initialOptions);

        LOGGER.debug("Preparing for read with requested schema [{}] and extra metadata [{}]", requestedSchema,
                extraMetadata);

        /// Update options with extra metadata
        DatasetParquetReadHelper.setOptionsFromMetadata(options, extraMetadata);
        LOGGER.debug("Final parquet options: {}", options);

        /// The RowSchema for holding column metadata
        RowSchema recordSchema = DatasetParquetReadHelper.getRecordSchema(requestedSchema, extraMetadata, options);

        return new DatasetRecordMaterializer(requestedSchema, recordSchema, options);
    }

    /**
     * Adapter that hands Parquet the root converter and returns the record that converter fills.
     */
    private static class DatasetRecordMaterializer extends RecordMaterializer<ReadableRecord> {

        private final DatasetRecordConverter rootConverter;

        public DatasetRecordMaterializer(MessageType parquetSchema, RowSchema recordSchema, ParquetOptions options) {
            this.rootConverter = new DatasetRecordConverter(parquetSchema, recordSchema, options);
        }

        @Override
        public ReadableRecord getCurrentRecord() {
            // Always returns the same ArrayRecord instance; its fields are overwritten when the
            // next row starts. A caller that keeps rows across reads must extract the values
            // first.
            return rootConverter.getRecord();
        }

        @Override
        public GroupConverter getRootConverter() {
            return rootConverter;
        }
    }

    /**
     * Root converter for one row. It owns the record that every child converter writes into, and
     * its converter array is indexed by top-level field position in the requested schema.
     */
    private static class DatasetRecordConverter extends GroupConverter {

        private final ArrayRecord record;
        private final Converter[] converters;

        DatasetRecordConverter(MessageType parquetSchema, RowSchema recordSchema, ParquetOptions options) {
            // One slot per top-level field of the requested schema. For example, a projection of 3
            // columns gives a record of size 3 and a converter array of length 3.
            record = new ArrayRecord(parquetSchema.getFieldCount());
            converters = createConverters(parquetSchema, recordSchema, record, options);
        }

        ReadableRecord getRecord() {
            return record;
        }

        @Override
        public void start() {
            // Parquet calls start() at the beginning of every row. A column whose value is null in
            // that row receives no add call at all, so clearing here is what makes it read as null
            // instead of keeping the previous row's value.
            for (int fieldIndex = 0; fieldIndex < record.size(); fieldIndex++) {
                // Resetting a field requires no knowledge of data type, just clear the field
                record.setNull(fieldIndex);
            }
        }

        /**
         * Nothing to finish: leaf converters have already written straight into the record by the
         * time the row ends.
         */
        @Override
        public void end() {
            // do nothing
        }

        /**
         * Parquet passes the field position within the requested schema, which matches the index
         * used when the array was built.
         */
        @Override
        public Converter getConverter(int fieldIndex) {
            return converters[fieldIndex];
        }

        /**
         * Builds one converter per top-level field, in schema order, each bound to the same record
         * and to its own field index.
         */
        private static Converter[] createConverters(MessageType parquetSchema, RowSchema recordSchema,
                WritableRecord record, ParquetOptions options) {

            int numFields = parquetSchema.getFieldCount();

            Converter[] converters = new Converter[numFields];
            for (int fieldIndex = 0; fieldIndex < numFields; fieldIndex++) {

                // Schema type and column metadata are paired by position i, so both schemas must
                // list the columns identically.
                converters[fieldIndex] = createConverter(parquetSchema.getType(fieldIndex),
                        recordSchema.getColumnMetadata(fieldIndex), record, fieldIndex, options);
            }

            return converters;
        }

        /**
         * create the appropriate Converter (group or primitive) for Parquet data type {@code parquetType} and the
         * column type in {@code columnMeta}.
         * @param parquetType
         *            required Parquet file type defining how to read the data from the file
         * @param columnMeta
         *            column metadata for the current column
         * @param record
         *            the record that receives the values read for this field
         * @param fieldIndex
         *            index of the field in the record
         * @param options
         *            Parquet options
         * @return the most specialized Converter for the current data type
         **/
        private static Converter createConverter(Type parquetType, ColumnMetadata columnMeta, WritableRecord record,
                int fieldIndex, ParquetOptions options) {
            // Create either a primitive converter or a group converter
            if (parquetType.isPrimitive()) {
                // A primitive column gets a leaf converter. A group column is only accepted for
                // TIME or TIMESTAMP, which are stored as millis, nanos and an optional zone part.
                return createPrimitiveConverter(parquetType.asPrimitiveType(), columnMeta, record, fieldIndex, options);
            }
            // this is a group converter type
            return createGroupConverter(parquetType.asGroupType(), columnMeta, record, fieldIndex, options);
        }

        /**
         * create the appropriate Primitive Converter for Parquet data type {@code pqPrimitiveType} and the column
         * type {@code columnMeta.getType()}.
         * @param pqPrimitiveType
         *            required Parquet data type defining how to read the data from the file
         * @param columnMeta
         *            column metadata for the current column
         * @param record
         *            the record that receives the values read for this field
         * @param fieldIndex
         *            index of the field in the record
         * @param options
         *            Parquet options
         * @return the most specialized Converter for the current data type
         **/
        private static PrimitiveConverter createPrimitiveConverter(PrimitiveType pqPrimitiveType,
                ColumnMetadata columnMeta, WritableRecord record, int fieldIndex, ParquetOptions options) {
            // Switch on intrinsic datatype, with appropriate configuration
            switch (columnMeta.getType().getIntrinsicType()) {
            // Dispatch is on the column's declared type, not on the Parquet physical type. For
            // example, BYTE and SHORT columns are read from int values that their converters
            // narrow, and BINARY columns are read as raw buffers.
            case BOOLEAN:
                return createBooleanConverter(record, fieldIndex);
            case BYTE:
                return createByteConverter(record, fieldIndex);
            case SHORT:
                return createShortConverter(record, fieldIndex);
            case INT:
                return createIntConverter(record, fieldIndex);
            case LONG:
                return createLongConverter(record, fieldIndex);
            case FLOAT:
                return createFloatConverter(record, fieldIndex);
            case DOUBLE:
                return createDoubleConverter(record, fieldIndex);
            case BINARY:
                return createBinaryConverter(record, fieldIndex);
            case STRING:
                // String columns always enable dictionary support, so repeated values are decoded
                // once per dictionary page instead of once per row.
                return createStringConverter(record, fieldIndex, true);
            case DECIMAL:
                // Decimal is the one case that also needs the physical type, because the unscaled
                // value may come as int, long or bytes. The version option decides how binary
                // decimals are parsed.
                return createDecimalConverter(record, fieldIndex, pqPrimitiveType, options.getParquetCAVersion());
            case DATE:
                return createDateConverter(record, fieldIndex, options);
            case TIME:
                // A primitive TIME column is always read as INT96. The converter handles only
                // addBinary, and the column's zone flag decides whether a LocalTime or an
                // OffsetTime is stored.
                return createTimeAsINT96Converter(record, fieldIndex, (TimeType) columnMeta.getType(), options);
            case TIMESTAMP:
                // Same pattern as TIME: a primitive TIMESTAMP is read as INT96, and the zone flag
                // chooses LocalDateTime or OffsetDateTime.
                return createDateTimeAsINT96Converter(record, fieldIndex, (TimestampType) columnMeta.getType(),
                        options);
            default:
                // all types read using a Primitive Converter are covered above
                throw new ParquetDecodingException(String.format(
                        "Unsupported column type (%s) for decoding it using a Primitive Converter.",
                        columnMeta.getType()));
            }
        }

        /**
         * create the appropriate Group Converter for Parquet data type {@code groupType} and the column type
         * {@code columnMeta.getType()}.
         * @param groupType
         *            required Parquet data type defining how to read the data from the file
         * @param columnMeta
         *            column metadata for the current column
         * @param record
         *            the record that receives the values read for this field
         * @param fieldIndex
         *            index of the field in the record
         * @param options
         *            Parquet options
         * @return the most specialized Converter for the current data type
         **/
        private static GroupConverter createGroupConverter(GroupType groupType, ColumnMetadata columnMeta,
                WritableRecord record, int fieldIndex, ParquetOptions options) {
            // Switch on intrinsic datatype, with appropriate configuration
            switch (columnMeta.getType().getIntrinsicType()) {
            // Only TIME and TIMESTAMP may be stored as groups. Each factory below picks a two-part
            // or a three-part layout from the column's zone flag.
            case TIME:
                return createTimeGroupConverter(record, fieldIndex, (TimeType) columnMeta.getType(), options);
            case TIMESTAMP:
                return createTimestampGroupConverter(record, fieldIndex, (TimestampType) columnMeta.getType(), options);
            // Any other type stored as a group fails the read with a ParquetDecodingException
            // naming the column type.
            default:
                // all types read using a Group Converter are covered above
                throw new ParquetDecodingException(
                        String.format(
                                "Unsupported column type (%s) for decoding it using a Group Converter.",
                                columnMeta.getType()));
            }
        }

        /**
         * The flag is passed through to StringConverter.hasDictionarySupport. The only caller in
         * this class passes true.
         */
        private static PrimitiveConverter createStringConverter(WritableRecord record, int fieldIndex,
                boolean hasDictionarySupport) {
            // Each anonymous updater captures record and fieldIndex, so the converter itself never
            // knows which slot it fills.
            return new StringConverter(new ParentContainerUpdater() {
                @Override
                public void addString(String value) {
                    record.setString(fieldIndex, value);
                }
            }, hasDictionarySupport);
        }

        private static PrimitiveConverter createBooleanConverter(WritableRecord record, int fieldIndex) {
            return new BooleanConverter(new ParentContainerUpdater() {
                @Override
                public void addBoolean(boolean value) {
                    record.setBoolean(fieldIndex, value);
                }
            });
        }

        /**
         * The updater receives an already narrowed byte; ByteConverter does the cast from the int
         * that Parquet supplies.
         */
        private static PrimitiveConverter createByteConverter(WritableRecord record, int fieldIndex) {
            return new ByteConverter(new ParentContainerUpdater() {
                @Override
                public void addByte(byte value) {
                    record.setByte(fieldIndex, value);
                }
            });
        }

        private static PrimitiveConverter createBinaryConverter(WritableRecord record, int fieldIndex) {
            return new BinaryConverter(new ParentContainerUpdater() {
                @Override
                public void addBinary(ByteBuffer byteBuffer) {
                    record.setBinary(fieldIndex, byteBuffer);
                }
            });
        }

        /**
         * The updater receives a short that ShortConverter has already narrowed from Parquet's
         * int.
         */
        private static PrimitiveConverter createShortConverter(WritableRecord record, int fieldIndex) {
            return new ShortConverter(new ParentContainerUpdater() {
                @Override
                public void addShort(short value) {
                    record.setShort(fieldIndex, value);
                }
            });
        }

        private static PrimitiveConverter createIntConverter(WritableRecord record, int fieldIndex) {
            return new IntConverter(new ParentContainerUpdater() {
                @Override
                public void addInt(int value) {
                    record.setInt(fieldIndex, value);
                }
            });
        }

        private static PrimitiveConverter createLongConverter(WritableRecord record, int fieldIndex) {
            return new LongConverter(new ParentContainerUpdater() {
                @Override
                public void addLong(long value) {
                    record.setLong(fieldIndex, value);
                }
            });
        }

        private static PrimitiveConverter createFloatConverter(WritableRecord record, int fieldIndex) {
            return new FloatConverter(new ParentContainerUpdater() {
                @Override
                public void addFloat(float value) {
                    record.setFloat(fieldIndex, value);
                }
            });
        }

        private static PrimitiveConverter createDoubleConverter(WritableRecord record, int fieldIndex) {
            return new DoubleConverter(new ParentContainerUpdater() {
                @Override
                public void addDouble(double value) {
                    record.setDouble(fieldIndex, value);
                }
            });
        }

        /**
         * The options are handed to DateConverter, which uses their time zone only for int64
         * millisecond dates.
         */
        private static PrimitiveConverter createDateConverter(WritableRecord record, int fieldIndex, ParquetOptions pqOptions) {
            return new DateConverter(new ParentContainerUpdater() {
                @Override
                public void addDate(LocalDate value) {
                    record.setDate(fieldIndex, value);
                }
            }, pqOptions);
        }

        private static PrimitiveConverter createTimeAsINT96Converter(WritableRecord record, int fieldIndex, TimeType timeType, ParquetOptions pqOptions) {
            // Both overrides are needed because TimeAsINT96Converter calls addTime or
            // addOffsetTime depending on the zone flag passed below.
            return new TimeAsINT96Converter(new ParentContainerUpdater() {
                @Override
                public void addTime(LocalTime value) {
                    record.setTime(fieldIndex, value);
                }

                @Override
                public void addOffsetTime(OffsetTime value) {
                    record.setOffsetTime(fieldIndex, value);
                }
            }, timeType.hasTimeZone(), pqOptions);
        }

        private static PrimitiveConverter createDateTimeAsINT96Converter(WritableRecord record, int fieldIndex, TimestampType timestampType, ParquetOptions pqOptions) {
            // Both overrides are needed because DateTimeAsINT96Converter calls addDateTime or
            // addOffsetDateTime depending on the zone flag passed below.
            return new DateTimeAsINT96Converter(new ParentContainerUpdater() {
                @Override
                public void addDateTime(LocalDateTime value) {
                    record.setDateTime(fieldIndex, value);
                }

                @Override
                public void addOffsetDateTime(OffsetDateTime value) {
                    record.setOffsetDateTime(fieldIndex, value);
                }
            }, timestampType.hasTimeZone(), pqOptions);
        }

        /**
         * Chooses the decimal converter by the column's physical type. Every variant enables
         * dictionary support and differs only in how an unscaled value or dictionary entry becomes
         * a BigDecimal.
         */
        private static PrimitiveConverter createDecimalConverter(WritableRecord record, int fieldIndex,
                PrimitiveType pqPrimitiveType, ParquetVersionEnum pqVersion) {

            // For a decimal type we must make precision and scale accessible to the specialized converter
            final int precision = pqPrimitiveType.getDecimalMetadata().getPrecision();
            final int scale = pqPrimitiveType.getDecimalMetadata().getScale();

            final PrimitiveType.PrimitiveTypeName pqPrimitiveTypeName = pqPrimitiveType.getPrimitiveTypeName();
            // The physical type decides which add method Parquet will call: INT32 leads to addInt
            // and INT64 to addLong. FIXED_LEN_BYTE_ARRAY and BINARY both lead to addBinary.
            switch (pqPrimitiveTypeName) {
            // Small precisions are stored as an unscaled int, converted through
            // DecimalUtils.decimalFromUnscaledInt with this column's precision and scale.
            case INT32:
                return new DecimalIntDictionaryAwareConverter(new ParentContainerUpdater() {
                    @Override
                    public void addDecimal(BigDecimal value) {
                        record.setDecimal(fieldIndex, value);
                    }
                }, true, precision, scale);
            // An unscaled long goes through DecimalUtils.decimalFromUnscaledLong with the same
            // precision and scale.
            case INT64:
                return new DecimalLongDictionaryAwareConverter(new ParentContainerUpdater() {
                    @Override
                    public void addDecimal(BigDecimal value) {
                        record.setDecimal(fieldIndex, value);
                    }
                }, true, precision, scale);
            // Fixed-length and variable-length byte arrays share one converter; only the final
            // flag differs between the two branches below.
            case FIXED_LEN_BYTE_ARRAY:
            case BINARY:
                // For binary-encoded decimals, we use String encoding if the version is LEGACY
                // and the binary encoding for all other versions
                if (ParquetVersionEnum.LEGACY == pqVersion) {
                    // true means each binary value is parsed as UTF-8 decimal text, such as
                    // "12.5", rather than handed to DecimalUtils.decimalFromBinary.
                    return new DecimalBinaryDictionaryAwareConverter(new ParentContainerUpdater() {
                        @Override
                        public void addDecimal(BigDecimal value) {
                            record.setDecimal(fieldIndex, value);
                        }
                    }, true, precision, scale, true);
                } else {
                    // false means each binary value goes to DecimalUtils.decimalFromBinary instead
                    // of being parsed as text.
                    return new DecimalBinaryDictionaryAwareConverter(new ParentContainerUpdater() {
                        @Override
                        public void addDecimal(BigDecimal value) {
                            record.setDecimal(fieldIndex, value);
                        }
                    }, true, precision, scale, false);
                }
            // Physical types such as FLOAT, DOUBLE or BOOLEAN cannot carry a decimal here and fail
            // the read, naming the type found.
            default:
                throw new ParquetDecodingException(String.format(
                        "Invalid Parquet Primitive Type (%s) detected for reading decimal encoded values.",
                        pqPrimitiveTypeName.name()));
            }
        }

        /**
         * Without a zone, the group has two parts and the options' zone converts the instant to a
         * local time. With a zone, the group has three parts and the offset comes from the data
         * itself, so the options are not used.
         */
        private static GroupConverter createTimeGroupConverter(WritableRecord record, int fieldIndex, TimeType timeType,
                ParquetOptions pqOptions) {

            if (!timeType.hasTimeZone()) {
                return new LocalTimeGroupConverter(new ParentContainerUpdater() {
                    @Override
                    public void addTime(LocalTime value) {
                        record.setTime(fieldIndex, value);
                    }
                }, pqOptions);
            }
            return new TimeWithTZGroupConverter(new ParentContainerUpdater() {
                @Override
                public void addOffsetTime(OffsetTime value) {
                    record.setOffsetTime(fieldIndex, value);
                }
            });
        }

        /**
         * Same split as for TIME. Local timestamps use the options' zone, while zoned timestamps
         * take their offset from the third group field.
         */
        private static GroupConverter createTimestampGroupConverter(WritableRecord record, int fieldIndex, TimestampType timestampType,
                ParquetOptions pqOptions) {
            if (!timestampType.hasTimeZone()) {
                return new LocalDateTimeGroupConverter(new ParentContainerUpdater() {
                    @Override
                    public void addDateTime(LocalDateTime value) {
                        record.setDateTime(fieldIndex, value);
                    }
                }, pqOptions);
            }
            return new TimestampWithTZGroupConverter(new ParentContainerUpdater() {
                @Override
                public void addOffsetDateTime(OffsetDateTime value) {
                    record.setOffsetDateTime(fieldIndex, value);
                }
            });
        }
    }

    /**
     * primitive converter for parquet boolean
     **/
    private static class BooleanConverter extends PrimitiveConverter {

        private final ParentContainerUpdater updater;

        BooleanConverter(ParentContainerUpdater updater) {
            this.updater = updater;
        }

        @Override
        public void addBoolean(boolean value) {
            updater.addBoolean(value);
        }
    }

    /**
     * primitive converter for parquet tinyint
     **/
    private static class ByteConverter extends PrimitiveConverter {

        private final ParentContainerUpdater updater;

        ByteConverter(ParentContainerUpdater updater) {
            this.updater = updater;
        }

        @Override
        public void addInt(int value) {
            // Narrowing keeps only the low 8 bits; for example 300 becomes 44 and 200 becomes -56.
            updater.addByte((byte) value);
        }
    }

    /**
     * primitive converter for parquet varbinary
     **/
    private static class BinaryConverter extends PrimitiveConverter {

        private final ParentContainerUpdater updater;

        BinaryConverter(ParentContainerUpdater updater) {
            this.updater = updater;
        }

        @Override
        public void addBinary(Binary value) {
            // The record receives the bytes as a ByteBuffer view produced by Binary.toByteBuffer.
            updater.addBinary(value.toByteBuffer());
        }
    }

    /**
     * primitive converter for parquet smallint
     **/
    private static class ShortConverter extends PrimitiveConverter {

        private final ParentContainerUpdater updater;

        ShortConverter(ParentContainerUpdater updater) {
            this.updater = updater;
        }

        @Override
        public void addInt(int value) {
            // Narrowing keeps the low 16 bits; for example 40000 becomes -25536.
            updater.addShort((short) value);
        }
    }

    /**
     * primitive converter for parquet int
     **/
    private static class IntConverter extends PrimitiveConverter {

        private final ParentContainerUpdater updater;

        IntConverter(ParentContainerUpdater updater) {
            this.updater = updater;
        }

        @Override
        public void addInt(int value) {
            updater.addInt(value);
        }
    }

    /**
     * primitive converter for parquet bigint
     **/
    private static class LongConverter extends PrimitiveConverter {

        private final ParentContainerUpdater updater;

        LongConverter(ParentContainerUpdater updater) {
            this.updater = updater;
        }

        @Override
        public void addLong(long value) {
            updater.addLong(value);
        }
    }

    /**
     * primitive converter for parquet single
     **/
    private static class FloatConverter extends PrimitiveConverter {

        private final ParentContainerUpdater updater;

        FloatConverter(ParentContainerUpdater updater) {
            this.updater = updater;
        }

        @Override
        public void addFloat(float value) {
            updater.addFloat(value);
        }
    }

    /**
     * primitive converter for parquet double
     **/
    private static class DoubleConverter extends PrimitiveConverter {

        private final ParentContainerUpdater updater;

        DoubleConverter(ParentContainerUpdater updater) {
            this.updater = updater;
        }

        @Override
        public void addDouble(double value) {
            updater.addDouble(value);
        }
    }

    /**
     * primitive converter for parquet date
     **/
    private static class DateConverter extends PrimitiveConverter {

        private final ParentContainerUpdater updater;
        /**
         * Used only by addLong; int32 day counts need no zone.
         */
        private final ZoneId zoneId;

        DateConverter(ParentContainerUpdater updater, ParquetOptions pqOptions) {
            this.updater = updater;
            this.zoneId = pqOptions.getTimeZoneId();
        }

        /// int32 dates are days since the Unix epoch
        @Override
        public void addInt(int value) {
            // For example, 0 gives 1970-01-01 and -1 gives 1969-12-31.
            updater.addDate(LocalDate.ofEpochDay(value));
        }

        /// int64 dates are milliseconds since the Unix epoch
        @Override
        public void addLong(long value) {
            // The millis mark an instant, and the date is taken in the configured zone. For
            // example, 0 ms in a zone at UTC-05:00 gives 1969-12-31, while in UTC it gives
            // 1970-01-01.
            updater.addDate(Instant.ofEpochMilli(value).atZone(zoneId).toLocalDate());
        }
    }

    /**
     * base abstract converter for decimal values, with an optional dictionary of
     * decoded decimals. Subclasses fill the dictionary in setDictionary().
     */
    private abstract static class DecimalConverter
            extends PrimitiveConverter {

        private final ParentContainerUpdater updater;
        /**
         * Reported to Parquet through hasDictionarySupport; when it is true, Parquet may call
         * setDictionary and then addValueFromDictionary instead of the plain add methods.
         */
        private final boolean dictionarySupport;

        protected final int scale;
        protected final int precision;
        /**
         * Used only for the text path. new MathContext(precision) rounds HALF_UP to that many
         * significant digits, and a precision of 0 means no limit.
         */
        protected final MathContext mathContext;
        /**
         * Chooses between parsing UTF-8 decimal text and decoding the binary through DecimalUtils.
         */
        protected final boolean isDecimalEncodedAsBinaryString;

        /**
         * Stays null until a subclass's setDictionary fills it; it holds one BigDecimal per
         * dictionary id from 0 to getMaxId().
         */
        protected BigDecimal[] decimalDictionary;


        DecimalConverter(ParentContainerUpdater updater, boolean hasDictionarySupport, int thePrecision, int theScale,
                boolean useDecimalAsStringEncoding) {
            this.updater = updater;
            this.dictionarySupport = hasDictionarySupport;
            this.scale = theScale;
            this.precision = thePrecision;
            this.mathContext = new MathContext(thePrecision);
            this.isDecimalEncodedAsBinaryString = useDecimalAsStringEncoding;
        }

        @Override
        public boolean hasDictionarySupport() {
            return dictionarySupport;
        }

        @Override
        public void addValueFromDictionary(int id) {
            // Looks up the value decoded once in setDictionary, so dictionary-encoded pages cost
            // one array read per value. The id must lie in 0..getMaxId() of the current
            // dictionary.
            updater.addDecimal(decimalDictionary[id]);
        }

        @Override
        public void addInt(int value) {
            // Reached for INT32 columns that are not dictionary-encoded; the int is the unscaled
            // value.
            updater.addDecimal(DecimalUtils.decimalFromUnscaledInt(value, precision, scale));
        }

        @Override
        public void addLong(long value) {
            // Reached for INT64 columns that are not dictionary-encoded; the long is the unscaled
            // value.
            updater.addDecimal(DecimalUtils.decimalFromUnscaledLong(value, precision, scale));
        }

        @Override
        public void addBinary(Binary value) {
            if (isDecimalEncodedAsBinaryString) {
                // Text is first rounded to precision digits and then given exactly scale digits.
                // With precision 5 and scale 2, "12.5" becomes 12.50. setScale without a rounding
                // mode throws ArithmeticException if digits would be lost, so "1.234" fails at
                // scale 2.
                updater.addDecimal(new BigDecimal(value.toStringUsingUTF8(), mathContext).setScale(scale));
            } else {
                updater.addDecimal(DecimalUtils.decimalFromBinary(value, precision, scale));
            }
        }
    }

    /**
     * Decimal converter for INT32 columns; its dictionary entries are decoded as ints.
     */
    private static class DecimalIntDictionaryAwareConverter extends DecimalConverter {

        DecimalIntDictionaryAwareConverter(ParentContainerUpdater updater,
                        boolean hasDictionarySupport, int precision, int scale) {
            super(updater, hasDictionarySupport, precision, scale, false);
        }

        @Override
        public void setDictionary(Dictionary dictionary) {
            // Ids run from 0 to getMaxId() inclusive, hence the +1. For example, maxId 9 gives 10
            // entries.
            decimalDictionary = new BigDecimal[dictionary.getMaxId() + 1];
            for (int i = 0; i < decimalDictionary.length; i++) {
                decimalDictionary[i] = DecimalUtils.decimalFromUnscaledInt(dictionary.decodeToInt(i), precision, scale);
            }
        }
    }

    /**
     * Decimal converter for INT64 columns; its dictionary entries are decoded as longs.
     */
    private static class DecimalLongDictionaryAwareConverter extends DecimalConverter {

        DecimalLongDictionaryAwareConverter(ParentContainerUpdater updater,
                boolean hasDictionarySupport, int precision, int scale) {
            super(updater, hasDictionarySupport, precision, scale, false);
        }

        @Override
        public void setDictionary(Dictionary dictionary) {
            // Sized getMaxId() + 1 so that every id Parquet may pass to addValueFromDictionary has
            // a slot.
            decimalDictionary = new BigDecimal[dictionary.getMaxId() + 1];
            for (int i = 0; i < decimalDictionary.length; i++) {
                decimalDictionary[i] = DecimalUtils.decimalFromUnscaledLong(dictionary.decodeToLong(i), precision, scale);
            }
        }
    }

    /**
     * Decimal converter for FIXED_LEN_BYTE_ARRAY and BINARY columns. It can decode entries as text
     * or as binary, and must match addBinary so that dictionary and plain pages give the same
     * values.
     */
    private static class DecimalBinaryDictionaryAwareConverter extends DecimalConverter {

        DecimalBinaryDictionaryAwareConverter(ParentContainerUpdater updater,
                boolean hasDictionarySupport, int precision, int scale, boolean useDecimalAsStringEncoding) {
            super(updater, hasDictionarySupport, precision, scale, useDecimalAsStringEncoding);
        }

        @Override
        public void setDictionary(Dictionary dictionary) {
            decimalDictionary = new BigDecimal[dictionary.getMaxId() + 1];
            // The flag is tested once per dictionary instead of once per entry. Each branch
            // mirrors the matching branch of addBinary.
            if (isDecimalEncodedAsBinaryString) {
                for (int i = 0; i < decimalDictionary.length; i++) {
                    decimalDictionary[i] = new BigDecimal(dictionary.decodeToBinary(i).toStringUsingUTF8(), mathContext).setScale(scale);
                }
            } else {
                for (int i = 0; i < decimalDictionary.length; i++) {
                    decimalDictionary[i] = DecimalUtils.decimalFromBinary(dictionary.decodeToBinary(i), precision, scale);
                }
            }
        }
    }

    /**
     * primitive converter for parquet time, using INT96
     **/
    private static class TimeAsINT96Converter extends PrimitiveConverter {

        private final ParentContainerUpdater updater;
        private final boolean isTimeWithTZ;
        /**
         * A fixed offset from the options, attached to every zoned time read by this converter.
         */
        private final ZoneOffset zoneOffset;

        TimeAsINT96Converter(ParentContainerUpdater updater, boolean withTZ, ParquetOptions pqOptions) {
            this.updater = updater;
            this.isTimeWithTZ = withTZ;
            this.zoneOffset = pqOptions.getTimeZoneOffset();
        }

        @Override
        public void addBinary(Binary value) {
            if (isTimeWithTZ) {
                // matches the internal Time and TimeWithTimeZone representation
                LocalTime localTime = DateTimeUtils.fromInt96(value).toLocalTime();
                // atOffset only pairs the local time with the configured offset and does not shift
                // the clock. For example, 10:00 with +02:00 becomes 10:00+02:00.
                updater.addOffsetTime(localTime.atOffset(zoneOffset));
                return;
            }
            // matches the internal Time representation
            updater.addTime(DateTimeUtils.fromInt96(value).toLocalTime());
        }
    }

    /**
     * primitive converter for parquet timestamp, using INT96
     **/
    private static class DateTimeAsINT96Converter extends PrimitiveConverter {

        private final ParentContainerUpdater updater;
        private final boolean isTimestampWithTZ;
        /**
         * A region-based zone, so the offset attached to each timestamp can differ by date, for
         * example across daylight-saving changes.
         */
        private final ZoneId zoneId;

        DateTimeAsINT96Converter(ParentContainerUpdater updater, boolean withTZ, ParquetOptions theParquetOptions) {
            this.updater = updater;
            this.isTimestampWithTZ = withTZ;
            this.zoneId = theParquetOptions.getTimeZoneId();
        }

        @Override
        public void addBinary(Binary value) {
            if (isTimestampWithTZ) {
                // matches the internal Timestamp with TimeZone representation
                LocalDateTime localDateTime = DateTimeUtils.fromInt96(value);
                // atZone treats the decoded value as wall-clock time in zoneId. A time that falls
                // in a daylight-saving gap is moved forward by the gap length, and the offset in
                // force at that moment is attached.
                updater.addOffsetDateTime(localDateTime.atZone(zoneId).toOffsetDateTime());
                return;
            }
            // matches the internal Timestamp representation
            updater.addDateTime(DateTimeUtils.fromInt96(value));
        }
    }


    /**
     * Decodes UTF-8 column values into Strings. With dictionary support, each distinct dictionary
     * entry is decoded once and later rows copy the reference.
     */
    private static class StringConverter extends PrimitiveConverter {

        private final ParentContainerUpdater updater;
        private final boolean dictionarySupport;
        /**
         * Each converter owns its decoder, so decoding state is not shared between columns.
         */
        private final UTF8Decoder decoder = new UTF8Decoder();
        /**
         * Null until setDictionary runs; after that it holds one String per id from 0 to
         * getMaxId().
         */
        private String[] stringDictionary;

        StringConverter(ParentContainerUpdater updater, boolean hasDictionarySupport) {

            this.updater = updater;
            this.dictionarySupport = hasDictionarySupport;
        }

        @Override
        public boolean hasDictionarySupport() {
            return dictionarySupport;
        }

        @Override
        public void setDictionary(Dictionary dictionary) {
            stringDictionary = new String[dictionary.getMaxId() + 1];
            // Bound is getMaxId() inclusive, which matches the array size of getMaxId() + 1.
            for (int id = 0; id <= dictionary.getMaxId(); id++) {
                stringDictionary[id] = decoder.decode(dictionary.decodeToBinary(id).toByteBuffer());
            }
        }

        @Override
        public void addValueFromDictionary(int id) {
            // Returns the cached String. Rows that share a dictionary id receive the same String
            // instance.
            updater.addString(stringDictionary[id]);
        }

        @Override
        public void addBinary(Binary value) {
            // Plain-encoded values are decoded one by one, with the same decoder used for
            // dictionary entries.
            updater.addString(decoder.decode(value.toByteBuffer()));
        }

    }

    /**
     * Converter for parquet group of type [Long/milliseconds, Integer/nanoseconds] pair, denoting a Time (time of day)
     * column in the Parquet file. Supports only the local time variant of the Time column.
     */
    private static class LocalTimeGroupConverter extends GroupConverter {

        /**
         * Buffered between the child callbacks and end(); the group's field 0, read as a long,
         * holds epoch milliseconds.
         */
        private long millisAsINT64part;
        /**
         * The group's field 1, added on top of the millis in end().
         */
        private int nanosAsINT32part;
        private final ParentContainerUpdater updater;
        /**
         * Zone used to turn the UTC instant into a wall-clock time of day.
         */
        private final ZoneId zoneId;
        /**
         * Positional children: index 0 takes the millis and index 1 takes the nanos. Any other
         * index passed to getConverter throws ArrayIndexOutOfBoundsException.
         */
        private Converter[] converters = new Converter[2];

        LocalTimeGroupConverter(ParentContainerUpdater updater, ParquetOptions pqOptions) {
            this.updater = updater;
            this.zoneId = pqOptions.getTimeZoneId();

            /// create the converters
            converters[0] = new LongConverter(new ParentContainerUpdater() {
                // Only stores the part. Nothing reaches the record until end() combines all the
                // parts.
                public void addLong(long value) {
                    millisAsINT64part = value;
                }
            });
            converters[1] = new IntConverter(new ParentContainerUpdater() {
                public void addInt(int value) {
                    nanosAsINT32part = value;
                }
            });
        }

        /**
         * Parts are not reset here; end() combines whatever values the child converters last
         * stored.
         */
        @Override
        public void start() {
            //do nothing
        }

        @Override
        public void end() {
            // Combines the parts into one instant. For example, millis 3,600,000 and nanos 500 in
            // zone UTC give 01:00:00.0000005; in a zone at +02:00 they give 03:00:00.0000005.
            updater.addTime(Instant.ofEpochMilli(millisAsINT64part).plusNanos(nanosAsINT32part)
            /// assume TIME isAdjustedToUTC -> convert from UTC
            .atZone(zoneId).toLocalTime());
        }

        @Override
        public Converter getConverter(int fieldIndex) {
            return converters[fieldIndex];
        }
    }

    /**
     * Converter for parquet group of type [Long/milliseconds, Integer/nanoseconds, Integer/timezone] triplet, denoting
     * a Time with Timezone (time of day) column in the Parquet file
     */
    private static class TimeWithTZGroupConverter extends GroupConverter {

        /**
         * Field 0 of the three-part group, buffered until end().
         */
        private long millisAsINT64part;
        private int nanosAsINT32part;
        /**
         * Field 2 of the group, the raw zone value that end() turns into a ZoneOffset.
         */
        private int tzAsINT32part;
        private final ParentContainerUpdater updater;
        /**
         * Positional children: index 0 millis, 1 nanos, 2 zone. There is no zone from the options;
         * the offset comes from each row.
         */
        private Converter[] converters = new Converter[3];

        TimeWithTZGroupConverter(ParentContainerUpdater updater) {
            this.updater = updater;

            /// create the converters
            converters[0] = new LongConverter(new ParentContainerUpdater() {
                public void addLong(long value) {
                    millisAsINT64part = value;
                }
            });
            converters[1] = new IntConverter(new ParentContainerUpdater() {
                public void addInt(int value) {
                    nanosAsINT32part = value;
                }
            });
            // Third child; it only stores the zone part for end().
            converters[2] = new IntConverter(new ParentContainerUpdater() {
                public void addInt(int value) {
                    tzAsINT32part = value;
                }
            });
        }

        @Override
        public void start() {
            //do nothing
        }

        @Override
        public void end() {
            /// The timezone part is read as minutes from UTC with inverted sign

            ZoneOffset zoneOffset;
            try{
                // ZoneOffset accepts at most ±18 hours (±64800 s). For example, -120 gives 7200 s,
                // which is +02:00. A value such as 3,600,000 gives far more than 64800 s, so it
                // throws and reaches the catch.
                zoneOffset = ZoneOffset.ofTotalSeconds(-tzAsINT32part * 60);
            } catch (DateTimeException dte){
                /// Out of range as minutes: treat the offset as stored in milliseconds instead
                zoneOffset = ZoneOffset.ofTotalSeconds(tzAsINT32part / 1000);
            }

            // The instant is shown in the derived offset, and only its time of day is kept. For
            // example, millis 0 with zone part -60 gives 01:00+01:00.
            updater.addOffsetTime(Instant.ofEpochMilli(millisAsINT64part).plusNanos(nanosAsINT32part)
            ///  localTime values with offset.
            .atOffset(zoneOffset).toOffsetTime());
        }

        @Override
        public Converter getConverter(int fieldIndex) {
            return converters[fieldIndex];
        }
    }

    /**
     * Converter for parquet group of type [Long/milliseconds, Integer/nanoseconds] pair, denoting a timestamp column in
     * the Parquet file. Supports only the local time variant for the timestamp column.
     */
    private static class LocalDateTimeGroupConverter extends GroupConverter {

        /**
         * Field 0 of the two-part timestamp group, buffered until end().
         */
        private long millisAsINT64part;
        private int nanosAsINT32part;
        private final ParentContainerUpdater updater;
        /**
         * Zone used to turn the stored UTC instant into a wall-clock date and time.
         */
        private final ZoneId zoneId;
        /**
         * Positional children: index 0 millis, 1 nanos; any other index throws
         * ArrayIndexOutOfBoundsException.
         */
        private Converter[] converters = new Converter[2];

        LocalDateTimeGroupConverter(ParentContainerUpdater updater, ParquetOptions pqOptions) {
            this.updater = updater;
            this.zoneId = pqOptions.getTimeZoneId();

            /// create the converters
            converters[0] = new LongConverter(new ParentContainerUpdater() {
                public void addLong(long value) {
                    millisAsINT64part = value;
                }
            });
            converters[1] = new IntConverter(new ParentContainerUpdater() {
                public void addInt(int value) {
                    nanosAsINT32part = value;
                }
            });
        }

        /**
         * Parts are not reset here; end() uses the most recent values stored by the children.
         */
        @Override
        public void start() {
            //do nothing
        }

        @Override
        public void end() {
            // For example, millis 0 and nanos 0 in UTC give 1970-01-01T00:00. In a zone at -05:00
            // they give 1969-12-31T19:00, because the instant is kept and the wall-clock value
            // changes.
            updater.addDateTime(Instant.ofEpochMilli(millisAsINT64part).plusNanos(nanosAsINT32part)
            /// assume TIMESTAMP isAdjustedToUTC -> convert from UTC
            .atZone(zoneId).toLocalDateTime());
        }

        @Override
        public Converter getConverter(int fieldIndex) {
            return converters[fieldIndex];
        }
    }

    /**
     * Converter for parquet group of type [Long/milliseconds, Integer/nanoseconds, Integer/timezone] triplet, denoting a
     * timestamp with timezone column in the Parquet file
     */
    private static class TimestampWithTZGroupConverter extends GroupConverter {

        /**
         * Field 0 of the three-part timestamp group, buffered until end().
         */
        private long millisAsINT64part;
        private int nanosAsINT32part;
        /**
         * Raw zone part from field 2; end() interprets it as negated minutes first, then as
         * milliseconds.
         */
        private int tzAsINT32part;
        private final ParentContainerUpdater updater;
        /**
         * Positional children: index 0 millis, 1 nanos, 2 zone. The offset is taken from each row
         * rather than from any options.
         */
        private Converter[] converters = new Converter[3];

        TimestampWithTZGroupConverter(ParentContainerUpdater updater) {
            this.updater = updater;

            /// create the converters
            converters[0] = new LongConverter(new ParentContainerUpdater() {
                public void addLong(long value) {
                    millisAsINT64part = value;
                }
            });
            converters[1] = new IntConverter(new ParentContainerUpdater() {
                public void addInt(int value) {
                    nanosAsINT32part = value;
                }
            });
            // Third child; it only stores the zone part for end().
            converters[2] = new IntConverter(new ParentContainerUpdater() {
                public void addInt(int value) {
                    tzAsINT32part = value;
                }
            });
        }

        @Override
        public void start() {
            //do nothing
        }

        @Override
        public void end() {
            /// The timezone part is read as minutes from UTC with inverted sign

            ZoneOffset zoneOffset;
            try{
                // Same conversion as for zoned times. For example, 300 gives -18000 s, which is
                // -05:00. Values whose minute reading exceeds ±18 hours throw and fall through to
                // the catch.
                zoneOffset = ZoneOffset.ofTotalSeconds(-tzAsINT32part * 60);
            } catch (DateTimeException dte){
                /// Out of range as minutes: treat the offset as stored in milliseconds instead
                zoneOffset = ZoneOffset.ofTotalSeconds(tzAsINT32part / 1000);
            }

            // The full date and time are kept, so the result names the same instant shown at the
            // derived offset. For example, millis 0 with zone part -60 gives
            // 1970-01-01T01:00+01:00.
            updater.addOffsetDateTime(Instant.ofEpochMilli(millisAsINT64part).plusNanos(nanosAsINT32part)
            ///  localDateTime values with offset.
            .atOffset(zoneOffset));
        }

        /**
         * Parquet asks for children by position: 0 millis, 1 nanos, 2 zone. Any other index throws
         * ArrayIndexOutOfBoundsException.
         */
        @Override
        public Converter getConverter(int fieldIndex) {
            return converters[fieldIndex];
        }
    }
}
