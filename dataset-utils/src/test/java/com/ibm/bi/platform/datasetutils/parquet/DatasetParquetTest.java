/*
 * Round-trips records through the dataset Parquet writer and reader, and checks the record schema
 * and metadata read back from each file's footer. The helpers at the end build the inputs:
 * schemaOf names nullable columns c0, c1, ..., and sampleRow builds one matching value per type. A
 * test writes sampleRow rows through DatasetParquetWriterFactory or DatasetParquetWriterBuilder,
 * then compares what DatasetParquetReaderBuilder returns against a freshly built sampleRow.
 * Metadata checks go through DatasetParquetReadHelper; every test calls readFooter or
 * readFileMetadata on it before getRecordSchema, getKeyValueMetadata or getParquetOptions. Each
 * test writes into its own temporary folder, so file names can repeat across tests.
 */
package com.ibm.bi.platform.datasetutils.parquet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.bi.platform.datasetutils.metadata.Column;
import com.ibm.bi.platform.datasetutils.metadata.TabularRowSchema;
import com.ibm.bi.platform.datasetutils.metadata.types.DecimalType;
import com.ibm.bi.platform.datasetutils.metadata.types.Type;
import com.ibm.bi.platform.datasetutils.metadata.types.TypeFactory;
import com.ibm.bi.platform.datasetutils.utils.ArrayRecord;
import com.ibm.bi.platform.datasetutils.utils.ReadableRecord;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.parquet.ParquetRuntimeException;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.ParquetFileWriter;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.example.ExampleParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.hadoop.util.HadoopInputFile;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import shaded.org.apache.hadoop.conf.Configuration;
import shaded.org.apache.hadoop.fs.Path;

public class DatasetParquetTest {

    /**
     * Eighteen types: each non-decimal type once, then two decimals. The index-based edits in the
     * first test rely on this order, with TIME_TZ_TYPE at index 13 and TIMESTAMP_TZ_TYPE at index
     * 15.
     */
    private static final Type[] ALL_TYPES = {TypeFactory.BYTE_TYPE, TypeFactory.SHORT_TYPE, TypeFactory.INTEGER_TYPE,
        TypeFactory.LONG_TYPE, TypeFactory.FLOAT_TYPE, TypeFactory.DOUBLE_TYPE, TypeFactory.BOOLEAN_TYPE,
        TypeFactory.BINARY_TYPE, TypeFactory.STRING_TYPE, TypeFactory.INTERVAL_DAY_TIME_TYPE,
        TypeFactory.INTERVAL_YEAR_MONTH_TYPE, TypeFactory.DATE_TYPE, TypeFactory.TIME_TYPE, TypeFactory.TIME_TZ_TYPE,
        TypeFactory.TIMESTAMP_TYPE, TypeFactory.TIMESTAMP_TZ_TYPE, TypeFactory.getDecimalType(5, 1),
        TypeFactory.getDecimalType(15, 3)};

    /**
     * One Hadoop configuration, shared by every footer read and by the file copy in the
     * stripped-metadata test.
     */
    private static final Configuration CONF = new Configuration();

