/*
 * Translates a RowSchema into an Apache Parquet message schema plus a key/value map of extra file
 * metadata. process walks the columns in order, and processField dispatches on each column's
 * intrinsic type to a per-type method. That method appends one Parquet Type to fields and a
 * matching JSON field to the shared SparkRowMetadataBuilder, and processField then records the
 * column's XQE type string. After the loop, process serializes the row schema, the Spark struct
 * and the XQE row type into extraMetadata. Callers must run process before getMessageType and
 * getExtraMetadata, and each later process call replaces both results; ParquetOptions flags choose
 * the storage layout of dates, timestamps and wide decimals.
 */
package com.ibm.bi.platform.datasetutils.parquet;

import com.ibm.bi.platform.datasetutils.metadata.ColumnMetadata;
import com.ibm.bi.platform.datasetutils.metadata.RowSchema;
import com.ibm.bi.platform.datasetutils.metadata.types.DecimalType;
import com.ibm.bi.platform.datasetutils.metadata.types.EIntrinsicType;
import com.ibm.bi.platform.datasetutils.metadata.types.StringType;
import com.ibm.bi.platform.datasetutils.metadata.types.TemporalType;
import com.ibm.bi.platform.datasetutils.utils.DecimalUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.OriginalType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;
import org.apache.parquet.schema.Types;

/**
 * This class builds Parquet message schema types and custom extra metadata
 * from the specified {@link RowSchema}.
 */
class ParquetMetadataGenerator {

    /**
     * The ParquetOptions getters read this map on every column, so changes made to the same map
     * between process calls take effect on the next call.
     */
    private final ParquetOptions options;
    /**
     * Keyed by ParquetConstants names and sorted by key; getExtraMetadata hands out this same map,
     * so its contents change when process runs again.
     */
    private final Map<String, String> extraMetadata = new TreeMap<>();
    /**
     * Parquet column types in schema order: index i holds the type for column i of the last
     * processed RowSchema.
     */
    private final List<Type> fields = new ArrayList<>();
    /**
     * Describes the top-level columns only; timestamp groups build their inner struct with a
     * separate builder.
     */
    private final SparkRowMetadataBuilder sparkRowMetaBuilder = new SparkRowMetadataBuilder();
    /**
     * Receives one name and type-string pair per supported column, appended after the Parquet type
     * is chosen.
     */
    private final XQERowTypeBuilder xqeRowTypeBuilder = new XQERowTypeBuilder();

    /**
     * Creates a new instance of {@link ParquetMetadataGenerator}.
     * @param opts not null {@link ParquetOptions}
     */
    public ParquetMetadataGenerator(final ParquetOptions opts) {
        this.options = opts;
    }


    /**
     * Gets the extra metadata.
     * @return a map containing extra metadata
     */
    public Map<String, String> getExtraMetadata() {
        // Returns the live map rather than a copy; it is empty until process has completed.
        return extraMetadata;
    }

    /**
     * Gets the message type.
     * @return the message type
     */
    public MessageType getMessageType() {
        // Builds a new MessageType named "SCHEMA" from the current field list on every call, so
        // before process it has no fields.
        return new MessageType("SCHEMA", fields);
    }

    /**
     * Processes Parquet message schema and extra metadata
     * @param recordSchema row schema
     */
    public void process(final RowSchema recordSchema) {
        // Clearing all four accumulators lets one instance be reused for several schemas without
        // carrying over columns from the previous call.
        this.extraMetadata.clear();
        this.fields.clear();
        this.sparkRowMetaBuilder.clear();
        this.xqeRowTypeBuilder.clear();

        // A schema with zero columns skips the loop but still puts all three metadata entries,
        // with an empty Spark fields array.
        final int numFields = recordSchema.getNumOfColumns();
        for (int fieldIndex = 0; fieldIndex < numFields; ++fieldIndex) {
            processField(recordSchema.getColumnMetadata(fieldIndex));
        }
        // Entries are put only after every column succeeded; an unsupported type throws out of the
        // loop first, leaving fields and the builders partly filled until the next process call
        // clears them.
        try {
            this.extraMetadata.put(ParquetConstants.DATASET_PARQUET_ROW_METADATA, recordSchema.toJson().serialize(false));
            this.extraMetadata.put(ParquetConstants.SPARK_SQL_PARQUET_ROW_METADATA, sparkRowMetaBuilder.build().serialize(false));
            this.extraMetadata.put(ParquetConstants.XQE_ROW_TYPE, xqeRowTypeBuilder.build());
        } catch (IOException ex) {
            // IOException from serialization or the XQE build is rethrown unchecked, so process
            // declares no checked exceptions.
            throw new RuntimeException("Unexpected error", ex);
        }
    }

