/*
 * Builds a ParquetReader of ReadableRecord values whose read support is a DatasetReadSupport
 * configured from this builder's settings. The with methods only store values. getReadSupport
 * merges them into a fresh ParquetOptions when the reader is built.
 */
package com.ibm.bi.platform.datasetutils.parquet;

import com.ibm.bi.platform.datasetutils.utils.ReadableRecord;

import java.time.ZoneId;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.api.ReadSupport;
import org.apache.parquet.schema.MessageType;

import shaded.org.apache.hadoop.fs.Path;

public class DatasetParquetReaderBuilder extends ParquetReader.Builder<ReadableRecord> {

	/**
	 * Only the reference is kept, so changes the caller makes to this map before building are
	 * still seen.
	 */
	private ParquetOptions customOptions = null;

	private ParquetVersionEnum version = null;

	private ZoneId timeZoneId = null;

	private MessageType projectionSchema = null;

	private List<String> projectionFields = null;

	public DatasetParquetReaderBuilder(Path path) {
		super(path);
	}

	public DatasetParquetReaderBuilder withCustomOptions(ParquetOptions options) {
		this.customOptions = options;
		return this;
	}

	public DatasetParquetReaderBuilder withParquetVersion(ParquetVersionEnum version) {
		this.version = version;
		return this;
	}

	public DatasetParquetReaderBuilder withTimeZoneId(ZoneId zoneId) {
		this.timeZoneId = zoneId;
		return this;
	}

	public DatasetParquetReaderBuilder withProjectionSchema(MessageType schema) {
		this.projectionSchema = schema;
		return this;
	}

	public DatasetParquetReaderBuilder withProjectionFields(List<String> fields) {
		this.projectionFields = fields;
		return this;
	}

	@Override
	protected ReadSupport<ReadableRecord> getReadSupport() {

		// Built fresh on each call, so the caller's custom options map is not written to.
		final ParquetOptions effectiveOptions = new ParquetOptions();

		if (null != customOptions) {
			effectiveOptions.putAll(customOptions);
		}

		// The explicit version and time zone are applied after the custom options, so they
		// override the same keys there.
		if (null != version) {
			effectiveOptions.put(ParquetOptions.PARQUET_CA_VERSION, version.getValue());
		}

		if (null != timeZoneId) {
			effectiveOptions.put(ParquetOptions.TIME_ZONE_ID, timeZoneId.getId());
		}

		// A projection schema wins; projection fields are ignored when both are set. The fields
		// are joined with commas, matching the comma split used when the projection is read.
		if (null != projectionSchema) {
			effectiveOptions.put(ParquetOptions.PROJECTION_SCHEMA, projectionSchema.toString());
		} else if (null != projectionFields) {
			effectiveOptions.put(ParquetOptions.PROJECTION_FIELDS,
					projectionFields.stream().collect(Collectors.joining(",")));
		}

		return new DatasetReadSupport(effectiveOptions);
	}

}