    /**
     * JUnit creates a fresh directory before each test and deletes it afterwards, so two tests
     * that both write legacy.parquet never touch the same file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesRowsWithCodecAndBlockSizeAndReadsThemBack() throws IOException {
        // Appends a 38-digit decimal, giving 19 columns; the legacy tests use 40 digits instead.
        final Type[] types = with(ALL_TYPES, TypeFactory.getDecimalType(38, 10));
        final Path file = path("rows.parquet");
        final Map<String, Object> config = new HashMap<>();
        config.put(DatasetParquetWriterFactory.COMPRESSION_CODEC, CompressionCodecName.SNAPPY);
        // The codec and block size reach DatasetParquetWriterFactory.create as a config map. A
        // block size of 2048 is small against 1000 rows of 19 columns, so the writer has to close
        // more than one row group, which the footer check below asserts.
        config.put(DatasetParquetWriterFactory.BLOCK_SIZE, 2048);
        try (ParquetWriter<ReadableRecord> writer = DatasetParquetWriterFactory.create(file, schemaOf(types),
                ParquetVersionEnum.VERSION_1, config)) {
            for (int row = 0; row < 1000; row++) {
                writer.write(sampleRow(types));
            }
            // After the 1000 filled rows, a record built only from the column count is written;
            // every column is nullable, so it must come back equal to a record built the same way.
            writer.write(new ArrayRecord(types.length));
        }

        final ParquetMetadata footer = ParquetFileReader.readFooter(CONF, file, ParquetMetadataConverter.NO_FILTER);
        assertTrue(footer.getBlocks().size() > 1);
        // Only the first column of the first row group is inspected for the codec.
        assertEquals(CompressionCodecName.SNAPPY, footer.getBlocks().get(0).getColumns().get(0).getCodec());
        // times and timestamps with an offset are stored at UTC
        final ArrayRecord expected = sampleRow(types);
        // Worked example: 10:15:30.000000005+02:00 is expected back as 08:15:30.000000005Z, and
        // 1969-07-20T20:17:40-04:00 as 1969-07-21T00:17:40Z. These are the same instants, with the
        // original offset not kept.
        expected.setOffsetTime(13, expected.getOffsetTime(13).withOffsetSameInstant(ZoneOffset.UTC));
        expected.setOffsetDateTime(15, expected.getOffsetDateTime(15).withOffsetSameInstant(ZoneOffset.UTC));
        try (ParquetReader<ReadableRecord> reader = new DatasetParquetReaderBuilder(file).build()) {
            for (int row = 0; row < 1000; row++) {
                assertEquals(expected, reader.read());
            }
            assertEquals(new ArrayRecord(types.length), reader.read());
            // A null from read marks the end of the file, after exactly 1001 records.
            assertNull(reader.read());
        }
    }

    @Test
    public void legacyLayoutKeepsEveryTypeAndWideDecimals() throws IOException {
        // Forty digits of precision, two more than the VERSION_1 test uses; the legacy layout must
        // keep both the schema and the value intact.
        final Type[] types = with(ALL_TYPES, TypeFactory.getDecimalType(40, 2));
        final Path file = writeLegacy("legacy.parquet", types, Collections.emptyMap());

        final DatasetParquetReadHelper helper = new DatasetParquetReadHelper();
        helper.readFooter(file, CONF);
        // Compared as JSON text: the read-back schema must match the names, nullability and types
        // written, including decimal(40,2).
        assertEquals(schemaOf(types).toJson(), helper.getRecordSchema().toJson());
        try (ParquetReader<ReadableRecord> reader = new DatasetParquetReaderBuilder(file).build()) {
            assertEquals(sampleRow(types), reader.read());
            assertEquals(new ArrayRecord(types.length), reader.read());
        }
    }

    @Test
    public void legacyFileKnownOnlyByItsRowTypeReadsBackTheSameColumns() throws IOException {
        // The 19 types minus the boolean one, 18 columns in all.
        final Type[] types = Arrays.stream(with(ALL_TYPES, TypeFactory.getDecimalType(40, 2)))
                .filter(type -> TypeFactory.BOOLEAN_TYPE != type).toArray(Type[]::new);
        // The legacy file is written with the minutes-behind-UTC option on, so the stripped copy
        // can be checked for that option later.
        final Path legacy = writeLegacy("legacy.parquet", types, Collections.singletonMap(
                ParquetOptions.LEGACY_ZONE_OFFSET_IN_MINUTES_BEHIND_UTC, "true"));
        final Path stripped = path("stripped.parquet");
        // A copy of the footer's key-value map with the dataset row metadata and the version key
        // removed. Whatever remains, such as the row type string, is all the helper has to rebuild
        // the schema from.
        final Map<String, String> metadata = new HashMap<>(
                ParquetFileReader.readFooter(CONF, legacy, ParquetMetadataConverter.NO_FILTER)
                        .getFileMetaData().getKeyValueMetaData());
        metadata.remove(ParquetConstants.DATASET_PARQUET_ROW_METADATA);
        metadata.remove(ParquetOptions.PARQUET_CA_VERSION);
        // ParquetFileWriter needs start, then the row groups, then end, which writes the footer
        // with the trimmed map. Its schema comes from the legacy file so that the appended row
        // groups match it.
        final ParquetFileWriter writer = new ParquetFileWriter(CONF, readSchema(legacy), stripped);
        writer.start();
        writer.appendFile(HadoopInputFile.fromPath(legacy, CONF));
        writer.end(metadata);

        final DatasetParquetReadHelper helper = new DatasetParquetReadHelper();
        helper.readFooter(stripped, CONF);
        assertEquals(schemaOf(types).toJson(), helper.getRecordSchema().toJson());
        // Even with the two keys gone, the helper must still report the option as "true".
        assertEquals("true", helper.getParquetOptions().get(ParquetOptions.LEGACY_ZONE_OFFSET_IN_MINUTES_BEHIND_UTC));
        try (ParquetReader<ReadableRecord> reader = new DatasetParquetReaderBuilder(stripped).build()) {
            assertEquals(sampleRow(types), reader.read());
        }
    }

    @Test
    public void offsetsStoredInMinutesBehindUtcKeepInstantAndOffset() throws IOException {
        // Only the two offset-bearing types, written in the legacy layout with the
        // minutes-behind-UTC option.
        final Type[] types = {TypeFactory.TIME_TZ_TYPE, TypeFactory.TIMESTAMP_TZ_TYPE};
        final Path file = path("offsets.parquet");
        final ParquetOptions options = new ParquetOptions();
        options.put(ParquetOptions.LEGACY_ZONE_OFFSET_IN_MINUTES_BEHIND_UTC, "true");
        // The two offsets differ in sign, and -05:30 is not a whole hour (120 and -330 minutes
        // ahead of UTC). A flipped sign or a rounded offset would therefore fail the comparison.
        final List<ZoneOffset> offsets = Arrays.asList(ZoneOffset.of("+02:00"), ZoneOffset.of("-05:30"));
        try (ParquetWriter<ReadableRecord> writer = new DatasetParquetWriterBuilder(file, schemaOf(types))
                .withParquetVersion(ParquetVersionEnum.LEGACY).withCustomOptions(options).build()) {
            for (ZoneOffset offset : offsets) {
                writer.write(ArrayRecord.of(OffsetTime.of(10, 0, 0, 0, offset),
                        OffsetDateTime.of(2020, 1, 1, 10, 0, 0, 0, offset)));
            }
        }

        // Unlike the VERSION_1 test, values come back with their original offset rather than moved
        // to UTC.
        try (ParquetReader<ReadableRecord> reader = new DatasetParquetReaderBuilder(file).build()) {
            for (ZoneOffset offset : offsets) {
                assertEquals(ArrayRecord.of(OffsetTime.of(10, 0, 0, 0, offset),
                        OffsetDateTime.of(2020, 1, 1, 10, 0, 0, 0, offset)), reader.read());
            }
        }
    }

    @Test
    public void projectionSelectsColumnsByFieldListOrBySchema() throws IOException {
        final Type[] types = {TypeFactory.INTEGER_TYPE, TypeFactory.STRING_TYPE, TypeFactory.DATE_TYPE};
        final Path file = writeLegacy("projected.parquet", types, Collections.emptyMap());
        final ArrayRecord row = sampleRow(types);

        // Fields listed as c2, c0 come back in that order, so the record is (date, int), not the
        // file's column order.
        try (ParquetReader<ReadableRecord> reader = new DatasetParquetReaderBuilder(file)
                .withProjectionFields(Arrays.asList("c2", "c0")).build()) {
            assertEquals(ArrayRecord.of(row.getDate(2), row.getInt(0)), reader.read());
        }
        // A projection schema holding only the file's own c1 field yields a one-value record.
        final MessageType projection = new MessageType("SCHEMA", readSchema(file).getType("c1"));
        try (ParquetReader<ReadableRecord> reader = new DatasetParquetReaderBuilder(file)
                .withProjectionSchema(projection).build()) {
            assertEquals(ArrayRecord.of(row.getString(1)), reader.read());
        }
        // Asking for a field the file lacks does not fail at build time; the
        // ParquetRuntimeException surfaces only on the first read.
        try (ParquetReader<ReadableRecord> reader = new DatasetParquetReaderBuilder(file)
                .withProjectionFields(Collections.singletonList("missing")).build()) {
            assertThrows(ParquetRuntimeException.class, reader::read);
        }
    }

    @Test
    public void plainParquetFileIsTypedFromItsParquetTypesInTheGivenTimeZone() throws IOException {
        // The file carries no dataset metadata, since it is written with Parquet's example writer.
        // The helper can type its columns only from the Parquet types: optional means nullable,
        // required means not, int32 DATE becomes a date, and the group of ms and ns becomes a
        // timestamp.
        final MessageType schema = MessageTypeParser.parseMessageType("message plain { required int32 i;"
                + " optional binary s (UTF8); required int64 l; required int32 d (DATE); required boolean b;"
                + " required group ts { required int64 ms; required int32 ns; } }");
        final Path file = path("plain.parquet");
        try (ParquetWriter<Group> writer = ExampleParquetWriter.builder(file).withType(schema).build()) {
            final Group row = new SimpleGroupFactory(schema).newGroup().append("i", 1).append("s", "x")
                    .append("l", 2L).append("d", 3).append("b", true);
            // ms 0 and ns 5 give the epoch instant plus five nanoseconds.
            row.addGroup("ts").append("ms", 0L).append("ns", 5);
            writer.write(row);
        }

        final DatasetParquetReadHelper helper = new DatasetParquetReadHelper();
        helper.readFooter(file, CONF);
        final TabularRowSchema expected = new TabularRowSchema();
        expected.appendColumn(new Column("i", false, TypeFactory.INTEGER_TYPE));
        expected.appendColumn(new Column("s", true, TypeFactory.STRING_TYPE));
        expected.appendColumn(new Column("l", false, TypeFactory.LONG_TYPE));
        expected.appendColumn(new Column("d", false, TypeFactory.DATE_TYPE));
        expected.appendColumn(new Column("b", false, TypeFactory.BOOLEAN_TYPE));
        expected.appendColumn(new Column("ts", false, TypeFactory.TIMESTAMP_TYPE));
        assertEquals(expected.toJson(), helper.getRecordSchema().toJson());
        try (ParquetReader<ReadableRecord> reader = new DatasetParquetReaderBuilder(file)
                .withTimeZoneId(ZoneId.of("Asia/Tokyo")).build()) {
            // Worked example: in Asia/Tokyo, nine hours ahead of UTC, epoch 0 plus 5 ns reads as
            // 1970-01-01T09:00:00.000000005. The day number 3 reads as 1970-01-04.
            assertEquals(ArrayRecord.of(1, "x", 2L, LocalDate.ofEpochDay(3), true,
                    LocalDateTime.of(1970, 1, 1, 9, 0, 0, 5)), reader.read());
        }
    }

    @Test
    public void footerGivesRecordSchemaAndKeyValueMetadataFromFileOrBytes() throws IOException {
        final Type[] types = {TypeFactory.LONG_TYPE, TypeFactory.getDecimalType(12, 4)};
        final Path file = writeLegacy("footer.parquet", types, Collections.emptyMap());

        final DatasetParquetReadHelper fromFile = new DatasetParquetReadHelper();
        fromFile.readFooter(file, CONF);
        assertEquals(schemaOf(types).toJson(), fromFile.getRecordSchema().toJson());
        // The key-value metadata carries the version name and a row type string with quoted column
        // names and SQL type names, here BIGINT and DECIMAL(12,4).
        assertEquals("LEGACY", fromFile.getKeyValueMetadata().get(ParquetOptions.PARQUET_CA_VERSION));
        assertEquals("(\"c0\" BIGINT, \"c1\" DECIMAL(12,4))",
                fromFile.getKeyValueMetadata().get(ParquetConstants.XQE_ROW_TYPE));

        final byte[] bytes = Files.readAllBytes(Paths.get(file.toString()));
        // A Parquet file ends with a 4-byte little-endian footer length followed by a 4-byte
        // magic. The footer therefore starts at length - 8 - footerLength, and readFileMetadata is
        // given exactly those bytes.
        final int footerLength = ByteBuffer.wrap(bytes, bytes.length - 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        final DatasetParquetReadHelper fromBytes = new DatasetParquetReadHelper();
        fromBytes.readFileMetadata(new ByteArrayInputStream(bytes, bytes.length - 8 - footerLength, footerLength),
                CONF);
        assertEquals(schemaOf(types).toJson(), fromBytes.getRecordSchema().toJson());
        // Reading from the file and from the bytes must agree on the whole key-value map, not only
        // on the schema.
        assertEquals(fromFile.getKeyValueMetadata(), fromBytes.getKeyValueMetadata());
    }

    @Test
    public void writerRejectsNullInNonNullableColumnAndRecordOfWrongSize() throws IOException {
        final TabularRowSchema schema = new TabularRowSchema();
        // One non-nullable integer column.
        schema.appendColumn(new Column("required", false, TypeFactory.INTEGER_TYPE));
        try (ParquetWriter<ReadableRecord> writer = DatasetParquetWriterFactory.create(path("bad.parquet"), schema,
                ParquetVersionEnum.VERSION_1, Collections.emptyMap())) {
            // A one-column record with no value set is rejected for its null; a two-value record
            // is rejected for its size.
            assertThrows(IllegalArgumentException.class, () -> writer.write(new ArrayRecord(1)));
            assertThrows(IllegalArgumentException.class, () -> writer.write(ArrayRecord.of(1, 2)));
        }
    }

    private Path path(final String name) {
        // An absolute path under this test's temporary folder, as the shaded Hadoop Path that the
        // writers and readers take.
        return new Path(new java.io.File(folder.getRoot(), name).getAbsolutePath());
    }

    /**
     * Writes a LEGACY-layout file with two rows, sampleRow(types) then a record built only from
     * the column count. The given string options are wrapped in ParquetOptions.
     */
    private Path writeLegacy(final String name, final Type[] types, final Map<String, String> options)
            throws IOException {
        final Path file = path(name);
        try (ParquetWriter<ReadableRecord> writer = new DatasetParquetWriterBuilder(file, schemaOf(types))
                .withParquetVersion(ParquetVersionEnum.LEGACY).withCustomOptions(new ParquetOptions(options))
                .build()) {
            writer.write(sampleRow(types));
            writer.write(new ArrayRecord(types.length));
        }
        return file;
    }