    /**
     * Each switch branch appends exactly one Parquet type and one Spark field, keeping both
     * aligned by column position; the XQE entry follows the switch, so only supported types reach
     * it.
     */
    private void processField(final ColumnMetadata fieldMeta) {
        final EIntrinsicType intrinsicType = fieldMeta.getType().getIntrinsicType();
        switch (intrinsicType) {
            case BINARY:
                processBinaryField(fieldMeta);
                break;
            case BOOLEAN:
                processBooleanField(fieldMeta);
                break;
            case BYTE:
                processByteField(fieldMeta);
                break;
            case DATE:
                processDateField(fieldMeta);
                break;
            case DECIMAL:
                processDecimalField(fieldMeta);
                break;
            case DOUBLE:
                processDoubleField(fieldMeta);
                break;
            case FLOAT:
                processFloatField(fieldMeta);
                break;
            case INT:
                processIntField(fieldMeta);
                break;
            case LONG:
                processLongField(fieldMeta);
                break;
            case SHORT:
                processShortField(fieldMeta);
                break;
            case STRING:
                processStringField(fieldMeta);
                break;
            // TIME and TIMESTAMP share one mapping; processTimestampField tells them apart through
            // the TemporalType date and time flags.
            case TIME:
            case TIMESTAMP:
                processTimestampField(fieldMeta);
                break;
            default:
                throw new IllegalArgumentException("Unsupported instrinsic type: " + intrinsicType);
        }
        this.xqeRowTypeBuilder.addField(fieldMeta.getName(), fieldMeta.getType().toXQETypeString());
    }

    /**
     * Stores temporal columns either as a nested group or as a single INT96 column, depending on
     * isTimestampAsGroupEnabled, and records hints in the Spark field metadata.
     */
    private void processTimestampField(final ColumnMetadata fieldMeta) {
        final Type.Repetition repetition = getRepetition(fieldMeta);
        final TemporalType temporalType = (TemporalType) fieldMeta.getType();
        Type type;
        final Map<String, Object> extraFieldMeta = new HashMap<>();

        // A value with a time but no date is flagged as TIME, because both kinds receive the same
        // Parquet storage here.
        if (temporalType.hasTime() && !temporalType.hasDate()) {
            // TIME
            extraFieldMeta.put(ParquetConstants.HINT_IS_TIME, Boolean.TRUE);
        }
        // The zone hint also needs a time part; for example, a time with a zone and no date gets
        // both HINT_IS_TIME and HINT_HAS_TIME_ZONE, while a date-only type gets neither.
        if (temporalType.hasTime() && temporalType.hasTimeZone()) {
            extraFieldMeta.put(ParquetConstants.HINT_HAS_TIME_ZONE, Boolean.TRUE);
        }


        /*
         * Add timestamp field
         * NOTE: legacy timestamp storage is a group, otherwise the storage is INT96
         */
        if (options.isTimestampAsGroupEnabled()) {
            // GROUP
            Types.GroupBuilder<GroupType> groupBuilder = Types.buildGroup(repetition)
                    .required(PrimitiveType.PrimitiveTypeName.INT64)
                            .as(OriginalType.INT_64)
                            .named(ParquetConstants.MS)
                    .required(PrimitiveType.PrimitiveTypeName.INT32)
                    .as(OriginalType.INT_32)
                    .named(ParquetConstants.NS);
            // Separate builder describing the group's inner struct, whose JSON becomes the nested
            // type of the complex Spark field; inner members are non-nullable to match the
            // required Parquet children, and only the outer group takes the column's repetition.
            SparkRowMetadataBuilder smb = new SparkRowMetadataBuilder()
                    .addLongField(ParquetConstants.MS, false, null)
                    .addIntegerField(ParquetConstants.NS, false, null);
            // The zone member exists only for zone-aware types, so a group has two children
            // without a zone and three with one.
            if (temporalType.hasTimeZone()) {
                groupBuilder
                        .required(PrimitiveType.PrimitiveTypeName.INT32)
                        .as(OriginalType.INT_32)
                        .named(ParquetConstants.TZ);
                smb.addIntegerField(ParquetConstants.TZ, false, null);
            }
            // Naming the builder completes the group with the column's name and the repetition
            // from getRepetition.
            type = groupBuilder.named(fieldMeta.getName());
            // extraFieldMeta may be empty here, in which case the Spark field gets an empty
            // metadata object.
            this.sparkRowMetaBuilder.addComplexField(fieldMeta.getName(), fieldMeta.isNullable(),
                    smb.build(), extraFieldMeta);
        } else {
            // INT_96
            type = Types.primitive(PrimitiveType.PrimitiveTypeName.INT96, repetition)
                    .named(fieldMeta.getName());
            // The INT96 layout is reported as a plain Spark timestamp, carrying the same hint map
            // as the group layout.
            this.sparkRowMetaBuilder.addTimestampField(fieldMeta.getName(), fieldMeta.isNullable(),
                    extraFieldMeta);
        }
        this.fields.add(type);
    }

