/*
 * Tests RSVPCsvToParquetConverter end to end: initialize reads columnInfo elements from
 * masterDataset XML and returns how many columns it kept, convert reads CSV text and returns how
 * many rows it wrote, and release finishes the Parquet file. Each output is then read back through
 * its footer and rows. The cases cover name cleaning and type mapping, version 1 and legacy
 * layouts, and how null markers, blanks, numbers and date-times become values. They also cover
 * decimal policies for precisions over 38 and the call order the converter enforces.
 */
package com.ibm.bi.platform.datasetutils.converters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.bi.platform.datasetutils.metadata.Column;
import com.ibm.bi.platform.datasetutils.metadata.TabularRowSchema;
import com.ibm.bi.platform.datasetutils.metadata.types.TypeFactory;
import com.ibm.bi.platform.datasetutils.parquet.DatasetParquetReadHelper;
import com.ibm.bi.platform.datasetutils.parquet.DatasetParquetReaderBuilder;
import com.ibm.bi.platform.datasetutils.parquet.ParquetVersionEnum;
import com.ibm.bi.platform.datasetutils.utils.ArrayRecord;
import com.ibm.bi.platform.datasetutils.utils.DataTypeConversionException;
import com.ibm.bi.platform.datasetutils.utils.ReadableRecord;
import com.ibm.bi.platform.datasetutils.utils.ValueConversionException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.util.Collections;

import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.OriginalType;
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName;
import org.dom4j.DocumentException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import shaded.org.apache.hadoop.conf.Configuration;
import shaded.org.apache.hadoop.fs.Path;

public class RSVPCsvToParquetConverterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void convertsCsvToVersion1Parquet() throws Exception {
        final String out = output();
        final RSVPCsvToParquetConverter converter = new RSVPCsvToParquetConverter.Builder(out).build();
        // Six columnInfo elements give 5 columns because the one marked isProperty is left out.
        // The expected schema below shows the name rules: the space in Order Date becomes an
        // underscore, and order date then clashes with it regardless of case and gets _1. Also
        // a&quot;b, which is a"b once read, becomes a_b, and the empty name becomes _. Only
        // nullsOk 0 makes a column non-nullable.
        assertEquals(5, converter.initialize(stream(masterDataset(
                column("Order Date", 57, 0, 0, 1)
                + column("order date", 1, 0, 0, 0)
                + "<columnInfo name=\"prop\" type=\"1\" precision=\"0\" scale=\"0\" nullsOk=\"1\" isProperty=\"1\"/>"
                + column("a&quot;b", 12, 10, 2, 1)
                + column("", 53, 0, 0, 1)
                + column("n", 6, 0, 0, 1))), Collections.emptyMap()));
        // The first line of the first stream is a header and is skipped, so one row is written.
        assertEquals(1, converter.convert(stream("header\n2020-01-31,x,12.34,2020-01-31T10:00:00+02:00,7\n"),
                StandardCharsets.UTF_8));
        // A second stream goes to the same file with no header skipped: its only line is data, and
        // the count is again 1.
        assertEquals(1, converter.convert(stream("2020-02-01,y,-1.5,2020-02-01T00:00:00Z,8\n"),
                StandardCharsets.UTF_8));
        converter.release();