    /**
     * Returns the file's own Parquet message type from its footer, used to copy a file or to build
     * a projection schema.
     */
    private static MessageType readSchema(final Path file) throws IOException {
        return ParquetFileReader.readFooter(CONF, file, ParquetMetadataConverter.NO_FILTER).getFileMetaData()
                .getSchema();
    }

    private static Type[] with(final Type[] types, final Type extra) {
        // Arrays.copyOf returns a new array one slot longer, so the shared ALL_TYPES is never
        // changed; the extra type fills the last slot.
        final Type[] all = Arrays.copyOf(types, types.length + 1);
        all[types.length] = extra;
        return all;
    }

    /** Nullable columns c0, c1, ... of the given types. */
    private static TabularRowSchema schemaOf(final Type... types) {
        final TabularRowSchema schema = new TabularRowSchema();
        for (int i = 0; i < types.length; i++) {
            // Every column is nullable, so records of nulls can be written to them.
            schema.appendColumn(new Column("c" + i, true, types[i]));
        }
        return schema;
    }

    /** One value of each type, as the reader gives it back; decimals use every digit of their precision. */
    private static ArrayRecord sampleRow(final Type... types) {
        // Looked up by Type through equals and hashCode. Decimal types are not in the map and are
        // built per precision below; a type found in neither yields a null value.
        final Map<Type, Object> samples = new HashMap<>();
        // Each integer sample goes past the range of the type before it: -7 is negative, 300
        // exceeds a byte, 70000 exceeds a short and 2^40 exceeds an int.
        samples.put(TypeFactory.BYTE_TYPE, (byte) -7);
        samples.put(TypeFactory.SHORT_TYPE, (short) 300);
        samples.put(TypeFactory.INTEGER_TYPE, 70000);
        samples.put(TypeFactory.LONG_TYPE, 1L << 40);
        samples.put(TypeFactory.FLOAT_TYPE, 1.5f);
        samples.put(TypeFactory.DOUBLE_TYPE, -2.25);
        samples.put(TypeFactory.BOOLEAN_TYPE, true);
        samples.put(TypeFactory.BINARY_TYPE, ByteBuffer.wrap(new byte[] {0, 1, -1}));
        samples.put(TypeFactory.STRING_TYPE, "text \u00e9");
        samples.put(TypeFactory.INTERVAL_DAY_TIME_TYPE, "1 02:03:04");
        samples.put(TypeFactory.INTERVAL_YEAR_MONTH_TYPE, "1-02");
        // A leap day, a full nine-digit nano field, five-nanosecond and 999-nanosecond fractions,
        // and a timestamp before the epoch check that no precision or sign is lost.
        samples.put(TypeFactory.DATE_TYPE, LocalDate.of(2020, 2, 29));
        samples.put(TypeFactory.TIME_TYPE, LocalTime.of(10, 15, 30, 123456789));
        samples.put(TypeFactory.TIME_TZ_TYPE, OffsetTime.of(10, 15, 30, 5, ZoneOffset.ofHours(2)));
        samples.put(TypeFactory.TIMESTAMP_TYPE, LocalDateTime.of(2020, 2, 29, 23, 59, 59, 999));
        samples.put(TypeFactory.TIMESTAMP_TZ_TYPE, OffsetDateTime.of(1969, 7, 20, 20, 17, 40, 0, ZoneOffset.ofHours(-4)));
        final Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] instanceof DecimalType) {
                final DecimalType decimal = (DecimalType) types[i];
                // The literal is a minus sign and 40 digits, so precision + 1 characters keep the
                // sign and exactly precision digits. For example, decimal(5,1) gives -12345 at
                // scale 1, that is -1234.5, and decimal(15,3) gives -123456789012.345.
                values[i] = new BigDecimal(new BigInteger("-1234567890123456789012345678901234567890"
                        .substring(0, decimal.getPrecision() + 1)), decimal.getScale());
            } else {
                values[i] = samples.get(types[i]);
            }
        }
        return new ArrayRecord(values);
    }
}