    private void processStringField(final ColumnMetadata fieldMeta) {
        final Type.Repetition repetition = getRepetition(fieldMeta);
        // The interval flags are read from the StringType; a STRING column whose type is not a
        // StringType fails this cast.
        final StringType stringType = (StringType)fieldMeta.getType();

        final Type type = Types.primitive(PrimitiveType.PrimitiveTypeName.BINARY, repetition)
                .as(OriginalType.UTF8)
                .named(fieldMeta.getName());

        // Stays null for ordinary strings, and the Spark builder then writes an empty metadata
        // object; the DT check runs first, so a type flagged both ways gets only the DT hint.
        Map<String, Object> extraMeta = null;
        if (stringType.isIntervalDT()) {
            extraMeta = new HashMap<>(1);
            extraMeta.put(ParquetConstants.HINT_IS_INTERVAL_DT, Boolean.TRUE);
        } else if (stringType.isIntervalYM()) {
            extraMeta = new HashMap<>(1);
            extraMeta.put(ParquetConstants.HINT_IS_INTERVAL_YM, Boolean.TRUE);
        }

        this.fields.add(type);
        // Intervals keep the same UTF8 binary storage as text; only the Spark metadata hint
        // distinguishes them.
        this.sparkRowMetaBuilder.addStringField(fieldMeta.getName(), fieldMeta.isNullable(), extraMeta);
    }

    private void processShortField(final ColumnMetadata fieldMeta) {
        final Type.Repetition repetition = getRepetition(fieldMeta);
        final com.ibm.bi.platform.datasetutils.metadata.types.Type fieldMetaType = fieldMeta.getType();
        Type type;

        // A CCL type code of 2 narrows the annotation to INT_8; the physical type stays INT32 and
        // the Spark type stays short in both branches.
        if (2 == fieldMetaType.getCCLTypeCode()) {
            type = Types.primitive(PrimitiveType.PrimitiveTypeName.INT32, repetition)
                    .as(OriginalType.INT_8)
                    .named(fieldMeta.getName());
        } else {
            type = Types.primitive(PrimitiveType.PrimitiveTypeName.INT32, repetition)
                    .as(OriginalType.INT_16)
                    .named(fieldMeta.getName());
        }

        this.fields.add(type);
        this.sparkRowMetaBuilder.addShortField(fieldMeta.getName(), fieldMeta.isNullable(), null);
    }

