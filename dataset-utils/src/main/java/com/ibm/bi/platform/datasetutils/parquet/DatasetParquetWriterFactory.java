/*
 * Builds a ParquetWriter for ReadableRecord rows at a path, using a Hadoop Configuration that
 * binds file-scheme paths to the shaded raw local file system. Non-legacy versions pin the time
 * zone to UTC. A loosely typed option map may also supply a compression codec and a row group
 * size.
 */
package com.ibm.bi.platform.datasetutils.parquet;

import com.ibm.bi.platform.datasetutils.metadata.RowSchema;
import com.ibm.bi.platform.datasetutils.utils.ReadableRecord;

import java.io.IOException;
import java.time.ZoneId;
import java.util.Map;

import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;

import shaded.org.apache.hadoop.conf.Configuration;
import shaded.org.apache.hadoop.fs.Path;

public abstract class DatasetParquetWriterFactory {

    /**
     * Keys read from configOptions; the BLOCK_SIZE value must be an Integer and the
     * COMPRESSION_CODEC value a CompressionCodecName, or the casts in create throw
     * ClassCastException.
     */
    public static final String BLOCK_SIZE = "block_size";
    public static final String COMPRESSION_CODEC = "compression_codec";

    public static ParquetWriter<ReadableRecord> create(
            final Path outputPath,
            final RowSchema recordSchema,
            final ParquetVersionEnum version,
            final Map<String, Object> configOptions
    ) throws IOException {

        final Configuration conf = new Configuration();
        // Names the shaded RawLocalFileSystem class, so local paths resolve within the shaded
        // Hadoop packages.
        conf.set("fs.file.impl", "shaded.org.apache.hadoop.fs.RawLocalFileSystem");

        final DatasetParquetWriterBuilder builder = new DatasetParquetWriterBuilder(outputPath, recordSchema)
                .withParquetVersion(version)
                .withConf(conf);

        // LEGACY leaves the builder's time zone unset, so the write support uses whatever
        // ParquetOptions.getTimeZoneId returns without it.
        if (ParquetVersionEnum.LEGACY != version) {
            // non-legacy versions use UTC as the time zone
            builder.withTimeZoneId(ZoneId.of("UTC"));
        }

       // configOptions must be non-null; an absent key keeps the Parquet builder's default codec
       // or row group size.
       if (configOptions.containsKey(COMPRESSION_CODEC))
                builder.withCompressionCodec((CompressionCodecName)configOptions.get(COMPRESSION_CODEC));
       if (configOptions.containsKey(BLOCK_SIZE))
            builder.withRowGroupSize((Integer)configOptions.get(BLOCK_SIZE));

       return builder.build();
    }
}
