/*
 * Checks that ParquetConverter turns a legacy-format Parquet file, written here with
 * DatasetParquetWriterFactory, into a version 1 file under the least-significant-digits decimal
 * policy. It then reads the output's footer and rows back to confirm the format metadata, the
 * narrowed decimal type and the values. A second converter writes through the failing scheme
 * served by FailingCloseFileSystem, whose streams throw on close. The write error therefore
 * appears only at release, and the converter then refuses further conversion.
 */
package com.ibm.bi.platform.datasetutils.converters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.ibm.bi.platform.datasetutils.metadata.Column;
import com.ibm.bi.platform.datasetutils.metadata.TabularRowSchema;
import com.ibm.bi.platform.datasetutils.metadata.types.TypeFactory;
import com.ibm.bi.platform.datasetutils.parquet.DatasetParquetReadHelper;
import com.ibm.bi.platform.datasetutils.parquet.DatasetParquetReaderBuilder;
import com.ibm.bi.platform.datasetutils.parquet.DatasetParquetWriterFactory;
import com.ibm.bi.platform.datasetutils.parquet.ParquetVersionEnum;
import com.ibm.bi.platform.datasetutils.utils.ArrayRecord;
import com.ibm.bi.platform.datasetutils.utils.ReadableRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.URI;
import java.time.LocalDate;
import java.util.Collections;

import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.ParquetWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import shaded.org.apache.hadoop.conf.Configuration;
import shaded.org.apache.hadoop.fs.FSDataOutputStream;
import shaded.org.apache.hadoop.fs.Path;
import shaded.org.apache.hadoop.fs.RawLocalFileSystem;
import shaded.org.apache.hadoop.util.Progressable;

public class ParquetConverterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void convertsLegacyParquetToVersion1() throws Exception {
        final String in = new File(folder.getRoot(), "legacy.parquet").getAbsolutePath();
        final String out = new File(folder.getRoot(), "v1.parquet").getAbsolutePath();
        final TabularRowSchema schema = new TabularRowSchema();
        schema.appendColumn(new Column("s", true, TypeFactory.STRING_TYPE));
        // Precision 40 must shrink for version 1. The expected type is DECIMAL(38,3), so removing
        // 2 digits of precision also removes 2 of scale. The value -123.45678 comes back as
        // -123.456: the last two digits are dropped, where rounding would give -123.457.
        schema.appendColumn(new Column("dec", true, TypeFactory.getDecimalType(40, 5)));
        schema.appendColumn(new Column("d", false, TypeFactory.DATE_TYPE));
        try (ParquetWriter<ReadableRecord> writer = DatasetParquetWriterFactory.create(new Path(in), schema,
                ParquetVersionEnum.LEGACY, Collections.emptyMap())) {
            // After conversion the trailing blanks and the tab are gone, and this value reads back
            // as "ab".
            writer.write(ArrayRecord.of("ab \t ", new BigDecimal("-123.45678"), LocalDate.of(2020, 1, 31)));
            // Nulls stay null in the nullable columns, and this date lies before the 1970 epoch.
            writer.write(ArrayRecord.of(null, null, LocalDate.of(1969, 12, 31)));
        }

        final ConverterOptions options = new ConverterOptions();
        options.put(ConverterOptions.DECIMAL_POLICY, DecimalPolicy.LEAST_SIGNIFICANT_DIGITS_REMOVAL);
        final ParquetConverter converter = new ParquetConverter(out, options);
        // The calls run initialize, convert, release in that order; after release, a further
        // convert throws IllegalStateException, as asserted below.
        converter.initialize(in, Collections.emptyMap());
        converter.convert();
        converter.release();
        assertThrows(IllegalStateException.class, converter::convert);

        final DatasetParquetReadHelper helper = new DatasetParquetReadHelper();
        helper.readFooter(new Path(out), new Configuration());
        // The output declares its format in the key-value metadata entry parquet.ca.version.
        assertEquals("VERSION_1", helper.getKeyValueMetadata().get("parquet.ca.version"));
        assertEquals(TypeFactory.getDecimalType(38, 3), helper.getRecordSchema().getColumnMetadata(1).getType());
        try (ParquetReader<ReadableRecord> reader = new DatasetParquetReaderBuilder(new Path(out)).build()) {
            assertEquals(ArrayRecord.of("ab", new BigDecimal("-123.456"), LocalDate.of(2020, 1, 31)), reader.read());
            assertEquals(ArrayRecord.of(null, null, LocalDate.of(1969, 12, 31)), reader.read());
            assertNull(reader.read());
        }

        // The failing scheme is the one FailingCloseFileSystem serves. Convert completes because
        // the bytes only go to an in-memory buffer, and the failure waits until release closes the
        // file.
        final ParquetConverter failing = new ParquetConverter("failing://" + out + ".failing", options);
        failing.initialize(in, Collections.emptyMap());
        failing.convert();
        assertThrows(UncheckedIOException.class, failing::release);
        assertThrows(IllegalStateException.class, failing::convert);
    }

    /** Local files under the "failing" scheme whose close fails, as when the disk is full. */
    public static class FailingCloseFileSystem extends RawLocalFileSystem {
        @Override
        public String getScheme() {
            return "failing";
        }

        @Override
        public URI getUri() {
            // A URI with the same scheme that getScheme returns.
            return URI.create("failing:///");
        }

        @Override
        public FSDataOutputStream create(final Path file, final boolean overwrite, final int bufferSize,
                final short replication, final long blockSize, final Progressable progress) throws IOException {
            // Written bytes collect in memory and are dropped, so nothing reaches the local disk;
            // the null second argument passes no file system statistics.
            return new FSDataOutputStream(new ByteArrayOutputStream() {
                @Override
                public void close() throws IOException {
                    // Every close throws, so closing the output at release fails as it would on a
                    // full disk.
                    throw new IOException("No space left on device");
                }
            }, null);
        }
    }
}