    private void processLongField(final ColumnMetadata fieldMeta) {
        final Type.Repetition repetition = getRepetition(fieldMeta);
        final Type type = Types.primitive(PrimitiveType.PrimitiveTypeName.INT64, repetition)
                .as(OriginalType.INT_64)
                .named(fieldMeta.getName());
        this.fields.add(type);
        this.sparkRowMetaBuilder.addLongField(fieldMeta.getName(), fieldMeta.isNullable(), null);
    }

    private void processIntField(final ColumnMetadata fieldMeta) {
        final Type.Repetition repetition = getRepetition(fieldMeta);
        final com.ibm.bi.platform.datasetutils.metadata.types.Type fieldMetaType = fieldMeta.getType();
        Type type;

        // Codes 2 and 4 narrow the annotation to INT_8 and INT_16, and any other code keeps
        // INT_32; the Spark type is integer in all three cases.
        if (2 == fieldMetaType.getCCLTypeCode()) {
            type = Types.primitive(PrimitiveType.PrimitiveTypeName.INT32, repetition)
                    .as(OriginalType.INT_8)
                    .named(fieldMeta.getName());
        } else if (4 == fieldMetaType.getCCLTypeCode()) {
            type = Types.primitive(PrimitiveType.PrimitiveTypeName.INT32, repetition)
                    .as(OriginalType.INT_16)
                    .named(fieldMeta.getName());
        } else {
            type = Types.primitive(PrimitiveType.PrimitiveTypeName.INT32, repetition)
                    .as(OriginalType.INT_32)
                    .named(fieldMeta.getName());
        }

        this.fields.add(type);
        this.sparkRowMetaBuilder.addIntegerField(fieldMeta.getName(), fieldMeta.isNullable(), null);
    }

    private void processFloatField(final ColumnMetadata fieldMeta) {
        final Type.Repetition repetition = getRepetition(fieldMeta);
        final Type type = Types.primitive(PrimitiveType.PrimitiveTypeName.FLOAT, repetition)
                .named(fieldMeta.getName());
        this.fields.add(type);
        this.sparkRowMetaBuilder.addFloatField(fieldMeta.getName(), fieldMeta.isNullable(), null);
    }

    private void processDoubleField(final ColumnMetadata fieldMeta) {
        final Type.Repetition repetition = getRepetition(fieldMeta);
        final Type type = Types.primitive(PrimitiveType.PrimitiveTypeName.DOUBLE, repetition)
                .named(fieldMeta.getName());
        this.fields.add(type);
        this.sparkRowMetaBuilder.addDoubleField(fieldMeta.getName(), fieldMeta.isNullable(), null);
    }

    /**
     * Picks an integer physical type when the unscaled value fits and falls back to a string or
     * fixed-length byte array for wider precisions; every branch gets the same DECIMAL annotation
     * afterwards.
     */
    private void processDecimalField(final ColumnMetadata fieldMeta) {
        final Type.Repetition repetition = getRepetition(fieldMeta);
        final DecimalType decType = (DecimalType) fieldMeta.getType();

        final int precision = decType.getPrecision();
        final int scale = decType.getScale();
        Types.PrimitiveBuilder<PrimitiveType> builder;

        // Checks run in order of increasing width, so a precision within MAX_INT_DIGITS never
        // reaches the INT64 branch.
        if (precision <= DecimalUtils.MAX_INT_DIGITS) {
            builder = Types.primitive(PrimitiveType.PrimitiveTypeName.INT32, repetition);
            this.sparkRowMetaBuilder.addDecimalField(fieldMeta.getName(), fieldMeta.isNullable(),
                    precision, scale, null);
        } else if (precision <= DecimalUtils.MAX_LONG_DIGITS) {
            builder = Types.primitive(PrimitiveType.PrimitiveTypeName.INT64, repetition);
            this.sparkRowMetaBuilder.addDecimalField(fieldMeta.getName(), fieldMeta.isNullable(),
                    precision, scale, null);
        } else if (options.isDecimalAsStringEnabled()) {
            // Only precisions above MAX_LONG_DIGITS become BINARY with decimal-as-string enabled;
            // Spark sees these as string rather than decimal, while narrower ones stay
            // integer-backed.
            builder = Types.primitive(PrimitiveType.PrimitiveTypeName.BINARY, repetition);
            this.sparkRowMetaBuilder.addStringField(fieldMeta.getName(), fieldMeta.isNullable(), null);
        } else {
            // The byte length is the minimum DecimalUtils computes for the precision; the Spark
            // type keeps the exact precision and scale.
            builder = Types.primitive(PrimitiveType.PrimitiveTypeName.FIXED_LEN_BYTE_ARRAY, repetition)
                    .length(DecimalUtils.minBytesForPrecision(precision));
            this.sparkRowMetaBuilder.addDecimalField(fieldMeta.getName(), fieldMeta.isNullable(),
                    precision, scale, null);
        }

        // Applied after branch selection so all four physical types carry the column's precision
        // and scale.
        final Type type = builder
                .as(OriginalType.DECIMAL)
                .precision(precision)
                .scale(scale)
                .named(fieldMeta.getName());
        this.fields.add(type);
    }

