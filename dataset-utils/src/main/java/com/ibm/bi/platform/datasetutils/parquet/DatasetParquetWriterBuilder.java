/*
 * Configures a Parquet writer for ReadableRecord rows against a fixed RowSchema. The with-methods
 * here only record a custom option map, a version and an optional time zone. Nothing is combined
 * until the Parquet builder calls getWriteSupport, which merges them into a new ParquetOptions and
 * passes it with the schema to DatasetWriteSupport.
 */
package com.ibm.bi.platform.datasetutils.parquet;

import com.ibm.bi.platform.datasetutils.metadata.RowSchema;
import com.ibm.bi.platform.datasetutils.utils.ReadableRecord;

import java.time.ZoneId;

import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.api.WriteSupport;

import shaded.org.apache.hadoop.conf.Configuration;
import shaded.org.apache.hadoop.fs.Path;

public class DatasetParquetWriterBuilder extends
        ParquetWriter.Builder<ReadableRecord, DatasetParquetWriterBuilder> {

    private final RowSchema recordSchema;
    private ParquetOptions customOptions = null;
    /**
     * Defaults to VERSION_1 when withParquetVersion is never called; a null version would throw
     * NullPointerException at getValue in getWriteSupport.
     */
    private ParquetVersionEnum version = ParquetVersionEnum.VERSION_1;
    private ZoneId timeZoneId = null;

    public DatasetParquetWriterBuilder(final Path file, final RowSchema recordSchema) {
        super(file);
        if (null == recordSchema) {
            throw new NullPointerException("recordSchema must be non-null");
        }
        this.recordSchema = recordSchema;
    }

    public DatasetParquetWriterBuilder withCustomOptions(final ParquetOptions options) {
        this.customOptions = options;
        return self();
    }

    public DatasetParquetWriterBuilder withParquetVersion(final ParquetVersionEnum version) {
        this.version = version;
        return self();
    }

    public DatasetParquetWriterBuilder withTimeZoneId(final ZoneId zoneId) {
        this.timeZoneId = zoneId;
        return self();
    }

    @Override
    protected WriteSupport<ReadableRecord> getWriteSupport(final Configuration config) {

        // Built fresh on each call; custom options are copied in first, so the version and time
        // zone put afterwards win over any same keys in customOptions.
        final ParquetOptions effectiveOptions = new ParquetOptions();

        // Apply any overridden options
        if (null != this.customOptions) {
            effectiveOptions.putAll(customOptions);
        }

        // Set Parquet version
        effectiveOptions.put(ParquetOptions.PARQUET_CA_VERSION, version.getValue());
        // Apply global setting for TimeZoneId
        if (null != this.timeZoneId) {
            // Only set when a zone was given; otherwise any TIME_ZONE_ID the custom options
            // carried stays in effect.
            effectiveOptions.put(ParquetOptions.TIME_ZONE_ID, timeZoneId.getId());
        }

        return new DatasetWriteSupport(recordSchema, effectiveOptions);
    }

    @Override
    protected DatasetParquetWriterBuilder self() {
        // Lets the inherited ParquetWriter.Builder methods such as withConf return this subclass
        // type, so chains can mix them with the methods here.
        return this;
    }
}