        final TabularRowSchema expected = new TabularRowSchema();
        expected.appendColumn(new Column("Order_Date", true, TypeFactory.DATE_TYPE));
        expected.appendColumn(new Column("order_date_1", false, TypeFactory.STRING_TYPE));
        expected.appendColumn(new Column("a_b", true, TypeFactory.getDecimalType(10, 2)));
        expected.appendColumn(new Column("_", true, TypeFactory.TIMESTAMP_TZ_TYPE));
        expected.appendColumn(new Column("n", true, TypeFactory.INTEGER_TYPE));
        // Schemas are compared through their JSON form because Column and TabularRowSchema define
        // no equals.
        assertEquals(expected.toJson(), readFooter(out).getRecordSchema().toJson());
        try (ParquetReader<ReadableRecord> reader = new DatasetParquetReaderBuilder(new Path(out)).build()) {
            // In version 1 the +02:00 offset is moved to UTC, so 10:00 reads back as 08:00Z; -1.5
            // in the next row comes back as -1.50 at the column's scale 2.
            assertEquals(ArrayRecord.of(LocalDate.of(2020, 1, 31), "x", new BigDecimal("12.34"),
                    OffsetDateTime.of(2020, 1, 31, 8, 0, 0, 0, ZoneOffset.UTC), 7), reader.read());
            assertEquals(ArrayRecord.of(LocalDate.of(2020, 2, 1), "y", new BigDecimal("-1.50"),
                    OffsetDateTime.of(2020, 2, 1, 0, 0, 0, 0, ZoneOffset.UTC), 8), reader.read());
            assertNull(reader.read());
        }
    }

    @Test
    public void convertsCsvToLegacyParquet() throws Exception {
        final String out = output();
        final RSVPCsvToParquetConverter converter = new RSVPCsvToParquetConverter.Builder(out)
                .setOutputFilePQVersion(ParquetVersionEnum.LEGACY).build();
        converter.initialize(stream("<dataset><masterDataset>" + column("d", 57, 0, 0, 1)
                + column("ts", 59, 0, 0, 1) + column("tz", 53, 0, 0, 1) + column("dec", 12, 20, 2, 1)
                + "</masterDataset></dataset>"), Collections.emptyMap());
        converter.convert(stream("h\n2020-01-31,2020-01-31T10:00:00.5,2020-01-31T10:00:00-05:30,"
                + "123456789012345678.91\n"), StandardCharsets.UTF_8);
        converter.release();

        // The legacy layout differs from version 1. The date is a plain INT64 with no annotation,
        // and a timestamp is a group of two fields. The zoned timestamp is a group whose third
        // field is tz, and a precision-20 decimal is BINARY annotated as DECIMAL.
        final MessageType parquetSchema = readFooter(out).getParquetFileSchema();
        assertEquals(PrimitiveTypeName.INT64, parquetSchema.getType("d").asPrimitiveType().getPrimitiveTypeName());
        assertNull(parquetSchema.getType("d").getOriginalType());
        assertEquals(2, parquetSchema.getType("ts").asGroupType().getFieldCount());
        assertEquals("tz", parquetSchema.getType("tz").asGroupType().getType(2).getName());
        assertEquals(PrimitiveTypeName.BINARY, parquetSchema.getType("dec").asPrimitiveType().getPrimitiveTypeName());
        assertEquals(OriginalType.DECIMAL, parquetSchema.getType("dec").getOriginalType());
        try (ParquetReader<ReadableRecord> reader = new DatasetParquetReaderBuilder(new Path(out)).build()) {
            // Legacy keeps the -05:30 offset instead of moving it to UTC, and the .5 fraction
            // reads back as 500000000 nanoseconds.
            assertEquals(ArrayRecord.of(LocalDate.of(2020, 1, 31), LocalDateTime.of(2020, 1, 31, 10, 0, 0, 500000000),
                    OffsetDateTime.of(2020, 1, 31, 10, 0, 0, 0, ZoneOffset.of("-05:30")),
                    new BigDecimal("123456789012345678.91")), reader.read());
        }
    }

    @Test
    public void csvValuesFollowTheNullTextNumberAndDateTimeRules() throws Exception {
        final String out = output();
        final RSVPCsvToParquetConverter converter = new RSVPCsvToParquetConverter.Builder(out).build();
        converter.initialize(stream(masterDataset(column("i", 6, 0, 0, 1) + column("s", 1, 0, 0, 1)
                + column("dec", 12, 10, 2, 1) + column("unscaled", 8, 0, 2, 1) + column("ts", 59, 0, 0, 1)
                + column("tstz", 53, 0, 0, 1) + column("ttz", 52, 0, 0, 1))), Collections.emptyMap());
        // The columns are INTEGER, VARCHAR, DECIMAL(10,2), BIGINT declared with scale 2,
        // TIMESTAMP, TIMESTAMP WITH TIME ZONE and TIME WITH TIME ZONE, and each assertion below
        // traces one of these rows.
        converter.convert(stream("h\n"
                + "?,,+12.5,12345,2020-01-02T03:04:05,2020-01-02 03:04:05,10:15:30\n"
                + ",ab   ,\"1,234.567\",-7,2020-01-02 03:04:05.25,--,#!Error\n"
                + "\\N,   ,,,,2020-01-02T03:04:05+01:00,10:15:30-01:00\n"
                + "1,#!Error,,,,,\n"), StandardCharsets.UTF_8);
        converter.release();

        try (ParquetReader<ReadableRecord> reader = new DatasetParquetReaderBuilder(new Path(out)).build()) {
            // In row one, ? is null for the integer, and an empty text field is the empty string.
            // +12.5 takes scale 2 as 12.50, and 12345 in the BIGINT with scale 2 reads as 123.45.
            // A zoned time or timestamp written with no offset is taken as UTC.
            assertEquals(ArrayRecord.of(null, "", new BigDecimal("12.50"), new BigDecimal("123.45"),
                    LocalDateTime.of(2020, 1, 2, 3, 4, 5), OffsetDateTime.of(2020, 1, 2, 3, 4, 5, 0, ZoneOffset.UTC),
                    OffsetTime.of(10, 15, 30, 0, ZoneOffset.UTC)), reader.read());
            // In row two, an empty integer is null and trailing blanks are cut from ab. The quoted
            // 1,234.567 loses its grouping comma and third decimal to give 1234.56, not the
            // rounded 1234.57. -7 at scale 2 is -0.07, .25 seconds is 250000000 nanoseconds, and
            // both -- and #!Error give null.
            assertEquals(ArrayRecord.of(null, "ab", new BigDecimal("1234.56"), new BigDecimal("-0.07"),
                    LocalDateTime.of(2020, 1, 2, 3, 4, 5, 250000000), null, null), reader.read());
            // In row three, \N is null, a field of only blanks keeps one space, and empty numbers
            // and timestamps are null. Offsets move to UTC: 03:04:05+01:00 is 02:04:05Z and
            // 10:15:30-01:00 is 11:15:30Z.
            assertEquals(ArrayRecord.of(null, " ", null, null, null,
                    OffsetDateTime.of(2020, 1, 2, 2, 4, 5, 0, ZoneOffset.UTC),
                    OffsetTime.of(11, 15, 30, 0, ZoneOffset.UTC)), reader.read());
            // #!Error gives null in a text column too, whereas an empty text field gives the empty
            // string.
            assertEquals(ArrayRecord.of(1, null, null, null, null, null, null), reader.read());
        }
    }

    @Test
    public void badNumberFailsWithItsException() throws Exception {
        final RSVPCsvToParquetConverter converter = new RSVPCsvToParquetConverter.Builder(output()).build();
        converter.initialize(stream(masterDataset(column("i", 6, 0, 0, 1))), Collections.emptyMap());
        // A field that is not a number surfaces from convert itself as NumberFormatException.
        assertThrows(NumberFormatException.class, () -> converter.convert(stream("h\n1x\n"), StandardCharsets.UTF_8));
        converter.release();
    }

    @Test
    public void decimalPoliciesAboveThirtyEightDigits() throws Exception {
        final String out = output();
        final RSVPCsvToParquetConverter truncating = new RSVPCsvToParquetConverter.Builder(out)
                .setDecimalPolicy(DecimalPolicy.LEAST_SIGNIFICANT_DIGITS_REMOVAL).build();
        // With digit removal, precision 40 scale 5 becomes DECIMAL(38,3) and -123.45678 is cut to
        // -123.456.
        truncating.initialize(stream(masterDataset(column("dec", 12, 40, 5, 1))), Collections.emptyMap());
        truncating.convert(stream("h\n-123.45678\n"), StandardCharsets.UTF_8);
        truncating.release();
        assertEquals(TypeFactory.getDecimalType(38, 3), readFooter(out).getRecordSchema().getColumnMetadata(0).getType());
        try (ParquetReader<ReadableRecord> reader = new DatasetParquetReaderBuilder(new Path(out)).build()) {
            assertEquals(ArrayRecord.of(new BigDecimal("-123.456")), reader.read());
        }

        // With no decimal policy set, a value of 37 integer digits and one decimal, 39 digits at
        // scale 2, fails convert with IllegalArgumentException caused by ValueConversionException.
        final RSVPCsvToParquetConverter fitting = new RSVPCsvToParquetConverter.Builder(output()).build();
        fitting.initialize(stream(masterDataset(column("dec", 12, 40, 2, 1))), Collections.emptyMap());
        final IllegalArgumentException tooWide = assertThrows(IllegalArgumentException.class, () -> fitting.convert(
                stream("h\n1234567890123456789012345678901234567.1\n"), StandardCharsets.UTF_8));
        assertTrue(tooWide.getCause() instanceof ValueConversionException);
        fitting.release();

        // Precision 45 with scale 39 is refused at initialize, with DataTypeConversionException,
        // before any data is read.
        assertThrows(DataTypeConversionException.class, () -> new RSVPCsvToParquetConverter.Builder(output()).build()
                .initialize(stream(masterDataset(column("dec", 12, 45, 39, 1))), Collections.emptyMap()));
    }

    @Test
    public void converterStatesGuardEachCall() throws Exception {
        final RSVPCsvToParquetConverter converter = new RSVPCsvToParquetConverter.Builder(output()).build();
        // Calling convert before initialize throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> converter.convert(stream("h\n1\n"), StandardCharsets.UTF_8));
        converter.initialize(stream(masterDataset(column("i", 6, 0, 0, 1))), Collections.emptyMap());
        // A second initialize is refused as well.
        assertThrows(IllegalStateException.class, () -> converter.initialize(stream(masterDataset("")),
                Collections.emptyMap()));
        assertThrows(IOException.class, () -> converter.convert(stream("h\n1\n1,2\n"), StandardCharsets.UTF_8));
        // Once a convert has failed, further convert calls are refused.
        assertThrows(IllegalStateException.class, () -> converter.convert(stream("1\n"), StandardCharsets.UTF_8));
        converter.release();
        // After release, convert is refused as well.
        assertThrows(IllegalStateException.class, () -> converter.convert(stream("1\n"), StandardCharsets.UTF_8));
        // XML with no masterDataset element fails at initialize with DocumentException.
        assertThrows(DocumentException.class, () -> new RSVPCsvToParquetConverter.Builder(output()).build()
                .initialize(stream("<other/>"), Collections.emptyMap()));
    }

    /**
     * A new folder per call keeps outputs apart, even though each file is named out.parquet.
     */
    private String output() throws IOException {
        return new File(folder.newFolder(), "out.parquet").getAbsolutePath();
    }

    private static DatasetParquetReadHelper readFooter(final String file) throws IOException {
        final DatasetParquetReadHelper helper = new DatasetParquetReadHelper();
        helper.readFooter(new Path(file), new Configuration());
        return helper;
    }

    /**
     * Encodes as UTF-8, the charset the tests pass to convert.
     */
    private static InputStream stream(final String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String masterDataset(final String columns) {
        return "<masterDataset>" + columns + "</masterDataset>";
    }

    /**
     * Builds one columnInfo element with the name inserted unescaped, so callers pass XML-escaped
     * text such as a&quot;b. The type is a CCL type code, and nullsOk is 1 or 0.
     */
    private static String column(final String name, final int type, final int precision, final int scale,
            final int nullsOk) {
        return String.format("<columnInfo name=\"%s\" type=\"%d\" precision=\"%d\" scale=\"%d\" nullsOk=\"%d\"/>",
                name, type, precision, scale, nullsOk);
    }
}