    private void processDateField(final ColumnMetadata fieldMeta) {
        final Type.Repetition repetition = getRepetition(fieldMeta);
        Type type;
        // Epoch-millis mode writes a bare INT64 with no DATE annotation and reports it to Spark as
        // long, so readers see a number rather than a date.
        if (options.isDateAsEpochMillisEnabled()) {
            // INT_64
            type = Types.primitive(PrimitiveType.PrimitiveTypeName.INT64, repetition)
                    .named(fieldMeta.getName());
            this.sparkRowMetaBuilder.addLongField(fieldMeta.getName(), fieldMeta.isNullable(), null);
        } else {
            // INT_32
            type = Types.primitive(PrimitiveType.PrimitiveTypeName.INT32, repetition)
                    .as(OriginalType.DATE)
                    .named(fieldMeta.getName());
            // Default mode uses INT32 days with the DATE annotation and a Spark date type.
            this.sparkRowMetaBuilder.addDateField(fieldMeta.getName(), fieldMeta.isNullable(), null);
        }
        this.fields.add(type);
    }

    private void processByteField(final ColumnMetadata fieldMeta) {
        final Type.Repetition repetition = getRepetition(fieldMeta);
        // Bytes use INT32 storage with an INT_8 annotation, since Parquet has no narrower physical
        // integer.
        final Type type = Types.primitive(PrimitiveType.PrimitiveTypeName.INT32, repetition)
                .as(OriginalType.INT_8)
                .named(fieldMeta.getName());

        this.fields.add(type);
        this.sparkRowMetaBuilder.addByteField(fieldMeta.getName(), fieldMeta.isNullable(), null);
    }

    private void processBooleanField(final ColumnMetadata fieldMeta) {
        final Type.Repetition repetition = getRepetition(fieldMeta);
        Type type = Types.primitive(PrimitiveType.PrimitiveTypeName.BOOLEAN, repetition)
                .named(fieldMeta.getName());
        this.fields.add(type);
        this.sparkRowMetaBuilder.addBooleanField(fieldMeta.getName(), fieldMeta.isNullable(), null);
    }

    private void processBinaryField(final ColumnMetadata fieldMeta) {
        final Type.Repetition repetition = getRepetition(fieldMeta);
        // Raw binary gets no UTF8 annotation, unlike STRING columns.
        final Type type = Types.primitive(PrimitiveType.PrimitiveTypeName.BINARY, repetition)
                .named(fieldMeta.getName());

        this.fields.add(type);
        this.sparkRowMetaBuilder.addBinaryField(fieldMeta.getName(), fieldMeta.isNullable(), null);
    }

    /**
     * Nullability maps straight to repetition: nullable gives OPTIONAL, otherwise REQUIRED; no
     * column here is ever REPEATED.
     */
    private static Type.Repetition getRepetition(final ColumnMetadata fieldMeta) {
        if (fieldMeta.isNullable()) {
            return Type.Repetition.OPTIONAL;
        }
        return Type.Repetition.REQUIRED;
    }

}
